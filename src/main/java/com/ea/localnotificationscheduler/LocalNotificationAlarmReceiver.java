package com.ea.localnotificationscheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Runs when the single scheduled alarm fires. It posts the earliest queued notification, drops it
 * from the persisted queue, then re-arms the alarm for the next one.
 */
public class LocalNotificationAlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = "LocalNotificationAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try{
			Log.d(TAG,"alarm onReceive");
			
			//load the notifications from persistence
			ArrayList<LocalNotificationData> notifications = LocalNotificationScheduler.LoadNotificationsFromPersistence(context);
			// The alarm can still fire after every entry was cancelled. Nothing is posted then,
			// and no new alarm is set.
			if (notifications.size() == 0)
			{
				Log.e(TAG,"At time of alarm, there were no persisted notifications.  Aborting operation.");
				return;
			}
			
			boolean abort = false;
			//the Unity handler must have been registered before messages can be sent to it
			if (LocalNotificationScheduler.applicationGameObjectName == null || LocalNotificationScheduler.applicationHandlerFunction == null)
			{
				abort = true;
				Log.e(TAG,"Application local notification handler was never setup.  Call LocalNotificationScheduler.RegisterLocalNotificationCallback() before using");
			}
			
			//if the app is currently running, send a message to the main handler of the C# code with the user data to identify the notification
			if (LocalNotificationScheduler.IsActivityRunning() && abort == false)
			{
				Log.d(TAG,"App is running, sending message to handler");
				ReturnData returnData = new ReturnData();
				// The handler gets the subtitle as user data and the caller-supplied id as
				// category. The category is 0 for auto-assigned notifications.
				returnData.userData = notifications.get(0).subtitle;
				returnData.category = notifications.get(0).originalId;
				Gson gson = new Gson();
				String messageString = gson.toJson(returnData);
				UnityPlayer.UnitySendMessage(LocalNotificationScheduler.applicationGameObjectName, LocalNotificationScheduler.applicationHandlerFunction, messageString);
			}
			
			//display the notification using the customized data
			Log.d(TAG,"App is NOT running, posting message to notification bar");
			// The notification is posted whether or not Unity was also messaged.
			PostLocalNotification(context, intent, notifications.get(0));
			
			//Remove this notification from the queue, and store all resulting notifications to persistence
			notifications.remove(0);
			// The shortened queue must be saved before re-arming, so the next alarm loads only the
			// remaining entries.
			LocalNotificationScheduler.SaveNotificationsToPersistence(context, notifications);
			
			//Do we have any more notifications to process?
			if (notifications.size() == 0)
			{	
				Log.d(TAG,"No more notifications in queue.");
			}
			else
			{
				//Setup an alarm for the next notification in the queue
				LocalNotificationScheduler.SetAlarmForNotification(context, notifications.get(0));
			}
			}
			catch (Exception ex)
			{
				// Any failure is only printed. If it happens before the save, the queue is left
				// unchanged and no further alarm is set.
				ex.printStackTrace();
			}
		}
	
	private void PostLocalNotification(Context context, Intent intent, LocalNotificationData notification)
	{
		Log.d(TAG,"Posting notification: " + notification.toString());
		
		String packageName = context.getPackageName();
		Log.d(TAG,"notification packageName: " + packageName);
	     PackageManager packageManager = context.getPackageManager();
	     Intent notificationIntent = packageManager.getLaunchIntentForPackage(packageName);
	     PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	     
	     //get the app icon from resources
	     int smallIconResId;
	     // The icon is looked up by name among drawables. A missing or unknown name falls back to the app's icon.
	     smallIconResId = notification.icon == null ? 0 : context.getResources().getIdentifier(notification.icon, "drawable", context.getPackageName());
	     if (smallIconResId == 0) smallIconResId = context.getApplicationInfo().icon;
	     
		Notification note = new NotificationCompat.Builder(context)
							.setContentTitle(notification.title)
							.setContentText(notification.subtitle)
							.setTicker(notification.tickerText)
							.setContentIntent(contentIntent)
							.setAutoCancel(true)
							.setSmallIcon(smallIconResId)
							.getNotification();
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already showing replaces that notification.
		nm.notify(notification.id, note);
		
		//try to play a notification sound for this local notification
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The sound falls back from notification to alarm to ringtone. Nothing plays if none is
		// configured or playable.
		if (sound == null) 
		{
			sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			
			if (sound == null) 
			{
				sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		
		if (sound != null) 
		{
			Ringtone r = RingtoneManager.getRingtone(context, sound);
			if (r != null) r.play();
		}
	}
	
	/**
	 * Field names become the JSON keys the Unity handler receives.
	 */
	private class ReturnData
	{
		public String userData;
		public int category;
	}
}
