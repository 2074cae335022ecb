/*
 * Queues analytics records into an on-disk Kinesis recorder and submits them on demand, doing all
 * recorder work on the looper thread passed to create. Each public operation posts a Runnable to
 * one Handler, so recorder construction, saves, storage-size changes and submits run one at a time
 * in call order. Before saving, canSendRecord may throttle records with a per-name frequency,
 * keeping a request-id and counter for each name in a private SharedPreferences file.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;

/**
 * Stream with the {@link com.amazonaws.mobileconnectors.kinesis.kinesisrecorder} implementation.
 */
public class KinesisRecorderStream implements IRecordStream {
    private static final String RECORDS_CACHE_FILE = "gluAnRecordsCache";
    private final YLogger mLog;
    private final Handler mHandler;
    /**
     * Stays null until the construction task posted by create has run on the handler thread, so
     * only code running on that thread should touch it.
     */
    private KinesisRecorder mKinesisRecorder;
    private SharedPreferences mSharedPreferences;
    /**
     * Maps a record's "n" value to a frequency N, meaning one record in every N sharing the same
     * req_id is saved; null turns throttling off.
     */
    private Map<String, Object> mConfigPutRecordsFrequency;
    private int mConfigPutRecordsDefaultFrequency;

    private KinesisRecorderStream(String tag, Looper looper) {
        mLog = YLogger.create("Kinesis-" + tag);
        mHandler = new Handler(looper);
    }

    public static IRecordStream create(final Context context,
                                       String tag,
                                       Looper looper,
                                       final KinesisSharedCognito cognito,
                                       final String kinesisDirectory) {
        final KinesisRecorderStream ret = new KinesisRecorderStream(tag, looper);
        // Constructed on the handler thread rather than here; tasks posted later on the same
        // handler queue behind this one and so see the recorder.
        ret.mHandler.post(new Runnable() {
            @Override
            public void run() {
                ret.mKinesisRecorder = new KinesisRecorder(
                        context.getDir(kinesisDirectory, 0),
                        cognito.getRegion(),
                        cognito.getAWSCredentialsProvider()
                );
            }
        });
        ret.mSharedPreferences = context.getSharedPreferences(RECORDS_CACHE_FILE,
                                                              Context.MODE_PRIVATE);
        return ret;
    }

