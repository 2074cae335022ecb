/*
 * Runs the game's launcher activity under Robolectric, then drives three parts of the program in
 * turn and prints what each one answers. The parts are the local-notification scheduler, the
 * Google Play Games sign-in component and the Facebook component. Alarms, dialogs and activity
 * results are played by hand through Robolectric's shadows, and the main looper is idled so that
 * replies posted to the main thread run. Text the worker thread sends to the native side is read
 * back from the "Native" log tag by printNative(). The field nativeLogsShown makes each
 * printNative() call print only the lines added since the previous call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.ea.gp.pvzheroes.MainActivity;
import com.ea.localnotificationscheduler.LocalNotificationData;
import com.ea.localnotificationscheduler.LocalNotificationScheduler;
import com.ea.nimble.INimbleAndroidGoogleService;
import com.ea.nimble.NimbleAndroidFacebook;
import com.ea.nimble.NimbleAndroidFacebookService;
import com.ea.nimble.NimbleAndroidGoogleServiceImpl;
import com.ea.nimble.Utility;
import com.ea.nimble.bridge.Facebook2RequestCallback;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the program under Robolectric as Android does, then plays the game's scripts against it.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * How many "Native" log items have already been printed. printNative() starts printing from
     * this index and then moves it to the list's size.
     */
    private int nativeLogsShown = 0;

    @Test
    public void run() throws Exception
    {
        // setup() runs create through resume. MainActivity.onCreate therefore starts Base, which
        // registers and restores the components, and onResume tells the scheduler that the app is
        // in the foreground.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        System.out.println("== Unity scripts: local notifications");
        // The two names registered here prefix each message logged under the "Unity" tag when a
        // notification is delivered while the app is in the foreground.
        LocalNotificationScheduler.RegisterLocalNotificationCallback("NotificationHandler", "OnLocalNotification");
        // A delay of 0 seconds makes this entry due at once. Id 0 asks for an automatic id, and
        // the scheduler's tests show those start at 50.
        int first = LocalNotificationScheduler.ScheduleLocalNotification(activity, 0, "notification_icon",
                "Daily quest", "Your daily quest is ready", "Quest ready", null, 0);
        // An explicit id such as 12 is returned unchanged and also serves as the category that
        // FindLastNotificationTimeForCategory matches.
        int second = LocalNotificationScheduler.ScheduleLocalNotification(activity, 3600, "notification_icon",
                "Free pack", "A free pack is waiting", "Pack waiting", null, 12);
        // An empty title is rejected: the call returns -1 and queues nothing.
        int invalid = LocalNotificationScheduler.ScheduleLocalNotification(activity, 60, "notification_icon",
                "", "No title", "No title", null, 0);
        System.out.println("scheduled ids: " + first + ", " + second + ", empty title: " + invalid);
        System.out.println("count: " + LocalNotificationScheduler.GetNotificationCount(activity));
        System.out.println("next message: " + LocalNotificationScheduler.GetNextScheduledNotificationMessage(activity));
        // A category with nothing queued gives 0, which Instant prints as the epoch itself.
        System.out.println("last time for category 12: "
                + Instant.ofEpochMilli(LocalNotificationScheduler.FindLastNotificationTimeForCategory(activity, 12)));

        // The device has a default notification sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The due alarm fires: Android sends its PendingIntent.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Only the earliest entry has an alarm armed. Sending its PendingIntent plays Android's
        // delivery, and idling the main looper runs the receiver, which posts one due entry per
        // alarm.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // getResourceEntryName maps each posted icon id back to the name of its drawable resource.
        for (Notification note : shadowOf(notificationManager).getAllNotifications())
        {
            System.out.println("posted: " + shadowOf(note).getContentTitle() + " / " + shadowOf(note).getContentText()
                    + ", icon " + activity.getResources().getResourceEntryName(note.icon));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("Unity received: " + item.msg);
        }
        // After one alarm only the 3600-second entry is left, because the entry due at 0 seconds
        // was posted and removed.
        for (LocalNotificationData left : LocalNotificationScheduler.LoadNotificationsFromPersistence(activity))
        {
            System.out.println("queue left: " + left);
        }

        System.out.println("== Native game: Google Play Games");
        NimbleAndroidGoogleServiceImpl google = NimbleAndroidGoogleServiceImpl.getComponent();
        printNative();
        PlayGames.setDeviceAccount(new Player("g-1001", "Player One", Uri.parse("content://avatars/g-1001"), "Champion"));
        // answer() labels each reply so the printed data and error can be matched to their
        // request.
        google.login(answer("login"));
        printNative();
        google.requestUserInfo(answer("user info"));
        google.requestServerAuthCode("server-client-7", answer("server auth code"));
        // The server answers later, on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        google.requestServerAuthCode("", answer("server auth code, empty client id"));
        google.logout();
        printNative();
        google.login(answer("login"));
        printNative();

        System.out.println("== The activity is destroyed and the game launched again");
        // onPause marks Base as paused, and onDestroy tears the components down and clears them,
        // so the next setup() registers fresh ones.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Fetched again, because the instance held from before belonged to the components that
        // were dropped at destroy.
        google = NimbleAndroidGoogleServiceImpl.getComponent();
        // This shows the state the fresh component reached through setup() and restore(), before
        // any new login.
        System.out.println("state after the new start: " + google.getState());
        printNative();

        System.out.println("== Native game: Facebook");
        // The new controller holds a new activity, and it is now ApplicationEnvironment's current
        // one.
        activity = controller.get();
        // Utility.sendBroadcast turns its map into string extras, so "status" is read back from
        // the intent's extras.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                System.out.println("broadcast: " + intent.getStringExtra("status"));
            }
        }, new IntentFilter(NimbleAndroidFacebookService.NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED));
        NimbleAndroidFacebookService facebook = NimbleAndroidFacebook.getComponent();
        System.out.println("state: " + facebook.getState());
        // The number is the callback id the native side waits on, so each request below uses an id
        // of its own.
        facebook.login(List.of("public_profile", "user_friends"), new Facebook2RequestCallback(1));
        // The user says OK in the login activity, which answers with an access token.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, "fb-token-42"));
        shadowOf(Looper.getMainLooper()).idle();
        printNative();
        System.out.println("state: " + facebook.getState() + ", access token: " + facebook.getAccessToken());

        // Graph objects for "/me" and "/me/friends" are put in place before the requests that read
        // them are made.
        Request.putGraphObject("/me", new GraphObject(Map.of("id", "fb-1001", "name", "Player One")));
        Request.putGraphObject("/me/friends", new GraphObject(Map.of("data", List.of(Map.of("id", "fb-2002", "name", "Friend")))));
        // The parameters are passed as HashMap copies because Map.of gives an immutable map.
        facebook.requestUserInfo(new HashMap<>(Map.of("fields", "id,name")), new Facebook2RequestCallback(2));
        facebook.requestFriends(new HashMap<>(), new Facebook2RequestCallback(3));
        facebook.sendAppRequest(new HashMap<>(Map.of("to", "fb-2002")), "Come and play", new Facebook2RequestCallback(4));
        // The user sends the app request dialog.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        printNative();

        facebook.logout();
        // This request is made after logout, to show what a request without a session gets.
        facebook.requestUserInfo(new HashMap<>(), new Facebook2RequestCallback(5));
        shadowOf(Looper.getMainLooper()).idle();
        printNative();
        System.out.println("state: " + facebook.getState() + ", access token: " + facebook.getAccessToken());
        // The final destroy tears down Base, so it is not left in the started state.
        controller.pause().stop().destroy();
    }

    /**
     * Builds a RequestCallback that prints the request's label together with the data and the
     * error it received.
     */
    private static INimbleAndroidGoogleService.RequestCallback answer(String request)
    {
        return (data, error) -> System.out.println(request + ": data " + data + ", error " + error);
    }

    /** Prints what reached the native side since the last call, once the worker thread delivered it. */
    private void printNative() throws InterruptedException
    {
        // The latch is counted down by a task on Utility's single worker thread. That thread runs
        // work in the order it was handed over, so once await() returns, every earlier task has
        // written its "Native" log.
        CountDownLatch delivered = new CountDownLatch(1);
        Utility.runOnWorkerThread(delivered::countDown);
        delivered.await();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Native");
        // ShadowLog keeps adding to the same list, so the sublist from nativeLogsShown holds only
        // the lines this call has not yet shown.
        for (ShadowLog.LogItem item : logs.subList(nativeLogsShown, logs.size()))
        {
            System.out.println("native side: " + item.msg);
        }
        nativeLogsShown = logs.size();
    }
}
