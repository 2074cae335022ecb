/*
 * Tests the local-notification scheduler under Robolectric, each through a fresh MainActivity
 * whose resume marks the app as being in the foreground. The helpers schedule entries, read the
 * stored queue, fire the armed alarm and collect the messages logged under the "Unity" tag. The
 * shadow alarm and notification managers show what the scheduler armed and posted. The tests cover
 * queue order, id assignment, cancelling and clearing, category lookups, and what a due alarm
 * posts and reports.
 */
package com.ea.localnotificationscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ea.gp.pvzheroes.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationSchedulerTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager posted;

	@Before
	public void setUp()
	{
		// setup() runs through onResume, so the scheduler treats the app as being in the
		// foreground, which the Unity messages depend on.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// The device's default notification sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// The test at the alarm delivery shows that these names prefix each Unity message, as in
		// "Notifications.OnLocalNotification: ...".
		LocalNotificationScheduler.RegisterLocalNotificationCallback("Notifications", "OnLocalNotification");
	}

	@After
	public void tearDown()
	{
		// Destroying the activity tears down Base, so the next test's setup() starts the
		// components afresh.
		controller.destroy();
	}

	/**
	 * Passing 0 as the id asks for an automatic one; any other value is used as given.
	 */
	private int schedule(int seconds, String subtitle, int id)
	{
		return LocalNotificationScheduler.ScheduleLocalNotification(activity, seconds, "notification_icon", "Title",
				subtitle, "Ticker", null, id);
	}

	private List<LocalNotificationData> queue()
	{
		return LocalNotificationScheduler.LoadNotificationsFromPersistence(activity);
	}

	/** Delivers the armed alarm's PendingIntent as Android does when it is due. */
	private void fireAlarm() throws Exception
	{
		// getNextScheduledAlarm removes the alarm from the shadow's list, which is why checks
		// elsewhere use peekNextScheduledAlarm. Idling the main looper then runs the receiver.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void scheduleQueuesInTimeOrderAndArmsTheEarliest()
	{
		// The automatic ids here are 50 and then 51, while the explicit 7 is kept. The queue is
		// sorted by due time, 60 s, 300 s and 600 s, and only one alarm is armed, for the
		// 60-second entry.
		assertEquals(50, schedule(600, "later", 0));
		assertEquals(7, schedule(60, "sooner", 7));
		assertEquals(51, schedule(300, "middle", 0));

		List<LocalNotificationData> queue = queue();
		assertEquals("sooner", queue.get(0).subtitle);
		assertEquals("middle", queue.get(1).subtitle);
		assertEquals("later", queue.get(2).subtitle);
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(queue.get(0).epochTimeMS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void anEmptyFieldGivesMinusOneAndQueuesNothing()
	{
		// Each of these has one field missing: an empty title, a null subtitle or an empty ticker.
		// Each returns -1.
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "notification_icon", "", "s", "t", null, 0));
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "notification_icon", "t", null, "t", null, 0));
		assertEquals(-1, LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "notification_icon", "t", "s", "", null, 0));
		assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void autoIdsStartAt50AndWrapAtMaxValue()
	{
		// The explicit id 7 does not use up an automatic id, so the first automatic id is still
		// 50.
		schedule(60, "explicit", 7);
		assertEquals(50, schedule(60, "first auto", 0));
		schedule(60, "largest", Integer.MAX_VALUE);
		// After an entry with Integer.MAX_VALUE is queued, the next automatic id comes back as 50
		// rather than 51.
		assertEquals(50, schedule(60, "wrapped", 0));
	}

	@Test
	public void cancelRemovesByOriginalIdAndRearmsForTheNext()
	{
		schedule(60, "a", 7);
		schedule(120, "b", 0);
		schedule(180, "c", 7);

		// Both entries scheduled with id 7, at 60 s and 180 s, are removed, so the call returns 2.
		// The automatic entry at 120 s is left, and the alarm is armed again for it.
		assertEquals(2, LocalNotificationScheduler.CancelNotification(activity, 7));
		assertEquals(1, queue().size());
		assertEquals(queue().get(0).epochTimeMS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(0, LocalNotificationScheduler.CancelNotification(activity, 9));
	}

	@Test
	public void cancelByZeroRemovesOnlyAutoIdsAndCancelsTheAlarmWhenEmpty() throws Exception
	{
		// The entry due at 0 s is posted when the alarm fires. That leaves the explicit entry at
		// 60 s and the automatic one at 120 s in the queue.
		schedule(0, "posted auto", 0);
		schedule(60, "explicit", 7);
		schedule(120, "queued auto", 0);
		fireAlarm();
		assertEquals(1, posted.size());

		// Cancelling id 0 removes the one queued automatic entry, which gives the count of 1, and
		// also removes the posted automatic notification. The explicit 7 is left.
		assertEquals(1, LocalNotificationScheduler.CancelNotification(activity, 0));
		assertEquals(0, posted.size());
		assertEquals("explicit", queue().get(0).subtitle);
		assertEquals(1, queue().size());
		assertEquals(1, LocalNotificationScheduler.CancelNotification(activity, 7));
		assertEquals(0, queue().size());
		// Once the queue is empty, no alarm stays armed.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelAllEmptiesQueuePostedAndAlarm() throws Exception
	{
		schedule(0, "a", 0);
		schedule(60, "b", 0);
		fireAlarm();

		LocalNotificationScheduler.CancelAllNotifications(activity);
		assertEquals(0, posted.size());
		assertEquals(0, LocalNotificationScheduler.GetNotificationCount(activity));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void clearReceivedRemovesOnlyPostedOnes() throws Exception
	{
		schedule(0, "a", 0);
		schedule(60, "b", 0);
		fireAlarm();

		// Only notifications already posted are cleared; the queued 60-second entry and its alarm
		// stay.
		LocalNotificationScheduler.ClearReceivedNotifications(activity);
		assertEquals(0, posted.size());
		assertEquals(1, LocalNotificationScheduler.GetNotificationCount(activity));
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void nextMessageCountAndLastTimeForCategory()
	{
		// With an empty queue there is no next message, and every category gives 0.
		assertNull(LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
		assertEquals(0, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 0));

		schedule(600, "auto late", 0);
		schedule(300, "explicit", 7);
		// The ids are 50 at 600 s, 7 at 300 s and 51 at 60 s. In time order that makes index 0 the
		// 51 entry, index 1 the 7 entry and index 2 the 50 entry.
		schedule(60, "auto early", 0);
		List<LocalNotificationData> queue = queue();

		assertEquals("auto early", LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
		assertEquals(3, LocalNotificationScheduler.GetNotificationCount(activity));
		// Category 0 takes the auto-assigned ids, from 50 up; any other matches its own id.
		assertEquals(queue.get(2).epochTimeMS, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 0));
		assertEquals(queue.get(1).epochTimeMS, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 7));
		assertEquals(0, LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 8));
	}

	@Test
	public void alarmPostsTheEarliestMessagesUnityAndRearms() throws Exception
	{
		schedule(0, "due now", 7);
		schedule(60, "next", 0);

		fireAlarm();

		// The notification is posted under the entry's own id, 7.
		Notification note = posted.getNotification(7);
		assertEquals("Title", shadowOf(note).getContentTitle());
		assertEquals("due now", shadowOf(note).getContentText());
		assertEquals(0x7f0200a8, note.icon);
		// The content intent opens MainActivity.
		Intent launch = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// The message carries the entry's subtitle as "userData" and its id as "category".
		assertEquals(List.of("Notifications.OnLocalNotification: {\"userData\":\"due now\",\"category\":7}"), unityMessages());
		assertEquals("next", queue().get(0).subtitle);
		assertEquals(1, queue().size());
		assertEquals(queue().get(0).epochTimeMS, alarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void anUnknownIconOrNoPlayableSoundStillPostsAndTheQueueGoesOn() throws Exception
	{
		// Resetting the shadow's static state removes the default sound's media info, so no sound
		// can be played.
		ShadowMediaPlayer.resetStaticState();
		LocalNotificationScheduler.ScheduleLocalNotification(activity, 0, "no_such_icon", "Title", "unknown", "Ticker", null, 7);
		LocalNotificationScheduler.ScheduleLocalNotification(activity, 0, null, "Title", "missing", "Ticker", null, 8);

		// Each alarm posts one entry, so two alarms are needed for the two due entries. Both the
		// unknown icon name and the null icon end with the same icon id that the test for
		// "notification_icon" expects.
		fireAlarm();
		fireAlarm();
		assertEquals(0x7f0200a8, posted.getNotification(7).icon);
		assertEquals(0x7f0200a8, posted.getNotification(8).icon);
		assertEquals(0, queue().size());
	}

	@Test
	public void noUnityMessageWhenPausedOrUnregisteredButStillPosted() throws Exception
	{
		schedule(0, "while paused", 0);
		schedule(0, "unregistered", 0);

		// While the activity is paused, the notification is still posted but no Unity message is
		// sent.
		controller.pause();
		fireAlarm();
		assertEquals(1, posted.size());

		controller.resume();
		// Registering null names stops the messages even while the app is in the foreground.
		LocalNotificationScheduler.RegisterLocalNotificationCallback(null, null);
		fireAlarm();
		assertEquals(2, posted.size());
		assertTrue(unityMessages().isEmpty());
		assertEquals(0, queue().size());
	}

	@Test
	public void alarmWithAnEmptyQueuePostsNothing()
	{
		schedule(60, "cancelled", 0);
		// The alarm intent is built while an entry is queued. The receiver is then called directly
		// after everything was cancelled, so it finds an empty queue, posts nothing and arms no
		// alarm.
		Intent alarm = new Intent(activity, LocalNotificationAlarmReceiver.class);
		LocalNotificationScheduler.CancelAllNotifications(activity);

		new LocalNotificationAlarmReceiver().onReceive(activity, alarm);
		assertEquals(0, posted.size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