    @Override
    public void saveRecord(final String streamName, final String record) {
        // Taken on the caller's thread so the logged "ltn" value is the queue delay in
        // milliseconds before the task started.
        final long call = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final long start = System.nanoTime();
                try {
                    if (canSendRecord(record)) {
                        mKinesisRecorder.saveRecord(record.getBytes("UTF-8"), streamName);

                        mLog.v("RECORDER.SAVE.OK", "str", streamName,
                                "v", record,
                                "ltn", (start - call) / 1000000L);
                    } else {
                        mLog.v("RECORDER.REJECTED", "str", streamName, "v", record);
                    }
                } catch (UnsupportedEncodingException e) {
                    mLog.e("RECORDER.SAVE.ERROR", "m", "utf-8-unsupported",
                            "str", streamName, "v", record, "e", e);
                } catch (RuntimeException e) {
                    mLog.e("RECORDER.SAVE.ERROR", "m", "failed-to-save",
                            "str", streamName, "v", record, "e", e);
                }
            }
        });
    }

    @Override
    public void setMaxStorageSize(final long size) {
        // Posted like saveRecord and flush, so it runs on the handler thread after the posted
        // construction.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mKinesisRecorder != null) {
                    KinesisRecorderConfig c = mKinesisRecorder.getKinesisRecorderConfig();
                    if (c != null) {
                        c.withMaxStorageSize(size);
                    }
                }
            }
        });
    }

    @Override
    public void flush() {
        // Submission runs on the handler thread after every save posted before this call.
        final long call = System.nanoTime();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                try {
                    mKinesisRecorder.submitAllRecords();
                    long submit = System.nanoTime();
                    mLog.v("RECORDER.SUBMIT.OK",
                            "dt", (submit - start) / 1000000L,
                            "ltn", (start - call) / 1000000L);
                } catch (AmazonClientException e) {
                    // A cause chain that holds an UnknownHostException is logged at info level
                    // with only its message; any other client failure is logged as an error with
                    // the full exception.
                    UnknownHostException ux = Common.unknownHostCause(e);
                    if (ux != null) {
                        mLog.i("RECORDER.SUBMIT.ERROR", "e", ux.getMessage());
                    } else {
                        mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
                    }
                }
            }
        });
    }

    /**
     * Reads the cached "requestId|count" string for a record name and returns its two parts
     * through the one-element arrays; false means nothing usable is cached.
     */
    private boolean loadRecordCachedInfo(String strFrequencyKey,
                                         String[] idRec,
                                         int[] cur_count) {
        String value = mSharedPreferences.getString(strFrequencyKey, "");
        if (value.isEmpty()) {
            return false;
        }

        // Splits at the first '|', so a cached request id that itself holds '|' leaves text in the
        // count part that parseInt rejects.
        int pos = value.indexOf('|');
        if (pos == -1) {
            return false;
        }

        idRec[0] = value.substring(0, pos);
        cur_count[0] = Integer.parseInt(value.substring(pos + 1));
        return true;
    }

    private void storeRecordCachedInfo(String strFrequencyKey,
                                       String strRequestID,
                                       int cur_count) {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        String value = strRequestID + '|' + cur_count;
        e.putString(strFrequencyKey, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next canSendRecord sees the new count.
        e.apply();
    }

    /**
     * Anything that cannot be throttled (no config, unparsable JSON, missing req_id or n) is let
     * through.
     */
    private boolean canSendRecord(String strRecord) {
        if (mConfigPutRecordsFrequency == null) {
            return true;
        }

        // An empty map with default 1 would let every record through anyway, so the JSON parse is
        // skipped.
        if (mConfigPutRecordsFrequency.isEmpty() &&
            mConfigPutRecordsDefaultFrequency == 1) {
            return true;
        }

        Map<String, Object> jsonRec;
        try {
            jsonRec = CollectionUtil.parseJsonObject(strRecord);
        } catch (JSONException e) {
            return true;
        }

        String strRequestID = ConfigUtil.getString(jsonRec, "req_id",
                "");
        String strFrequencyKey = ConfigUtil.getString(jsonRec, "n",
                "");
        if (strRequestID.isEmpty() || strFrequencyKey.isEmpty()) {
            return true;
        }

        // The long value is cast to int; names missing from the map use the default frequency.
        int freq = (int) ConfigUtil.getLong(mConfigPutRecordsFrequency, strFrequencyKey,
                mConfigPutRecordsDefaultFrequency);
        // Zero or a negative frequency drops every record with this name.
        if (freq <= 0) {
            return false;
        }
        if (freq == 1) {
            return true;
        }

        int[] cur_count = new int[1];
        String[] idRec = new String[1];
        if (!loadRecordCachedInfo(strFrequencyKey, idRec, cur_count)) {
            storeRecordCachedInfo(strFrequencyKey, strRequestID, 1);
            return true;
        }

        // A new request id restarts the cycle and its first record is sent.
        if (!idRec[0].equals(strRequestID)) {
            storeRecordCachedInfo(strFrequencyKey, strRequestID, 1);
            return true;
        }

        // With freq 3 and one req_id: the first record stores 1 and is sent, the second stores 2
        // and is dropped, the third stores 3 and is dropped, the fourth finds 3 not below 3,
        // resets to 1 and is sent.
        if (cur_count[0] < freq) {
            storeRecordCachedInfo(strFrequencyKey, strRequestID, cur_count[0] + 1);
            return false;
        } else {
            storeRecordCachedInfo(strFrequencyKey, strRequestID, 1);
            return true;
        }
    }

    @Override
    public void setRecordsFrequencyList(Map<String, Object> frequencyList, long defaultFrequency) {
        // Assigned directly on the caller's thread rather than posted, and read by canSendRecord
        // in tasks on the handler thread.
        mConfigPutRecordsFrequency = frequencyList;
        mConfigPutRecordsDefaultFrequency = (int) defaultFrequency;
    }
}
