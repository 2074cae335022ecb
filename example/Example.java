import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.ea.gp.pvzheroes.MainActivity;
import com.ea.localnotificationscheduler.LocalNotificationData;
import com.ea.localnotificationscheduler.LocalNotificationScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Instant;

/**
 * Starts the program under Robolectric as Android does, then plays the game's scripts against it.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("== Unity scripts: local notifications");
        LocalNotificationScheduler.RegisterLocalNotificationCallback("NotificationHandler", "OnLocalNotification");
        int first = LocalNotificationScheduler.ScheduleLocalNotification(activity, 0, "notification_icon",
                "Daily quest", "Your daily quest is ready", "Quest ready", null, 0);
        int second = LocalNotificationScheduler.ScheduleLocalNotification(activity, 3600, "notification_icon",
                "Free pack", "A free pack is waiting", "Pack waiting", null, 12);
        int invalid = LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "notification_icon",
                "", "No title", "No title", null, 0);
        System.out.println("scheduled ids: " + first + ", " + second + ", empty title: " + invalid);
        System.out.println("count: " + LocalNotificationScheduler.GetNotificationCount(activity));
        System.out.println("next message: " + LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
        System.out.println("last time for category 12: "
                + Instant.ofEpochMilli(LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 12)));

        // The device has a default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The due alarm fires: Android sends its PendingIntent.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification note : shadowOf(notificationManager).getAllNotifications())
        {
            System.out.println("posted: " + shadowOf(note).getContentTitle() + " / " + shadowOf(note).getContentText()
                    + ", icon " + activity.getResources().getResourceEntryName(note.icon));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("Unity received: " + item.msg);
        }
        for (LocalNotificationData left : LocalNotificationScheduler.LoadNotificationsFromPersistence(activity))
        {
            System.out.println("queue left: " + left);
        }
    }
}
