/*
 * Runs a timed background poll that fetches the recent-torrents listing through PirateBayParser
 * and checks each title against the comma-separated film alert names stored by DataUtil. onCreate
 * starts the timer. Each tick runs on the Timer's own thread and parses only when the alert string
 * holds more than an empty string or a single space. The parser's result callback stores the list
 * in mResultList and sends message 1 to myHandler, whose thread then runs searchInResponse. A
 * match records the torrent in DataContainer's alert list, raises a notification and removes that
 * name from the stored string.
 */
package com.dorvaza.xtremetorrentfinder.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.util.DataUtil;
import com.cymetec.frpd.bo.FeedItem;
import com.cymetec.frpd.bo.ResponseStatus;
import com.cymetec.frpd.parser.ParserFactory;
import com.cymetec.frpd.parser.PirateBayParser;
import com.cymetec.frpd.parser.helper.IPublishResultListener;
import com.cymetec.frpd.parser.helper.PublishResultHelper;
import com.cymetec.frpd.parser.helper.TorrentFeedBO;
import com.cymetec.frpd.utils.Logger;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulerService extends Service {

	private Timer timer = new Timer();
	private final static String TAG = SchedulerService.class.getSimpleName();
	/**
	 * Set while the instance is being constructed, with the service passed as context;
	 * manageEvents reassigns it from ParserFactory on every poll.
	 */
	PirateBayParser pirateBayParser = (PirateBayParser) ParserFactory.getParserFor(this, ParserFactory.PARSERS.PIRATE_BAY);
	List<TorrentFeedBO> mResultList;
    /**
     * Evaluated once, when the class loads, so a later addSchedulerTime cannot change it within
     * the same process. If DataUtil has no preferences yet or nothing is stored, the 2-hour
     * default gives 2*60*60*1000 = 7,200,000 ms.
     */
    private final static long UPDATE_INTERVAL = DataUtil.getSchedulerTime()*60*60*1000;//scheduler time (hours) in ms
    
	/**
	 * Returning null means clients can only start this service, not bind to it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if(XtremeTorrentFinderApplication.DEBUG) Log.i(TAG, "Service creating");
		
		// Each service creation schedules exactly one timer, and DataUtil.startServiceIntent stops
		// any running instance before starting a new one.
		performService();
	}

	private void performService(){
		if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside performService() method.");

		pollForUpdates();
	}

	private void pollForUpdates(){
		if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside pollForUpdates() method.");

		// A delay of 0 runs the first poll at once. Later runs follow every UPDATE_INTERVAL ms,
		// counted from the scheduled start rather than from the end of the previous run.
		timer.scheduleAtFixedRate(new TimerTask(){ 
			public void run() {
				if(DataUtil.getFilmAlertServiceString() != null && !DataUtil.getFilmAlertServiceString().equalsIgnoreCase("") && !DataUtil.getFilmAlertServiceString().equalsIgnoreCase(" ")){
					manageEvents();
				}				
			}
		}, 0, UPDATE_INTERVAL);

		if (XtremeTorrentFinderApplication.DEBUG) Log.i(TAG, "Timer started."+"       UPDATE_INTERVAL:  "+UPDATE_INTERVAL);
	} 
	
	private void manageEvents(){
		if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside manageEvents() method.");
		PublishResultHelper pHelper=new PublishResultHelper(); 
		pHelper.addPublishListener(new IPublishResultListener() {

			@SuppressWarnings("static-access")
			public void publishResultFeedXML(int selectedCategory, ResponseStatus pStatus,
					List<TorrentFeedBO> pItem) {
				// Written from the parser's callback; searchInResponse reads it after the handler
				// message below arrives.
				mResultList = pItem;
				if(XtremeTorrentFinderApplication.DEBUG && pItem!= null) Logger.i("publishResultFeedXML******selectedCategory=="+selectedCategory+"    pItem.size()+="+pItem.size());
				if(XtremeTorrentFinderApplication.DEBUG && pItem!= null && pItem.size() > 0) Logger.i("publishResultFeedXML******selectedCategory=="+selectedCategory+"    first item()+="+pItem.get(0).title);
				myHandler.sendEmptyMessage(1);
			}

			@Override
			public void publishResultCategoryHTML(int selectedCategory,
					ResponseStatus pStatus, List<FeedItem> pItem) {
			}
		}); 


		try {						
			pirateBayParser=(PirateBayParser)ParserFactory.getParserFor(this,ParserFactory.PARSERS.PIRATE_BAY);
			pirateBayParser.setmResultListener(pHelper);
			pirateBayParser.parseHTMLTorrents(PirateBayParser.CATEGORY_RECENT,pirateBayParser.URL_RECENT_TORRENTS);
			
			myHandler.sendEmptyMessage(0);

		} catch (Exception ex) {
			Logger.log(Logger.DebugLevel.WARNING, "", ex);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled Timer takes no new tasks, so this instance stops polling for good; a restart
		// needs a new service instance with its own timer field.
		timer.cancel();

		if(XtremeTorrentFinderApplication.DEBUG) Log.i(TAG, "Service destroying");
	}

	/**
	 * Built with the no-argument constructor during construction, so it handles messages on the
	 * thread that creates the service; only what 1 triggers any work here.
	 */
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				searchInResponse();
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	private void searchInResponse(){
		if(XtremeTorrentFinderApplication.DEBUG) Log.i(TAG, "searchInResponse");
		String filmAddedString = DataUtil.getFilmAlertServiceString();
		// Does nothing when no result has arrived or the alert string is empty or a single space.
		if(mResultList != null && !filmAddedString.equalsIgnoreCase("") && !filmAddedString.equalsIgnoreCase(" ")){
			for (TorrentFeedBO torrentFeedBO : mResultList) {
				if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside recent method service response method.     torrentFeedBO = " + torrentFeedBO.title);
				String[] filmAddedStringItems = filmAddedString.split(",");		
				for (String filmAddedName : filmAddedStringItems) {
					if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside recent method service response method.     filmAddedName = " + filmAddedName);
					// Substring match ignoring case: with alerts "Heat,Alien", the title "Alien
					// Covenant" matches "Alien". Items that are empty or a single space are
					// skipped because "" would match every title.
					if(!filmAddedName.equalsIgnoreCase("") && !filmAddedName.equalsIgnoreCase(" ") && torrentFeedBO.title.toLowerCase(Locale.getDefault()).contains(filmAddedName.toLowerCase(Locale.getDefault()))){
						if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside manageEvents() method.     Film has been uploaded = " + filmAddedName);					
						// The duplicate check compares whole titles ignoring case, which keeps the
						// alert list free of repeats; the notification below is still raised
						// either way.
						boolean isExistAlready = false;
						for (TorrentFeedBO item : DataContainer.getFilmAlertList()) {
							if(item.title.equalsIgnoreCase(torrentFeedBO.title)){
								isExistAlready = true;
							}
						}
						if(!isExistAlready){
							DataContainer.getFilmAlertList().add(torrentFeedBO);
						}
						if (XtremeTorrentFinderApplication.DEBUG) Log.v(TAG, "Inside manageEvents() method.     DataContainer.getFilmAlertList().size() = " + DataContainer.getFilmAlertList().size());
						DataUtil.generateNotificationForFilmAlert(SchedulerService.this, "Film :"+torrentFeedBO.title+" has been uploaded against your search : "+filmAddedName);
						// Removing the name makes each alert fire once. The return ends the whole
						// search, so at most one match is handled per result list, and other
						// matching names wait for the next poll.
						DataUtil.removeFilmInFilmAlertServiceString(filmAddedName);
						return;
					}
				}
			}
		}				
	}

}
