package com.ea.localnotificationscheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The persisted queue is kept sorted by fire time. One alarm with a fixed request code always
 * targets its first entry, and the receiver re-arms it after each post.
 */
public class LocalNotificationScheduler  
{
	public static String applicationGameObjectName;
	public static String applicationHandlerFunction;
	
	private static final String TAG="ScheduleLocalNotification";
	
	/**
	 * Setting and cancelling must use this same code to address the same PendingIntent.
	 */
	private static final int requestCode = 87219;
	
	/**
	 * Starts true, so the app counts as foregrounded until ActivityPaused is called.
	 */
	private static boolean isAppForegrounded = true;
	
	// The numbers for our notifications when they are posted
	private static final int initialNotificationID = 50;

	/**
	 * Returns the posted id, or -1 when title, subtitle or tickerText is null or empty. A
	 * notificationID of 0 requests an auto-assigned id from 50 upward. Any other value is used as
	 * the posted id and also kept as originalId for cancelling and the callback category.
	 */
	public static int ScheduleLocalNotification(Activity activity, int secondsFromNow, String icon, String title, 
												String subtitle, String tickerText, String extraData, int notificationID) 
	{
		int newNotificationID = -1; //we will return -1 or a real java exception if something goes wrong
		
		Log.d(TAG,"secondsFromNow: " + secondsFromNow 
				+ " title: " + title 
				+ " subtitle: " + subtitle 
				+ " tickerText: " + tickerText
				+ " extraData: " + extraData 
				+ " notificationID: " + notificationID);
		
		//check input sanity
		if (stringIsNullOrEmpty(title) || stringIsNullOrEmpty(subtitle) || stringIsNullOrEmpty(tickerText))
		{
			//invalid input
			Log.e(TAG,"title, subtitle, and tickerText must all be non-NULL strings");
			return newNotificationID;
		}
		
		//load notifications from persistence
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(activity);
		
		//build a notification and add it to the list
		LocalNotificationData newNotification = new LocalNotificationData();
		// For example, 3600 seconds gives now plus 3,600,000 ms. Zero or a negative value gives a
		// time at or before now.
		newNotification.epochTimeMS = calculateNotificationTime(secondsFromNow);
		newNotification.icon = icon;
		newNotification.title = title;
		newNotification.subtitle = subtitle;
		newNotification.tickerText = tickerText;
		newNotification.originalId = notificationID;
		// Null when no activity is passed.
		newNotification.activityComponentInfo = whatIsCurrentActivity(activity); //used to look up our activity when building intent for notification
		
		Log.e(TAG, "Current activity component info: " + newNotification.activityComponentInfo);
		
		//find the appropriate local notification request ID
		if (notificationID == 0)
		{
			// The auto id is the highest stored id plus one, never below 50.
			newNotification.id = getNextNotificationID(notifications);
		}
		else
		{
			// An explicit id is not checked against ids already queued.
			newNotification.id = notificationID;
		}
		
		//add the notification to the queue
		notifications.add(newNotification);
		//Returning the LocalNotificationData.id as the Notification ID
		newNotificationID = newNotification.id;
		
		//only do the sort operation if there is something to sort
		if (notifications.size() > 0)
		{
			//sort the notifications by firing time
			Collections.sort(notifications, new Comparator<LocalNotificationData>()
					{
						@Override
						public int compare(final LocalNotificationData first, final LocalNotificationData second)
						{
							// Sorts ascending by time. The sort is stable, so an entry added with
							// an equal time stays after the existing ones.
							if (first.epochTimeMS < second.epochTimeMS)
							{
								return -1;
							}
							return first.epochTimeMS == second.epochTimeMS ? 0 : 1;
						}
					});
			
			//store persisted data before returning
			SaveNotificationsToPersistence(activity, notifications);
			
			//set the alarm for the earliest notification
			SetAlarmForNotification(activity, notifications.get(0));
		}
		else
		{
			Log.e(TAG,"Had no notifications after sort, there should always be at least 1");
		}
		
		return newNotificationID;
	}

