package com.ea.nimble;

/**
 * Nimble's logging. It writes to android.util.Log, tagged with the source's title where the source
 * is a LogSource. A format is filled with its args as in String.format; without args it is
 * written as it is.
 */
public class Log
{
    private static final String DEFAULT_TAG = "Nimble";

    public static class Helper
    {
        public static void LOGV(Object source, String format, Object... args)
        {
            write(android.util.Log.VERBOSE, tagOf(source), format, args);
        }

        public static void LOGD(Object source, String format, Object... args)
        {
            write(android.util.Log.DEBUG, tagOf(source), format, args);
        }

        public static void LOGW(Object source, String format, Object... args)
        {
            write(android.util.Log.WARN, tagOf(source), format, args);
        }

        public static void LOGVS(String tag, String format, Object... args)
        {
            write(android.util.Log.VERBOSE, tag, format, args);
        }

        public static void LOGDS(String tag, String format, Object... args)
        {
            write(android.util.Log.DEBUG, tag, format, args);
        }

        public static void LOGWS(String tag, String format, Object... args)
        {
            write(android.util.Log.WARN, tag, format, args);
        }

        /**
         * Logs the calling function's name.
         */
        public static void LOGFUNC(Object source)
        {
            write(android.util.Log.VERBOSE, tagOf(source), "%s()", callerName());
        }

        /**
         * Logs the calling function's name, for the functions that others call.
         */
        public static void LOGPUBLICFUNC(Object source)
        {
            write(android.util.Log.DEBUG, tagOf(source), "%s()", callerName());
        }
    }

    private static String tagOf(Object source)
    {
        return source instanceof LogSource ? ((LogSource) source).getLogSourceTitle() : DEFAULT_TAG;
    }

    // Index 0 is this method, 1 the LOG*FUNC that called it, 2 its caller.
    private static String callerName()
    {
        return new Throwable().getStackTrace()[2].getMethodName();
    }

    private static void write(int priority, String tag, String format, Object... args)
    {
        android.util.Log.println(priority, tag, args.length == 0 ? format : String.format(format, args));
    }
}
