/*
 * Drives the Google Play Games component through a Robolectric-built MainActivity: login, logout,
 * silent sign-in on the next launch, the check on resume, account switches, user info and server
 * auth codes. An Answers callback captures each request's answer. The states told to the native
 * side are read back from "Native" log lines once nativeStates() has waited on the worker thread.
 * PlayGames.setDeviceAccount picks the account that a sign-in finds, or null for none; setUp
 * resets it to FIRST.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.ea.gp.pvzheroes.MainActivity;
import com.ea.nimble.INimbleAndroidGoogleService.State;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NimbleAndroidGoogleServiceImplTest
{
    /**
     * Has an icon and a title, so its user info also carries iconImageUri and title.
     */
    private static final Player FIRST = new Player("g-1", "First", Uri.parse("content://icons/g-1"), "Champion");
    /**
     * Has neither, so its user info holds only playerId and displayName.
     */
    private static final Player SECOND = new Player("g-2", "Second", null, null);

    private ActivityController<MainActivity> controller;
    private NimbleAndroidGoogleServiceImpl google;

    /** What a RequestCallback received: the data and the error of each call. */
    private static class Answers implements INimbleAndroidGoogleService.RequestCallback
    {
        /**
         * One entry per call, so a reused Answers keeps its earlier answers at lower indexes.
         */
        final List<Map<String, Object>> data = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        @Override
        public void callback(Map<String, Object> values, Error error)
        {
            data.add(values);
            // String.valueOf turns a null error into "null", so a success shows as "[null]".
            errors.add(String.valueOf(error));
        }
    }

    @Before
    public void setUp() throws Exception
    {
        PlayGames.setDeviceAccount(FIRST);
        // Notifications still on their way from an earlier test are not this test's.
        nativeStates();
        ShadowLog.clear();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    private void start()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        google = NimbleAndroidGoogleServiceImpl.getComponent();
    }

    /** The activity is destroyed and a new one started, as on the game's next launch. */
    private void restart()
    {
        controller.pause().stop().destroy();
        start();
    }

    private Answers login()
    {
        Answers answers = new Answers();
        google.login(answers);
        return answers;
    }

    /** The states that reached the native side so far, once the worker thread has delivered them. */
    private List<String> nativeStates() throws InterruptedException
    {
        CountDownLatch delivered = new CountDownLatch(1);
        // The countdown is queued on the worker thread behind any state notifications already
        // waiting there.
        Utility.runOnWorkerThread(delivered::countDown);
        // Fails the test if the countdown has not run within 5 seconds.
        assertTrue(delivered.await(5, TimeUnit.SECONDS));
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Native"))
        {
            if (item.msg.startsWith("GoogleService state: "))
            {
                // Strips the prefix, so "GoogleService state: LOGGED_IN" becomes "LOGGED_IN".
                states.add(item.msg.substring("GoogleService state: ".length()));
            }
        }
        return states;
    }

    @Test
    public void startWithoutAnEarlierLoginIsLoggedOut() throws Exception
    {
        start();
        assertEquals(State.LOGGED_OUT, google.getState());
        assertEquals(List.of("LOGGED_OUT"), nativeStates());
    }

    @Test
    public void startWithoutTheAppIdIsDisabled() throws Exception
    {
        // Removed from the app's metadata before start(), so the component starts with no games
        // app id.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo("com.ea.gp.pvzheroes").applicationInfo.metaData
            .remove("com.google.android.gms.games.APP_ID");
        start();
        assertEquals(State.DISABLED, google.getState());
        assertEquals(List.of("DISABLED"), nativeStates());
    }

    @Test
    public void loginSignsInAndTheNextLaunchSignsInSilently() throws Exception
    {
        start();
        // Only waits; the log is not cleared, so start's LOGGED_OUT stays in later lists.
        nativeStates();
        Answers answers = login();
        assertEquals("[null]", answers.errors.toString());
        // A successful login answers with null data as well as a null error.
        assertNull(answers.data.get(0));
        assertEquals(State.LOGGED_IN, google.getState());
        assertEquals(List.of("LOGGED_OUT", "LOGGED_IN"), nativeStates());

        NimbleAndroidGoogleServiceImpl before = google;
        restart();
        // A new instance, so the LOGGED_IN below must come from what the earlier launch left
        // behind, not from the old object.
        assertNotSame(before, google);
        assertEquals(State.LOGGED_IN, google.getState());
    }

    @Test
    public void loginErrors()
    {
        PlayGames.setDeviceAccount(null);
        start();
        // Read without idling the looper, so a refused login answers synchronously.
        assertTrue(login().errors.get(0).contains("ACCOUNT_LOGIN_CANCELLED"));
        assertEquals(State.LOGGED_OUT, google.getState());

        PlayGames.setDeviceAccount(FIRST);
        login();
        assertTrue(login().errors.get(0).contains("ACCOUNT_ALREADY_LOGGED_IN"));
        assertEquals(State.LOGGED_IN, google.getState());
    }

    @Test
    public void logoutClearsTheAutoLoginFlag() throws Exception
    {
        start();
        login();
        google.logout();
        assertEquals(State.LOGGED_OUT, google.getState());
        // Index 2 comes after LOGGED_OUT from start and LOGGED_IN from login.
        assertEquals("LOGGED_OUT", nativeStates().get(2));

        restart();
        // Unlike the restart after a login, this launch must not sign in silently.
        assertEquals(State.LOGGED_OUT, google.getState());
    }

    @Test
    public void resumeChecksTheSignInAgain() throws Exception
    {
        start();
        nativeStates();
        login();
        nativeStates();
        controller.pause();
        PlayGames.setDeviceAccount(null);
        controller.resume();
        assertEquals(State.LOGGED_OUT, google.getState());
        // The earlier nativeStates() calls only waited, so the states from start, login and resume
        // are all listed.
        assertEquals(List.of("LOGGED_OUT", "LOGGED_IN", "LOGGED_OUT"), nativeStates());
    }

    @Test
    public void anAccountSwitchLogsOutThenIn() throws Exception
    {
        start();
        login();
        assertEquals(2, nativeStates().size());
        // The user signs another account in to Play Games while the game is in the background.
        controller.pause();
        PlayGames.setDeviceAccount(SECOND);
        // Signs SECOND in through the games client directly, bypassing the component.
        PlayGames.getGamesSignInClient(controller.get()).signIn();
        // The native side is still busy with an earlier call when the switch is seen.
        Utility.runOnWorkerThread(() -> {
            // Keeps the worker thread busy for 300 ms while resume handles the switch.
            try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        controller.resume();

        // Both changes reach the native side, in order; it reads the state when it is told.
        assertEquals(List.of("LOGGED_OUT", "LOGGED_IN", "LOGGED_OUT", "LOGGED_IN"), nativeStates());
        assertEquals(State.LOGGED_IN, google.getState());
        // The component logs the switch under its own tag, naming the old and the new player id.
        assertTrue(ShadowLog.getLogsForTag("GoogleService").stream()
            .anyMatch(item -> item.msg.equals("Account switch from g-1 to g-2, logout first before login")));
        Answers info = new Answers();
        google.requestUserInfo(info);
        // The user info now belongs to g-2, so the component's player was replaced, not just its
        // state.
        assertEquals(Map.of("playerId", "g-2", "displayName", "Second"), info.data.get(0));
    }

    @Test
    public void requestUserInfoGivesThePlayerOrAnError()
    {
        start();
        Answers info = new Answers();
        google.requestUserInfo(info);
        // The error put null data at index 0, so the player's data after login is read at index 1.
        assertTrue(info.errors.get(0).contains("ACCOUNT_LOGIN_REQUIRED"));

        login();
        google.requestUserInfo(info);
        assertEquals(Map.of("playerId", "g-1", "displayName", "First", "iconImageUri", "content://icons/g-1",
            "title", "Champion"), info.data.get(1));
    }

    @Test
    public void requestServerAuthCodeAnswersWithTheServersCode()
    {
        start();
        login();
        Answers code = new Answers();
        google.requestServerAuthCode("client-7", code);
        // The code arrives in a task posted to the main looper, so data.get(0) exists only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("serverAuthCode", "code-client-7-g-1"), code.data.get(0));
    }

    @Test
    public void requestServerAuthCodeErrors()
    {
        start();
        Answers loggedOut = new Answers();
        google.requestServerAuthCode("client-7", loggedOut);
        assertTrue(loggedOut.errors.get(0).contains("ACCOUNT_LOGIN_REQUIRED"));

        login();
        Answers empty = new Answers();
        google.requestServerAuthCode("", empty);
        assertTrue(empty.errors.get(0).contains("GET_SERVER_AUTH_CODE_FAIL"));

        Answers first = new Answers();
        Answers second = new Answers();
        google.requestServerAuthCode("client-7", first);
        // Made before idling, while the first request is still pending, so it is refused at once.
        google.requestServerAuthCode("client-7", second);
        assertEquals("[NimbleGoogleError ACCOUNT_LOGIN_FAILED: Server auth code request already in progress]",
            second.errors.toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal did not cancel the first request, which succeeds once the looper runs.
        assertEquals("[null]", first.errors.toString());
    }
}
