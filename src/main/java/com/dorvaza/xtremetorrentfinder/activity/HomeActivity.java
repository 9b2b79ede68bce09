/*
 * Hosts the main fragment in a FrameLayout built in code, prepares DataUtil, and ties the
 * background service to the activity's lifetime when DataUtil's close-with-app flag is set: a
 * one-shot timer may start it 10 s after creation, and onDestroy stops it. Pressing back asks for
 * confirmation before finishing.
 */
package com.dorvaza.xtremetorrentfinder.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.fragments.MainFragment;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;

import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends SherlockFragmentActivity {
	/**
	 * Id given to the code-built frame and reused as the container for the fragment transaction;
	 * both uses must match.
	 */
	private static final int CONTENT_VIEW_ID = 666;

	private MainFragment mainFragment;
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (XtremeTorrentFinderApplication.DEBUG) {
			Log.i(getClass().getSimpleName(), "onCreate");
		}

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(frame, lp);
		// Runs before anything below calls DataUtil's flag or service methods.
		DataUtil.init(getApplicationContext());
		// On recreation the fragment manager restores the earlier fragment, so a new one is added
		// only on a fresh start; the DataContainer context is likewise set only then.
		if (savedInstanceState == null) {
			DataContainer.setMainActivityContext(this);
			setInitialFragment();
		}
		timer = new Timer();
		// Runs once, 10 s after creation, on the Timer's background thread rather than the UI
		// thread, unless onDestroy cancels it first. It starts the service only when the
		// close-with-app flag is set.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if ( DataUtil.getIsCloseWithApp() ) {
					DataUtil.startServiceIntent();
					if ( XtremeTorrentFinderApplication.DEBUG ) {
						Log.i(getClass().getSimpleName(), "//////Schedule Service time start");
					}
				}
			}
		}, 10000);
	}

	private void setInitialFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		mainFragment = MainFragment.newInstance();
		fragmentTransaction.add(CONTENT_VIEW_ID, mainFragment).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling drops the task if it has not yet run, so a destroy within 10 s never starts
		// the service from this timer.
		timer.cancel();
		if (XtremeTorrentFinderApplication.DEBUG) {
			Log.i(getClass().getSimpleName(), "onDestroy");
		}
		// The flag is read again here, so its value at destroy time decides whether the service
		// stops.
		if ( DataUtil.getIsCloseWithApp() ) {
			DataUtil.stopService();
			Log.i(getClass().getSimpleName(), "//////////Scheduler service will stop");
		}
		else {
			Log.i(getClass().getSimpleName(), "//////////Scheduler service will not stop");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press so the activity stays open; only the dialog's
		// positive button calls finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.exit_dialog_message)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher)
					.setPositiveButton(R.string.exit_yes_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNegativeButton(R.string.exit_no_string,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			builder.create().show();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
