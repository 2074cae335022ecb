/*
 * Drives the Facebook component through a Robolectric-built MainActivity, then checks three
 * things: what reaches the native side, the state broadcasts, and the component's own state. The
 * login activity never runs; its result is fed back through the activity's shadow. Native
 * callbacks and finalizations are read back from log lines under the tag "Native". Graph answers
 * come from the static Request Graph, which setUp empties at "/me" and "/me/friends" so nothing
 * carries over between tests. Answers posted to the main looper arrive only after idle().
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ea.gp.pvzheroes.MainActivity;
import com.ea.nimble.NimbleAndroidFacebookService.State;
import com.ea.nimble.bridge.Facebook2RequestCallback;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NimbleAndroidFacebookTest
{
    private ActivityController<MainActivity> controller;
    /**
     * start() replaces this with the component of each new launch.
     */
    private NimbleAndroidFacebookService facebook;
    /**
     * The "status" extra of each state-changed broadcast in delivery order, e.g. "loggedIn" then
     * "loggedOut". It is kept across restart() within one test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp()
    {
        Request.putGraphObject("/me", null);
        Request.putGraphObject("/me/friends", null);
        // Registered on the application context before start(), so a broadcast sent during the
        // first setup is caught too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getStringExtra("status"));
            }
        }, new IntentFilter(NimbleAndroidFacebookService.NIMBLE_FACEBOOK2_NOTIFICATION_STATE_CHANGED));
        start();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    /** Starts the game's activity, as on each launch. */
    private void start()
    {
        // setup() runs create, start, postCreate, resume and visible, so the activity has finished
        // starting up before getComponent() is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        facebook = NimbleAndroidFacebook.getComponent();
    }

    private void restart()
    {
        controller.pause().stop().destroy();
        start();
    }

    /** Logs in through the login activity, which answers with resultCode and, when given, a token. */
    private void login(int callbackId, int resultCode, String token)
    {
        facebook.login(List.of("public_profile"), new Facebook2RequestCallback(callbackId));
        // With RESULT_CANCELED and no token, no data Intent is sent, so Session.onActivityResult
        // fails the login. RESULT_OK with a token opens the session and caches that token.
        Intent result = token == null ? null : new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, token);
        // Takes the login activity that facebook.login started for result.
        Intent loginActivity = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(loginActivity, resultCode, result);
        // Flushes main-looper work, including LocalBroadcastManager's delivery of the state
        // broadcast.
        idle();
    }

    private static void idle()
    {
        // Runs every task posted to the main looper so far, such as the answers of
        // Request.executeAsync.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the native side received through the bridge: callbacks, or finalizations. */
    private static List<String> received(String kind)
    {
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Native"))
        {
            // Matching is by prefix: "callback " keeps lines like "callback 3: ..." and "finalize
            // " keeps "finalize 12".
            if (item.msg.startsWith(kind))
            {
                received.add(item.msg);
            }
        }
        return received;
    }

    private static List<String> nativeCallbacks()
    {
        return received("callback ");
    }

    @Test
    public void loginOpensTheSessionThroughTheActivityResult()
    {
        assertEquals(State.LOGGED_OUT, facebook.getState());
        login(3, Activity.RESULT_OK, "token-3");

        assertEquals(List.of("callback 3: result null, error null"), nativeCallbacks());
        assertEquals(List.of("loggedIn"), broadcasts);
        assertEquals(State.LOGGED_IN, facebook.getState());
        assertEquals("token-3", facebook.getAccessToken());

        // A login while the session is open answers at once, with no login activity.
        facebook.login(List.of("public_profile"), new Facebook2RequestCallback(5));
        // Null means the second call started no activity for result.
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(List.of("callback 3: result null, error null", "callback 5: result null, error null"), nativeCallbacks());
    }

    @Test
    public void aCancelledLoginGivesAnErrorAndNoBroadcast()
    {
        login(4, Activity.RESULT_CANCELED, null);

        // Session.onActivityResult got no data, so the session went to CLOSED_LOGIN_FAILED and the
        // native side got this error.
        assertEquals(List.of("callback 4: result null, error Error UNKNOWN: Login failed"), nativeCallbacks());
        assertTrue(broadcasts.isEmpty());
        assertEquals(State.LOGGED_OUT, facebook.getState());
        assertNull(facebook.getAccessToken());
    }

    @Test
    public void setupReopensTheCachedSessionUntilLogout()
    {
        login(5, Activity.RESULT_OK, "token-5");
        restart();
        // Flushes the broadcasts queued by the teardown and the new setup.
        idle();
        // The teardown closes the session; the next setup reopens it from the cached token.
        assertEquals(List.of("loggedIn", "loggedOut", "loggedIn"), broadcasts);
        assertEquals(State.LOGGED_IN, facebook.getState());
        assertEquals("token-5", facebook.getAccessToken());

        broadcasts.clear();
        facebook.logout();
        idle();
        assertEquals(List.of("loggedOut"), broadcasts);
        assertEquals(State.LOGGED_OUT, facebook.getState());
        restart();
        // Session.openActiveSession reopens from any cached token, so this passes only if logout
        // removed it.
        assertEquals(State.LOGGED_OUT, facebook.getState());
    }

    @Test
    public void graphRequestsAnswerWithTheGraphData()
    {
        login(1, Activity.RESULT_OK, "token-1");
        // Put after login, so only the two requests below see these objects.
        Request.putGraphObject("/me", new GraphObject(Map.of("id", "fb-1")));
        Request.putGraphObject("/me/friends", new GraphObject(Map.of("data", List.of("fb-2"))));

        facebook.requestUserInfo(new HashMap<>(Map.of("fields", "id")), new Facebook2RequestCallback(6));
        facebook.requestFriends(new HashMap<>(), new Facebook2RequestCallback(7));
        // Both answers were posted to the main looper and arrive in the order the requests were
        // made.
        idle();
        assertEquals(List.of("callback 1: result null, error null", "callback 6: result {id=fb-1}, error null",
            "callback 7: result {data=[fb-2]}, error null"), nativeCallbacks());
    }

    @Test
    public void graphRequestErrors()
    {
        facebook.requestUserInfo(new HashMap<>(), new Facebook2RequestCallback(8));
        // Without a session the error comes at once.
        assertEquals(List.of("callback 8: result null, error Error UNKNOWN: Request failed as there is no active session."),
            nativeCallbacks());

        login(1, Activity.RESULT_OK, "token-1");
        facebook.requestFriends(new HashMap<>(), new Facebook2RequestCallback(9));
        idle();
        // Index 2 because callback 8 and the login's callback 1 came first. setUp removed
        // "/me/friends", so the Graph answers with an unknown-path error.
        assertEquals("callback 9: result null, error Error UNKNOWN: Request failed.", nativeCallbacks().get(2));
    }

    @Test
    public void appRequestDialogSentOrCancelled()
    {
        login(1, Activity.RESULT_OK, "token-1");
        facebook.sendAppRequest(new HashMap<>(Map.of("to", "fb-2")), "Join me", new Facebook2RequestCallback(10));
        // Dismissing the dialog counts as sent; cancelling it below counts as failed.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        facebook.sendAppRequest(new HashMap<>(), "Join me", new Facebook2RequestCallback(11));
        ShadowDialog.getLatestDialog().cancel();
        idle();

        assertEquals(List.of("callback 1: result null, error null", "callback 10: result null, error null",
            "callback 11: result null, error Error UNKNOWN: Request failed"), nativeCallbacks());
    }

    @Test
    public void aCollectedCallbackIsFinalizedOnTheNativeSide() throws Exception
    {
        // Kept in no variable, so the callback is unreachable at once and may be collected.
        new Facebook2RequestCallback(12);
        // At most 100 rounds of a GC and a 20 ms sleep, about two seconds, waiting for the native
        // side to log "finalize 12".
        for (int i = 0; i < 100 && !received("finalize ").contains("finalize 12"); i++)
        {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(received("finalize ").contains("finalize 12"));
    }
}
