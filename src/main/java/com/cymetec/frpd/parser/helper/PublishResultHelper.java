/*
 * Relays parse results to a single registered listener through one lazily created shared instance.
 * Callers get the instance and add a listener before publishing category or feed results. With no
 * listener set, both publish calls do nothing.
 */
package com.cymetec.frpd.parser.helper;

import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;

import java.util.List;

public class PublishResultHelper {

	private static PublishResultHelper			mHelper;
	private IPublishResultListener	            mListener;
		
	public static PublishResultHelper getInstance() {
		if(mHelper == null){
			mHelper = new PublishResultHelper();
		}
		return mHelper;
	}
	
	/**
	 * Replaces the shared instance; passing null makes the next getInstance call build a fresh
	 * one.
	 */
	public static void setmHelper(PublishResultHelper mHelper) {
		PublishResultHelper.mHelper = mHelper;
	}
	
	public void publishCatResult(int pReqCode, ResponseStatus pStatus, List<FeedItem> mResultList) {
		if(mListener != null) {
			mListener.publishResultCategoryHTML(pReqCode, pStatus, mResultList);
		}
	}
	
	public void publishFeedResult(int pReqCode, ResponseStatus pStatus, List<TorrentFeedBO> mResultList) {
		if(mListener != null) {
			mListener.publishResultFeedXML(pReqCode, pStatus, mResultList);
		}
	}
	
	/**
	 * Overwrites any earlier listener, so only the latest one is notified.
	 */
	public void addPublishListener(IPublishResultListener macroHttpListener) {
		mListener = macroHttpListener;
	}
}
