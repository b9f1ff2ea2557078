/*
 * Logs messages through a Logger obtained from Manager, filtered by a numeric level from 0 to 3. A
 * static block reads Environment to choose a file, System.err, or both. log writes a line only
 * when logLevel is at least the message level. The line is stamped with the current milliseconds,
 * optionally the free memory, and the level prefix. With a nonzero flushInterval, log counts
 * messages and reopens a newly timestamped file each time the interval is reached. Both
 * logImmediately variants set the level, redirect the logger and write header lines. The
 * stack-trace methods format a trace into a string and pass it to discard, whose body is empty.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Logger;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PrintStreamLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class implements logging services.
 */
public final class Log {

    /**
     * Logger to which messages are sent.
     */
    private static Logger logger = (Logger)Manager.get(Logger.class, PrintStreamLogger.class);
    /**
     * Logging levels.
     */
    static final int LEVEL_OFF = 0, LEVEL_ERROR = 1, LEVEL_WARN = 2, LEVEL_INFO = 3;
    /**
     * Both arrays are indexed by level, 0 to 3, so log and logImmediately depend on levels staying
     * within that range.
     */
    static final String[] levelPrefixes = new String[] {"", decodeString(""), decodeString(""), decodeString("")}, levelNames = new String[] {decodeString(""), decodeString(""), decodeString(""), decodeString("")};
    static SimpleDateFormat timestampFormat = new SimpleDateFormat(decodeString(""));
    /**
     * Trace (entry and exit to methods) is currently never logged.
     */
    static final boolean TRACE_ENABLED = false;
    /**
     * Stack dumps are currently never logged.
     */
    static final boolean DUMP_ENABLED = false;
    /**
     * Indicates level currently being logged.
     */
    static int logLevel = 3;
    /**
     * If non zero, this is the number of messages after which logImmediately is called
     * again with the same level and file name, when logging to a file. Additional messages
     * are output at the start of each log file when the "logImmediately" method is called.
     */
    static long flushInterval = 0L, messageCount = 0L;
    /**
     * Holds the name as given, before any timestamp is inserted, so flushIfDue can build each new
     * file name from it.
     */
    static String logFileName;
    /**
     * When true, log adds Runtime free memory to each line.
     */
    static boolean includeMemory;
    static Class loggerClass, fallbackLoggerClass;

    /**
     * Runs once at class load. flushInterval is read last, so the first logImmediately call here
     * still sees it as zero and adds a timestamp only when Environment asks for one. A level
     * outside 0 to 3 makes logImmediately throw during initialization.
     */
    static
    {
        includeMemory = Environment.isIncludeMemory();
        // This local variable shadows the static field; the field is set inside logImmediately.
        String logFileName = Environment.getLogFileName();
        logLevel = Environment.getLogLevel();
        if (logLevel != 0)
        {
            if (logFileName != null)
            {
                logImmediately(logLevel, logFileName);
                // When Dispatch.indexFirst is nonzero, System.err is also passed to the logger
                // after the file.
                if (Dispatch.indexFirst != 0)
                    logImmediately(logLevel, System.err);
            }
            else
            {
                logImmediately(logLevel, System.err);
            }
        }
        flushInterval = Environment.getFlushInterval();
    }
    public static boolean enabled;

    /**
     * Returns <code>true</code> iff the log level is at its highest.
     */
    static boolean isDebugEnabled() {
        // Because logImmediately rejects levels above 3, this holds only while logLevel is exactly
        // 3.
        return logLevel >= 3;
    }

    /**
     * Begin logging to a file.
     */
    public static void logImmediately(int level, String fileName) {
        // The base name is stored before the timestamp is added. The timestamp goes before the
        // last dot, so "app.log" becomes "app" plus the timestamp plus ".log". A name with no dot
        // is used unchanged.
        logFileName = fileName;
        try {
            if (flushInterval != 0 || Environment.isTimestampedName()) {
                int lastPoint = fileName.lastIndexOf('.');
                if (lastPoint >= 0) {
                    String extension = fileName.substring(lastPoint);
                    fileName = new StringBuffer().append(fileName.substring(0, lastPoint)).append(formatTimestamp()).append(extension).toString();
                }
            }
            discard(new StringBuffer().append(decodeString("")).append(fileName).toString());
            logImmediately(level, new PrintStream(new FileOutputStream(fileName)));
        }
        catch (IOException e) {
            // If the file cannot be opened, an error goes to System.err, and the logger's output
            // and level stay as they were.
            System.err.println(ErrorMessages.translate(ErrorMessages.CANNOT_CREATE_LOG_FILE, e));
        }
    }

    private static String formatTimestamp() {
        // Formats the current date with a new formatter on each call.
        return new SimpleDateFormat(decodeString("")).format(new java.util.Date());
    }

