/*
 * Registers content for Android Beam when an NFC adapter exists and is enabled, then waits for the
 * user to touch another device; otherwise it shows a toast and finishes. The shareType extra picks
 * between pushing a file URI built from the EXTRA_TEXT path and pushing an NDEF message that holds
 * that text as a URI record.
 */
package com.dorvaza.xtremetorrentfinder.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;

import java.io.File;

/**
 * Shares a link or a file with another device via NFC (Android Beam).
 */
@TargetApi(16)
public class ShareViaNFCActivity extends Activity {

    /**
     * Text from EXTRA_TEXT: a file path when shareType is file, otherwise a URI string.
     */
    private String shareUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_via_nfc);

        // getDefaultAdapter returns null on devices without NFC, which ends the activity in the
        // final else.
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) {
            if (nfc.isEnabled()) {
                Toast.makeText(this, getString(R.string.nfc_found_text), Toast.LENGTH_LONG).show();
                if (XtremeTorrentFinderApplication.DEBUG) {
                    Log.i(this.getClass().getSimpleName(), "nfc enabled");
                }
                NdefRecord rec;
                Bundle extras = getIntent().getExtras();
                // Without extras nothing is registered, yet the activity stays open.
                if (extras != null) {
                    shareUrl = extras.getString(Intent.EXTRA_TEXT);
                    String shareType = extras.getString("shareType");
                    if (XtremeTorrentFinderApplication.DEBUG) {
                        Log.i(this.getClass().getSimpleName(), "shareType==" + shareType + "    shareUrl==" + shareUrl);
                    }
                    // Compared case-insensitively, so File or FILE also take the file branch; a
                    // missing shareType falls to the URI branch.
                    if (shareType != null && shareType.equalsIgnoreCase("file")) {
                        try {
                            // Any exception here is caught and only logged, leaving nothing
                            // registered for beam.
                            Uri uri = Uri.fromFile(new File(shareUrl));
                            nfc.setBeamPushUris(new Uri[]{uri}, this);
                        } catch (Exception e) {
                            if (XtremeTorrentFinderApplication.DEBUG) {
                                Log.d("DownloadManager", "File Not Downloaded, Error: " + e.getMessage());
                            }
                            e.printStackTrace();
                        }
                    } else {
                        rec = NdefRecord.createUri(shareUrl);
                        NdefMessage ndef = new NdefMessage(rec);
                        nfc.setNdefPushMessage(ndef, this);
                    }
                }

            } else {
                Toast.makeText(this, getString(R.string.enable_nfc), Toast.LENGTH_LONG).show();
                finish();
            }

        } else {
            Toast.makeText(this, getString(R.string.nfc_not_found_text), Toast.LENGTH_LONG).show();
            finish();
        }

    }

}
