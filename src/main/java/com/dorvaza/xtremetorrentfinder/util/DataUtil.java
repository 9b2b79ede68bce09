/*
 * Keeps a static, SharedPreferences-backed store of film alert names (one comma-separated string),
 * the polling interval in hours and two flags. Around it sit helpers that start and stop
 * SchedulerService through one held Intent, build the side-menu groups, and create dialogs,
 * notifications, share intents and app icons. init must run before the preference methods do
 * anything: until then the getters return their defaults, and nothing is written to preferences.
 * Alert names are added, matched and removed here as whole comma-separated items ignoring case,
 * while SchedulerService matches them as substrings of torrent titles.
 */
package com.dorvaza.xtremetorrentfinder.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.dorvaza.xtremetorrentfinder.R;
import com.dorvaza.xtremetorrentfinder.XtremeTorrentFinderApplication;
import com.dorvaza.xtremetorrentfinder.activity.SchedulerActivity;
import com.dorvaza.xtremetorrentfinder.bean.TorrentType;
import com.dorvaza.xtremetorrentfinder.bean.TorrentTypeChild;
import com.dorvaza.xtremetorrentfinder.datacontainer.DataContainer;
import com.dorvaza.xtremetorrentfinder.service.SchedulerService;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataUtil {

	/**
	 * Only the first non-null context is kept. Later calls are ignored. The preferences file is
	 * named after the app_name string and opened in private mode.
	 */
	public static void init(Context cxt){			
		if(prefs==null && cxt != null){
			context = cxt;				
			prefs = context.getSharedPreferences(cxt.getString(R.string.app_name), Context.MODE_PRIVATE);
		}
	}

	/**
	 * Appends the name after a comma unless the stored string is empty or a single space, in which
	 * case the name replaces it. Adding "Alien" to "Heat" gives "Heat,Alien", while adding "alien"
	 * to that result changes nothing, because filmExistInPreference matches items ignoring case.
	 * Exceptions are swallowed, so a failed write goes unnoticed.
	 */
	public static void addFilmInFilmAlertServiceString(String newString){
		try {
			//check if prefs object is not null then proceed else escape this 
				if(prefs!=null && !filmExistInPreference(newString)){
					String oldString = getFilmAlertServiceString();
					SharedPreferences.Editor  e = prefs.edit();
					// getFilmAlertServiceString defaults to "", so this is null only if null was
					// stored under the key.
					if(oldString != null){
						if(!oldString.equalsIgnoreCase("") && !oldString.equalsIgnoreCase(" ")){
							e.putString(FILMS_ALERT_SERVICE_STRING_KEY, oldString+","+newString);
						}else{
							e.putString(FILMS_ALERT_SERVICE_STRING_KEY, newString);
						}					
						//commit in conf
						e.commit();
					}				
				}
				
		} catch (Exception e) {
		}
	}
	
	/**
	 * SchedulerService reads this value only when its class first loads, into UPDATE_INTERVAL, so
	 * a new value does not change a poller that is already loaded.
	 */
	public static void addSchedulerTime(int schedulerTimeInHour){
		try {
			if(prefs!=null){				
				SharedPreferences.Editor  e = prefs.edit();								
				e.putInt(SCHEDULER_TIME_KEY, schedulerTimeInHour);				
				//commit in conf
				e.commit();
				if(XtremeTorrentFinderApplication.DEBUG) Log.i("DATAUTIL", "getSchedulerTime():  "+getSchedulerTime());
			}				
		} catch (Exception e) {
		}
	}
	
	/**
	 * Both a missing init and a missing key give 2 hours.
	 */
	public static int getSchedulerTime(){		
		int result = 2;
		try {
			if(prefs!=null){
				result = prefs.getInt(SCHEDULER_TIME_KEY, 2);
			}			
		} catch (Exception e) {
		}
		return result;
	}
	
	public static void setIsCloseWithApp(boolean isCloseWithApp){
		try {
			if(prefs!=null){				
				SharedPreferences.Editor  e = prefs.edit();								
				e.putBoolean(IS_CLOSE_WITH_APP_KEY, isCloseWithApp);				
				//commit in conf
				e.commit();
				if(XtremeTorrentFinderApplication.DEBUG) Log.i("DATAUTIL", "isCloseWithApp():  "+getIsCloseWithApp());
			}				
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false when init has not run, yet returns true when preferences exist but the key was
	 * never written.
	 */
	public static boolean getIsCloseWithApp(){		
		boolean result = false;
		try {
			if(prefs!=null){
				result = prefs.getBoolean(IS_CLOSE_WITH_APP_KEY, true);
			}			
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Drops the whole comma-separated items equal to the name, ignoring case as
	 * filmExistInPreference does, and keeps the others in order: removing "b" from "a,b,c" gives
	 * "a,c", and removing "Heat" from "Red Heat,Heat" gives "Red Heat".
	 */
	public static void removeFilmInFilmAlertServiceString(String newString){
		try {
			//check if prefs object is not null then proceed else escape this 
				if(prefs!=null){
					String oldString = getFilmAlertServiceString();
					// A stored value made only of commas splits into no items, so it is left
					// unwritten; an empty string splits into one empty item and is written back as
					// "".
					if(oldString !=null && oldString.split(",").length > 0){											
						
						String kept = "";
						for(String film: oldString.split(",")){
							if(!film.equalsIgnoreCase(newString)){
								kept = kept.equals("") ? film : kept+","+film;
							}
						}
						oldString=kept;
						
						SharedPreferences.Editor  e = prefs.edit();
						e.putString(FILMS_ALERT_SERVICE_STRING_KEY, oldString);
						e.commit();												
					}										
				}
				
		} catch (Exception e) {
		}
	}
	
	/**
	 * Matches whole items ignoring case, not substrings: for "Heat,Alien", "alien" is found but
	 * "Ali" is not. Before init the stored string reads as "", so only an empty name matches.
	 */
	public static boolean filmExistInPreference(String newString){
		boolean	result = false;
		String[] filmAlertList	=getFilmAlertServiceString().split(",");
		for(String film: filmAlertList){
			if(film.equalsIgnoreCase(newString)){
				result = true;
				break;
			}
		}	
		return result;
	}
	
	public static String getFilmAlertServiceString(){		
		String result = "";
		try {
			if(prefs!=null){
				result = prefs.getString(FILMS_ALERT_SERVICE_STRING_KEY, "");
			}			
		} catch (Exception e) {
		}
		return result;
	}

	public static Intent getFilmAlertServiceIntent() {
		return filmAlertServiceIntent;
	}

	public static void setFilmAlertServiceIntent(Intent filmAlertServiceIntent) {
		DataUtil.filmAlertServiceIntent = filmAlertServiceIntent;
	}
	
	/**
	 * Stopping first means the old service's onDestroy cancels its timer, and the new start
	 * creates an instance whose onCreate schedules a fresh one. init must already have set
	 * context, because it is used here without a check.
	 */
	public static void startServiceIntent(){
		stopService();
		
		setMarkedForStop(false);
		
		DataUtil.filmAlertServiceIntent = new Intent();
		DataUtil.filmAlertServiceIntent.setClass(context, SchedulerService.class);		
		context.startService(filmAlertServiceIntent);
	}
	
	/**
	 * This only stops a service started through the intent held here; the field is cleared either
	 * way.
	 */
	public static void stopService(){
		if (filmAlertServiceIntent != null) {
			context.stopService(filmAlertServiceIntent);
		}
		filmAlertServiceIntent = null;
	}
	
	/**
	 * isMarkedForStop() returns this in-memory copy, not the stored value, so after a process
	 * restart it reads false until it is set again.
	 */
	private static boolean isMarkedForStop = false;
	
	public static boolean isMarkedForStop() {
		return isMarkedForStop;
	}

	/**
	 * The field changes even before init; only the preference write needs prefs.
	 */
	public static void setMarkedForStop(boolean isMarkedForStop) {
		DataUtil.isMarkedForStop = isMarkedForStop;
		
		if(prefs!=null){
			try {				
				SharedPreferences.Editor  e = prefs.edit();				
				e.putBoolean(IS_MARKED_FOR_STOP_KEY, isMarkedForStop);										
				e.commit();				
			} catch (Exception e) {
			}
		}
	}

	private static Intent filmAlertServiceIntent;
	
	private static SharedPreferences prefs;
	
	/**
	 * This is the first non-null context passed to init, which startServiceIntent and stopService
	 * use to reach the service.
	 */
	private static Context context;
	
	/**
	 * Builds seven groups in a fixed order. Four torrent sources each get one child holding that
	 * parser's main category feed URL. They are followed by a group with no children, a group of
	 * three children with null URLs, and a childless "More From Us" group.
	 */
	public static ArrayList<TorrentType> getListItems(Context context) {
		ArrayList<TorrentType> groupList = new ArrayList<TorrentType>();

		//pirateBay
		TorrentType pirateBayTorrent = new TorrentType(context.getString(R.string.left_menu_item_1a), R.drawable.pirate_bay);
		ArrayList<TorrentTypeChild> pirateBayTorrentChild = new ArrayList<TorrentTypeChild>();
		pirateBayTorrentChild.add(new TorrentTypeChild(context.getString(R.string.left_menu1_sub_item_1), DataContainer.getPirateBayParser(context).getXMLFeedMainCategoryURL(), R.drawable.pirate_bay));
		pirateBayTorrent.setItems(pirateBayTorrentChild);
		groupList.add(pirateBayTorrent);
		
		//Otorrent
		TorrentType oTorrent = new TorrentType(context.getString(R.string.left_menu_item_1), R.drawable.otorrents);
		ArrayList<TorrentTypeChild> oTorrentChild = new ArrayList<TorrentTypeChild>();
		oTorrentChild.add(new TorrentTypeChild(context.getString(R.string.left_menu1_sub_item_1), DataContainer.getOtorrentParser(context).getXMLFeedMainCategoryURL(), R.drawable.otorrents));
		oTorrent.setItems(oTorrentChild);
		groupList.add(oTorrent);
		
		//Ytso
		TorrentType ytsTorrent = new TorrentType(context.getString(R.string.left_menu_item_1b), R.drawable.logo_yts);
		ArrayList<TorrentTypeChild> ytsTorrentChild = new ArrayList<TorrentTypeChild>();
		ytsTorrentChild.add(new TorrentTypeChild(context.getString(R.string.left_menu1_sub_item_1), DataContainer.getYtsogParser(context).getXMLFeedMainCategoryURL(), R.drawable.logo_yts));
		ytsTorrent.setItems(ytsTorrentChild);
		groupList.add(ytsTorrent);	
		
		//ExtraTorrent
		TorrentType extraTorrent = new TorrentType(context.getString(R.string.left_menu_item_1c), R.drawable.extra_torrents4);
		ArrayList<TorrentTypeChild> extraTorrentChild = new ArrayList<TorrentTypeChild>();
		extraTorrentChild.add(new TorrentTypeChild(context.getString(R.string.left_menu1_sub_item_1), DataContainer.getExtraTorrentParser(context).getXMLFeedMainCategoryURL(), R.drawable.extra_torrents4));
		extraTorrent.setItems(extraTorrentChild);
		groupList.add(extraTorrent);
		
		TorrentType item2 = new TorrentType(context.getString(R.string.left_menu_item_2), R.drawable.app_sample_code);
		ArrayList<TorrentTypeChild> item2Children = new ArrayList<TorrentTypeChild>();
		item2.setItems(item2Children);
		groupList.add(item2);

		TorrentType item3 = new TorrentType(context.getString(R.string.left_menu_item_3), R.drawable.schedule);
		ArrayList<TorrentTypeChild> item3Children = new ArrayList<TorrentTypeChild>();
		item3Children.add(new TorrentTypeChild(context.getString(R.string.left_menu3_sub_item_1), null, R.drawable.editbutton));
		item3Children.add(new TorrentTypeChild(context.getString(R.string.left_menu3_sub_item_2), null, R.drawable.bt_listview));
		item3Children.add(new TorrentTypeChild(context.getString(R.string.left_menu3_sub_item_3), null, R.drawable.editbutton));
		item3.setItems(item3Children);
		groupList.add(item3);
		
		TorrentType item6 = new TorrentType("More From Us", R.drawable.google_play_new);
		ArrayList<TorrentTypeChild> item6Children = new ArrayList<TorrentTypeChild>();
		item6.setItems(item6Children);
		groupList.add(item6);
		return groupList;
	}
	
	public static void showSimpleAlertDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setIcon(R.drawable.info_icon).setMessage(msg).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}}).show();
	}
	
	/**
	 * True when at least one activity can handle the intent as a default-category match.
	 */
	public static boolean isTorrentIntentAvailable(Context context, Intent intent){
		boolean flag = false;
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(list.size()>0){
			flag = true;
		}
		return flag;
	} 
	
	/**
	 * Below API 10 NFC is reported as absent without checking the device.
	 */
	public static boolean isNfcSupportedOnThisMobile(Context context){
		boolean flag = false;	
		// Every path shows a toast, so calling this always puts a message on screen.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			 Toast.makeText(context, "Your device can not use NFC feature", Toast.LENGTH_LONG).show();
			 return false;			 
 		}
		  
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			Toast.makeText(context, "Your device has NFC feature installed", Toast.LENGTH_LONG).show();
			flag = true;			
		}else{			
			Toast.makeText(context, "Your device has not NFC feature installed", Toast.LENGTH_LONG).show();

		}
		return flag;
	}
	
	/**
	 * Each call writes the launcher icon over the file afresh.
	 */
	public static void copyPrivateRawResuorceToPubliclyAccessibleFile(
			Context context, String fileNameToCreate) {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(R.drawable.ic_launcher);
			outputStream = context.openFileOutput(fileNameToCreate,
					Context.MODE_WORLD_READABLE);
			// Copies in chunks of up to 1024 bytes until read returns -1. Swallowed exceptions can
			// leave a partly written file behind.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = inputStream.read(buffer)) > 0)
				outputStream.write(buffer, 0, len);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Attaches the app's private file "shared.png" as the image stream, and puts title and URL
	 * into several extras so that different receiving apps each find the text they read.
	 */
	public static Intent createShareIntent(Context c, String shareTitle, String shareUrl) {
		  if (XtremeTorrentFinderApplication.DEBUG)
			  Log.i(c.getClass().getSimpleName(),
					  "createShareIntent called   MainFragment.shareTitle=" + shareTitle
					  + "    MainFragment.shareUrl=" + shareUrl);

		  Intent shareIntent = new Intent(Intent.ACTION_SEND);
		  shareIntent.setType("image/*");
		  Uri uri = Uri.fromFile(c.getFileStreamPath("shared.png"));
		  shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		  shareIntent.putExtra(Intent.EXTRA_TITLE, shareTitle + ": \n" + shareUrl + ": \nhttp://www.google.fr/");
		  shareIntent.putExtra("sms_body", shareTitle + ": \n" + shareUrl);
		  shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		  shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
		  return shareIntent;
	}
	
	/**
	 * Uses the first activity that resolves the intent and returns its package's application icon
	 * as a bitmap; it returns null when nothing resolves or the package is not found.
	 */
	public static Bitmap getIcon(Context context,Intent intent) {
		Bitmap bitmap = null;
	    try {
	        final PackageManager packageManager = context.getPackageManager();
	        List<ResolveInfo> list1 = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	        if(list1!=null && list1.size() > 0){
	        	ResolveInfo resolveInfo = list1.get(0);
	        	String pkg = resolveInfo.activityInfo.packageName;
	        	Drawable icon = context.getPackageManager().getApplicationIcon(pkg);
	        	bitmap = drawableToBitmap(icon);
	        }
	    } catch (final PackageManager.NameNotFoundException e) {
	    }
	    return bitmap;
	}
	
	/**
	 * A BitmapDrawable gives its own bitmap; any other Drawable, such as an adaptive or vector
	 * icon, is drawn into a new bitmap of its intrinsic size.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable){
		if (drawable != null && !(drawable instanceof BitmapDrawable)) {
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			drawable.draw(new Canvas(bitmap));
			return bitmap;
		}
		return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
	}
	
	/**
	 * Builds a notification with the older Notification API: a green light blinking 300 ms on and
	 * 1000 ms off, default sound and vibration, removal on tap, and a tap that opens
	 * SchedulerActivity. ID 0 is shared with createJBNotification, so each new alert replaces the
	 * previous one. Any failure is logged only when DEBUG_SENSITIVE is set.
	 */
	public static void createNotification(Context context, String msgToBeDisplayed) {
	    try {
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        int icon = R.drawable.ic_launcher;
	        Notification notification = new Notification(icon, msgToBeDisplayed,System.currentTimeMillis());
	        notification.ledARGB = Color.GREEN;
	        notification.ledOnMS = 300; // Time to turn the LED on in ms
	        notification.ledOffMS = 1000; // Time to turn the LED off in ms
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        Intent notificationIntent = new Intent(context, SchedulerActivity.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
	        notificationIntent.putExtra("NotifID", 1);
	        PendingIntent notificationPendingIntent;        
	        notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.setLatestEventInfo(context, "Message", msgToBeDisplayed,notificationPendingIntent);
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        int NOTIFICATION_ID = 0;
	        mNotificationManager.notify(NOTIFICATION_ID, notification);
	    } catch (Exception e) {
	    	if(XtremeTorrentFinderApplication.DEBUG_SENSITIVE)Log.e(context.getClass().getSimpleName(), e.getMessage(), e);
	    }
	}
	
	@SuppressLint("NewApi")
	private static void createJBNotification(Context context, String msgToBeDisplayed){
		int icon = R.drawable.ic_launcher;
		Intent notificationIntent = new Intent(context, SchedulerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);         
        NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msgToBeDisplayed)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msgToBeDisplayed));				

		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    notificationIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
	
		mBuilder.setContentIntent(resultPendingIntent);

		Notification n = mBuilder.build();
		// Plain assignment replaces every flag the builder set, leaving only auto-cancel.
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.priority = Notification.PRIORITY_MAX;
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		
		// ID 0 means a new alert replaces the one already shown rather than stacking.
		mNotificationManager.notify(0, n);	
	}
	
	public static void generateNotificationForFilmAlert(Context context, String msgToBeDisplayed){
		
		// API 16 and above use the builder path; older devices use the legacy constructor path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	createJBNotification(context, msgToBeDisplayed);
        }else {
        	createNotification(context, msgToBeDisplayed);
        }   	
	}
	
	/**
	 * These keys name the stored values; renaming one leaves the old value unread in the
	 * preferences file.
	 */
	private static final String IS_CLOSE_WITH_APP_KEY = "isCloseWithApp";
	private static final String SCHEDULER_TIME_KEY = "scheduler_time_string";	
	private static final String FILMS_ALERT_SERVICE_STRING_KEY = "film_alert_service_string";
	private static final String IS_MARKED_FOR_STOP_KEY 	= "isMarkedForStop";
}