	/**
	 * A nonzero id cancels the posted notification with that id. Either way, queued entries whose
	 * originalId equals it are removed. The return value counts removed queue entries only.
	 */
	public static int CancelNotification(Activity activity, int notificationID) 
	{
		//load notifications from persistence
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(activity);
		
		// Cancel all possible notifications if we are given a 0 for notification ID
		if (notificationID != 0 )
		{
			notificationManager.cancel(notificationID);
		}
		else
		{
			//cancel all notifications that might have been posted
			int highestUsedNumber = getNextNotificationID(notifications);
			
			highestUsedNumber--;
			
			// The bound keeps a very large stored id from driving a long cancel loop.
			if (highestUsedNumber < 200 )
			{
				Log.i(TAG, "Cancelling notifications based on highestUsedNumber: " + highestUsedNumber);
				for (int i = initialNotificationID; i < highestUsedNumber; i++)
				{
					Log.i(TAG, "Cancelling notification id: " + i);
					notificationManager.cancel(i);
				}
			}
			else
			{
				Log.e(TAG, "highestUsedNumber was very large: " + highestUsedNumber + ", not cancelling notifications");
			}
		}
		
		int notificationsCancelled = 0;
		//remove all notifications that match this ID
		ArrayList<LocalNotificationData> newNotificationsData = new ArrayList<LocalNotificationData>();
		for (int i = 0; i < notifications.size(); i++)
		{
			// With id 0 this removes exactly the entries that were auto-assigned.
			if (notifications.get(i).originalId == notificationID)
			{
				notificationsCancelled++;
			}
			else
			{
				newNotificationsData.add(notifications.get(i));
			}
		}
		notifications = newNotificationsData;
		
		//store persisted data before returning
		SaveNotificationsToPersistence(activity, notifications);
		
		//cancel the alarm or set it for the next remaining notification
		if ( notifications.size() == 0 )
		{
			// With an empty queue the alarm is cancelled. Otherwise the same PendingIntent is
			// re-set, which replaces the earlier alarm.
			CancelAlarm(activity);
		}
		else
		{
			SetAlarmForNotification(activity, notifications.get(0));
		}
		
		return notificationsCancelled;
	}

	public static void CancelAllNotifications(Activity activity) 
	{
		// Cancel any posted notifications
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		notificationManager.cancelAll();
		
		// Null stores an empty queue.
		SaveNotificationsToPersistence(activity, null);
		
		//cancel the alarm, since there are no more notifications to post
		CancelAlarm(activity);
	}

	public static void ClearReceivedNotifications(Activity activity) 
	{
		// Cancel any posted notifications, just posted ones, not scheduled ones
		NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only posted notifications are removed. The queue and the alarm are left in place.
		notificationManager.cancelAll();
	}

	public static String GetNextScheduledNotificationMessage(Activity activity) 
	{
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(activity);
		String nextMessage = null;
		if (notifications.size() > 0)
		{
			// The queue is stored sorted, so the first entry fires next.
			LocalNotificationData nextNotification = notifications.get(0);
			nextMessage = nextNotification.subtitle;
		}
		return nextMessage;
	}


	public static long FindLastNotificationTimeForCategory(Activity activity, int notificationCategory) 
	{
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(activity);
		
		if (notifications.size() > 0)
		{
			// A result of 0 means no entry matched. Matching is on the posted id, not originalId.
			long latestTime = 0;
			//find all Ids matching our requested category and track the latest time
			for (LocalNotificationData notification : notifications)
			{
				//a notification matches if its ID equals the category, or if category 0 was requested and the ID was assigned automatically
				if (notificationCategory == notification.id || (notificationCategory == 0 && notification.id >=initialNotificationID))
				{
					//track the latest notification for this category so we can determine the most recent notification fire time
					if (notification.epochTimeMS > latestTime)
					{
						latestTime = notification.epochTimeMS;
					}					
				}
			}
			return latestTime;
		}
		return 0;
	}

	public static int GetNotificationCount(Activity activity) 
	{
		ArrayList<LocalNotificationData> notifications = LoadNotificationsFromPersistence(activity);
		return notifications.size();
	}

