package com.ea.nimble;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utility
{
    /**
     * One thread, so work runs in the order it was handed over.
     */
    private static final ExecutorService s_worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NimbleWorker");
        thread.setDaemon(true);
        return thread;
    });

    public static boolean validString(String value)
    {
        return value != null && !value.isEmpty();
    }

    public static String safeString(String value)
    {
        return value == null ? "" : value;
    }

    public static void runOnWorkerThread(Runnable runnable)
    {
        s_worker.execute(runnable);
    }

    /**
     * Broadcasts, within the app, an Intent with the action name and the map as string extras.
     */
    public static void sendBroadcast(String name, Map<String, String> userInfo)
    {
        Intent intent = new Intent(name);
        for (Map.Entry<String, String> entry : userInfo.entrySet())
        {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(ApplicationEnvironment.getCurrentActivity().getApplicationContext())
            .sendBroadcast(intent);
    }
}