    /**
     * Begin logging to the specified stream.
     */
    public static synchronized void logImmediately(int level, PrintStream stream) {
        // Rejecting levels outside 0 to 3 keeps levelNames[logLevel] below within bounds.
        if (level < 0 || level > 3)
            throw new RuntimeException(ErrorMessages.LOG_IMMEDIATELY_INVALID_LOG_LEVEL);
        if (stream == System.err)
            discard(decodeString(""));
        if (stream == System.out)
            discard(decodeString(""));
        // The level is set before the header so the header reports the new level.
        logLevel = level;
        logger.suggestOutput(stream);
        // Header lines go straight to logger.println at level 2, bypassing log's level filter and
        // its message count.
        logger.println(2, new StringBuffer().append(decodeString("")).append(BuildInfo.version).append(decodeString("")).append(new java.util.Date()).append(decodeString("")).append(logLevel).append(decodeString("")).append(levelNames[logLevel]).append("").toString());
        logger.println(2, new StringBuffer().append(decodeString("")).append(Dispatch.name).toString());
        try
        {
            ClassLoader classLoader = Log.class.getClassLoader();
            // getClassLoader can return null for classes on the bootstrap path, so null is
            // replaced by a fixed string. Any Throwable here yields a fallback line instead.
            logger.println(2, new StringBuffer().append(decodeString("")).append(classLoader == null ? (java.lang.Object) decodeString("") : (java.lang.Object) classLoader).toString());
        }
        catch (Throwable t)
        {
            logger.println(2, decodeString(""));
        }
        try
        {
            // Reading system properties can throw, for example a SecurityException. The catch
            // writes one fallback line, and the remaining properties are skipped.
            logger.println(2, new StringBuffer().append(decodeString("")).append(System.getProperty(decodeString(""))).toString());
            logger.println(2, new StringBuffer().append(decodeString("")).append(System.getProperty(decodeString(""))).toString());
            logger.println(2, new StringBuffer().append(decodeString("")).append(System.getProperty(decodeString(""))).toString());
            logger.println(2, new StringBuffer().append(decodeString("")).append(System.getProperty(decodeString(""))).toString());
            logger.println(2, new StringBuffer().append(decodeString("")).append(System.getProperty(decodeString(""))).append("").append(System.getProperty(decodeString(""))).append("").append(System.getProperty(decodeString(""))).toString());
        } catch (Throwable t) {
            logger.println(2, decodeString(""));
        }
        return;
    }

    static void logError(String message) {
        // Shorthand for logging at LEVEL_ERROR (1).
        log(LEVEL_ERROR, message);
    }

    static void discard(String value) { }

    /**
     * Write a stack trace to the log, (this is better than logging a Throwable).
     */
    public static void printStackTrace() {
        // Throws and catches an exception only to capture the current call stack as text.
        try {
            throw new Exception(ErrorMessages.DELIBERATE_EXCEPTION);
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            pw.flush();
            discard(sw.toString());
        }
    }

    /**
     * Write a stack trace to the log, (this is better than logging a Throwable).
     */
    public static void printStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        discard(sw.toString());
    }

    /**
     * Synchronized so that concurrent callers cannot lose an increment or reset the count twice.
     * With flushInterval 1000, the 1000th message resets the count and reopens the file under a
     * new timestamp before that message is written. When only System.err is in use, just the
     * counter resets.
     */
    private synchronized static void flushIfDue() {
        ++messageCount;
        if (messageCount >= flushInterval) {
            messageCount = 0;
            if (logFileName != null)
                logImmediately(logLevel, logFileName);
        }
    }

    /**
     * Write a message to the log if the given level is currently being logged.
     */
    public static void log(int level, String message) {
        // A message at level L is written when logLevel is at least L. For example, at logLevel 2,
        // ERROR (1) and WARN (2) pass and INFO (3) is dropped.
        if (logger != null && logLevel >= level) {
            if (flushInterval != 0L)
                flushIfDue();
            String memoryInfo = includeMemory ? new StringBuffer().append(decodeString("")).append(Runtime.getRuntime().freeMemory()).append("").toString() : "";
            // Each line is the current milliseconds, the optional memory figure, a space, the
            // level prefix and the message.
            logger.println(level, new StringBuffer().append(System.currentTimeMillis()).append(memoryInfo).append(" ").append(levelPrefixes[level]).append(message).toString());
        }
    }

    public static void flush() {
        logger.flush();
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError with the same message, so
     * callers need not declare it.
     */
    static Class loadClassOrFail(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Uses the same position-modulo-five XOR scheme as the collector, with different masks, so
     * applying it twice returns the input.
     */
    private static String decodeString(final String s) {
        char[] chars = s.toCharArray();
        for (int mask = 0, j = 0, len = chars.length; j < len; j++) {
            switch (j % 5) {
                case 0: mask =  0x41; break;
                case 1: mask =  0x35; break;
                case 2: mask =  0x72; break;
                case 3: mask =  0x17; break;
                default: mask =  0x63; break;
            }
            chars[j] ^=  mask;
        }
        return new String(chars);
    }
}