	public static void RegisterLocalNotificationCallback(String objectName, String functionName) 
	{
		applicationGameObjectName = objectName;
		applicationHandlerFunction = functionName;
	}
	
	public static void SetAlarmForNotification(Context context, LocalNotificationData notification)
	{
		PendingIntent sender = BuildAlarmIntent(context);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, notification.epochTimeMS, sender);		
	}	
		
	private static PendingIntent BuildAlarmIntent(Context context)
	{
		//setup an intent to call the alarm receiver when the timer expires
		Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);
		
		// The same class, request code and flag return a matching PendingIntent, so cancel finds
		// the one that was set.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static void CancelAlarm(Context context)
	{
		PendingIntent sender = BuildAlarmIntent(context);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	//Finds the highest Notification ID in the list, and then returns the next number
	private static int getNextNotificationID(ArrayList<LocalNotificationData> notifications)
	{
		//find the highest Notification ID in the list, and then return the next number
		int nextNotificationID = -1;
		for (LocalNotificationData notification : notifications)
		{
			if (notification.id > nextNotificationID)
			{
				nextNotificationID = notification.id;
			}
		}
		//If our next number is too low then we will set it to the initialNotificationID
		if (nextNotificationID < initialNotificationID)
		{
			Log.d(TAG, "No notification IDs found below " + initialNotificationID + ", setting ID to " + initialNotificationID);
			// This also covers an empty queue, where the maximum stays -1.
			nextNotificationID = initialNotificationID;
		}
		else if (nextNotificationID == Integer.MAX_VALUE)
		{
			Log.d(TAG, "Largest ID is Integer.MAX_VALUE wrapping ID to " + initialNotificationID);
			// Wraps back to 50 instead of overflowing to a negative id.
			nextNotificationID = initialNotificationID;
		}
		else
		{
			Log.d(TAG, "Largest ID is " + nextNotificationID + " setting ID to " + (nextNotificationID+1));
			nextNotificationID++;
		}
		return nextNotificationID;
	}
	
	//calculates the epoch time in milliseconds when the notification should be posted
	private static long calculateNotificationTime(int secondsFromNow)
	{
		// The cast to long comes before multiplying, so large second counts do not overflow int.
		return System.currentTimeMillis() + ((long)secondsFromNow * 1000);
	}
	
	public static boolean stringIsNullOrEmpty(final String toCheck)
	{
		return toCheck == null || toCheck.isEmpty();
	}
	
	//Load local notifications from shared preferences
	public static ArrayList<LocalNotificationData> LoadNotificationsFromPersistence(Context context)
	{
		ArrayList<LocalNotificationData> notificationDataList = new ArrayList<LocalNotificationData>();
		SharedPreferences prefs = getNotificationPreferences(context);
		LocalNotificationData.loadNotifications(notificationDataList, prefs);
		return notificationDataList;
	}
	
	//Saves local notifications to shared preferences
	public static void SaveNotificationsToPersistence(Context context, ArrayList<LocalNotificationData> notificationDataList)
	{
		SharedPreferences prefs = getNotificationPreferences(context);
		LocalNotificationData.saveNotifications(notificationDataList, prefs);
	}
	
	private static SharedPreferences getNotificationPreferences(Context context)
	{
		String packageName = context.getPackageName();
		// The preferences file is named after the package.
		return context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}
	
	public static String whatIsCurrentActivity(Activity activity) 
	{
		String retVal = null;
		if (activity != null) 
		{
			String activityName = activity.getClass().getName();
		    String packageName = activity.getPackageName();
		    ComponentName cn = new ComponentName(packageName, activityName);
		    // Produces the ComponentInfo{package/class} form.
		    retVal = cn.toString();
		}
	    return retVal;
	}
	
	//These 2 functions are for whether the app is in the foreground or background
	public static void ActivityResumed() 
	{
		// Accurate only if the caller invokes these from the activity's resume and pause
		// callbacks.
		isAppForegrounded = true;
	}

	public static void ActivityPaused() 
	{
		isAppForegrounded = false;
	}
	
	public static boolean IsActivityRunning()
	{
		return isAppForegrounded;
	}
}
