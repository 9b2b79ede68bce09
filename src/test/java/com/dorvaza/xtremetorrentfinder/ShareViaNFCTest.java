/*
 * Checks how ShareViaNFCActivity answers an ACTION_SEND intent in three device states: NFC on, NFC
 * off, and no NFC hardware. nfc() sets Robolectric's NfcAdapter shadow together with the package
 * manager's NFC feature. share() launches the activity with the text and an optional shareType
 * extra. With NFC on, plain text is pushed as an NDEF record, and with shareType "file" the path
 * is beamed as a file URI that BeamShadow records.
 */
package com.dorvaza.xtremetorrentfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;

import com.dorvaza.xtremetorrentfinder.activity.ShareViaNFCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareViaNFCTest.BeamShadow.class)
public class ShareViaNFCTest {

	/** Android Beam left the platform in API 34; this device still records the beamed URIs. */
	@Implements(NfcAdapter.class)
	public static class BeamShadow extends ShadowNfcAdapter {
		/**
		 * Holds the URIs of the latest setBeamPushUris call, and stays null until the activity
		 * makes one.
		 */
		Uri[] beamed;

		@Implementation
		protected void setBeamPushUris(Uri[] uris, Activity activity) {
			beamed = uris;
		}
	}

	private static BeamShadow nfc(boolean hardware, boolean on) {
		// Hardware is set both on the shadow flag and as the package manager's FEATURE_NFC, so
		// either check the activity makes gives the same answer.
		ShadowNfcAdapter.setNfcHardwareExists(hardware);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, hardware);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		// Without the NFC feature getDefaultAdapter returns null, which the second test asserts.
		if (adapter == null) return null;
		BeamShadow shadow = (BeamShadow) org.robolectric.shadow.api.Shadow.extract(adapter);
		shadow.setEnabled(on);
		return shadow;
	}

	private static Activity share(String text, String shareType) {
		Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text).putExtra("shareType", shareType);
		return Robolectric.buildActivity(ShareViaNFCActivity.class, intent).setup().get();
	}

	@Test
	public void nfcOnPushesASharedLinkOrBeamsASharedFile() {
		BeamShadow adapter = nfc(true, true);
		Activity link = share("magnet:?xt=urn:btih:abc", null);
		assertFalse(link.isFinishing());
		assertEquals(link.getString(R.string.nfc_found_text), ShadowToast.getTextOfLatestToast());
		assertEquals("magnet:?xt=urn:btih:abc", adapter.getNdefPushMessage().getRecords()[0].toUri().toString());

		Activity file = share("/sdcard/XtremeTorrentFinder/movie.torrent", "file");
		assertFalse(file.isFinishing());
		assertEquals(Uri.parse("file:///sdcard/XtremeTorrentFinder/movie.torrent"), adapter.beamed[0]);
	}

	@Test
	public void nfcOffOrMissingSaysSoAndFinishes() {
		// Hardware present but switched off: the activity shows enable_nfc and finishes.
		nfc(true, false);
		Activity off = share("magnet:?xt=urn:btih:abc", null);
		assertTrue(off.isFinishing());
		assertEquals(off.getString(R.string.enable_nfc), ShadowToast.getTextOfLatestToast());

		assertNull(nfc(false, false));
		Activity missing = share("magnet:?xt=urn:btih:abc", null);
		assertTrue(missing.isFinishing());
		assertEquals(missing.getString(R.string.nfc_not_found_text), ShadowToast.getTextOfLatestToast());
	}
}
