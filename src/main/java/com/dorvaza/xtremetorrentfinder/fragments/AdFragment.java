package com.dorvaza.xtremetorrentfinder.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which is not part of this build: a plain placeholder banner, and
 * an interstitial request that is only recorded. No ad is fetched or shown.
 */
public class AdFragment extends Fragment {

	/**
	 * Interstitials asked for so far.
	 */
	public int interstitialRequests;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView banner = new TextView(getActivity());
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.WHITE);
		banner.setBackgroundColor(Color.DKGRAY);
		banner.setMinHeight((int) (50 * getResources().getDisplayMetrics().density));
		return banner;
	}

	public void displayInterstitial() {
		interstitialRequests++;
	}
}
