/*
 * Turns a list of scheduled local notifications into one JSON array string in SharedPreferences
 * and back, using Gson. Loading appends the parsed entries to a list the caller passes in and
 * skips null elements. Saving overwrites the stored string and writes an empty array for a null
 * list.
 */
package com.ea.localnotificationscheduler;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class LocalNotificationData 
{
	/**
	 * All notifications share this one key, so each save replaces the whole stored list.
	 */
	public static final String notificationPrefsKey = "PeggleLocalNotificationData";
	
	public long epochTimeMS;
	public String title;
	public String subtitle;
	public String tickerText;
	public int id;
	public String icon;
	public int originalId;
	public String activityComponentInfo;
	
	private static final String TAG="LocalNotificationData";
	
	//Load local notifications from shared preferences
	public static void loadNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs)
	{
		JsonParser parser = new JsonParser();
		// A missing key parses as an empty array, so a first load adds nothing; stored text that
		// is not a JSON array makes getAsJsonArray throw.
		JsonArray notificationsJson = parser.parse(prefs.getString(notificationPrefsKey, "[]")).getAsJsonArray();
		Gson gson = new Gson();
		for (int i = 0; i < notificationsJson.size(); i++)
		{
			LocalNotificationData data = gson.fromJson(notificationsJson.get(i), LocalNotificationData.class);
			// A JSON null element deserializes to null, so it is logged and skipped.
			if (data != null)
			{
				notifications.add(data);
			}
			else
			{
				Log.i(TAG, "Found null LocalNotificationData at element " + i);
			}
		}

		Log.i(TAG,"Listing notifications loaded:");
		for(LocalNotificationData localNotification : notifications)
		{
			Log.i(TAG, localNotification.toString());
		}
		
		Log.i(TAG, "Found " + notifications.size() + " previously persisted notifications");
	}
	
	//Saves local notifications to shared preferences
	public static void saveNotifications(ArrayList<LocalNotificationData> notifications, SharedPreferences prefs)
	{
		SharedPreferences.Editor prefsEditor = prefs.edit();
		String notificationsJson;
		if ( notifications == null )
		{
			notificationsJson = "[]";
		}
		else
		{
			Gson gson = new Gson();
			notificationsJson = gson.toJson(notifications);
		}
		prefsEditor.putString(notificationPrefsKey, notificationsJson);
		// apply() updates the in-memory value at once but writes to disk asynchronously.
		prefsEditor.apply();
		Log.i(TAG,"Listing notifications saved:");
		Log.i(TAG,notificationsJson);
	}
	
	@Override
	public String toString()
	{
		return "Notification - title " + title +
					" subtitle: " + subtitle +
					" tickerText: " + tickerText +
					" id: " + id +
					" originalId: " + originalId +
					" epochTimeMS: " + epochTimeMS +
					" ComponentInfo: " + activityComponentInfo;
	}
}
