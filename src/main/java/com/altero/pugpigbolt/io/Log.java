/*
 * Collects formatted log messages from any thread, can echo them to Android's system log, and
 * appends those at or above a persisted user level to a rotating file in the app's files
 * directory. The v, d, i and w methods all go through log, which formats the message, optionally
 * echoes it with a caller prefix, and queues it. A single background thread started in the
 * constructor drains the queue into writeToFile. The first write opens the file, rotates it to a
 * .1 copy when it is over 512 KB, and fixes the path of a share file. getExportUri builds that
 * share file from a device preamble followed by the .1 log and the current log.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log {

    private final String logName;
    private final Context context;
    /**
     * Queue between callers on any thread and the single logging thread; it has no practical
     * capacity bound, so offer in log does not block on file I/O.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private static final byte[] spaceBytes = new byte[] { ' ' };
    private static final byte[] newLineBytes = new byte[] { '\n' };
    /**
     * Shared by every Log instance; writeToFile switches it to UTC before the first timestamp is
     * formatted.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Stays null if the file could not be opened, and then writeToFile drops every line.
     */
    private FileOutputStream logFileStream = null;
    /**
     * Guards the one-time setup in writeToFile so it runs on the first call only.
     */
    private boolean initialised = false;
    private LogLevel userLogLevel;
    private static final String USER_DEFAULT_LOG_LEVEL = "com.altero.pugpigbolt.io.Log.LogLevel";
    private boolean echoToSysLogs;
    /**
     * Path of the export file, assigned during the first writeToFile; getExportUri and
     * appendLogFileToShareFile need it to be set.
     */
    private String shareFile = null;

    public Log(Context context, String name, boolean showInConsole) {

        if (name.isEmpty()) {
            throw new IllegalArgumentException("Log file name cannot be empty");
        }

        logName = name;
        this.context = context;
        this.echoToSysLogs = showInConsole;

        // A missing or unrecognised stored value ends up as DEBUG, through both the default and
        // fromValue.
        userLogLevel = LogLevel.fromValue(UserDefaults.settings.getInt(USER_DEFAULT_LOG_LEVEL, LogLevel.DEBUG.value));
        // Logged at WARN, the highest level, so it passes any user level filter and reaches the
        // file.
        w("User log level: %s", userLogLevel.name);

        // This thread is the only consumer of messages, so all file writes, including the
        // first-write setup, happen here in queue order; an interrupt writes one last line and
        // ends the loop.
        Thread loggingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        writeToFile(messages.take());
                    } catch (InterruptedException e) {
                        writeToFile("Logger thread interrupted!");
                        break;
                    }
                }
            }
        });
        loggingThread.start();

        // Queued at INFO, so the device preamble is left out of the file when the user level is
        // WARN.
        i("%s", buildLogPreamble());
    }

    private String logFileName() {
        return logName + ".log";
    }

    /**
     * Changes args in place: non-number arguments become their toString or "(null)", while numbers
     * stay numeric so that specifiers such as %d or %.2f still work.
     */
    private void log(boolean echo, LogLevel level, String format, Object ... args) {
        // Format args
        for(int i = 0; i < args.length; i++) {
            // Leave number arguments as-is, for optimum formatting
            if (args[i] instanceof Number) {
                continue;
            }
            // Format other args with toString()
            args[i] = (args[i] == null) ? "(null)" : args[i].toString();
        }
        String message = String.format(format, args);

        if (echo) {
            StackTraceElement trace = Thread.currentThread().getStackTrace()[4];
            String prefix = String.format("%s.%s:%s - ", trace.getFileName().replace(".java", ""), trace.getMethodName(), trace.getLineNumber());

            // The numbers are the same as android.util.Log's VERBOSE to WARN priorities, and all
            // four LogLevel values are handled.
            switch (level.value) {
                case 2:
                    android.util.Log.v("PugpigBolt", prefix + message);
                    break;

                case 3:
                    android.util.Log.d("PugpigBolt", prefix + message);
                    break;

                case 4:
                    android.util.Log.i("PugpigBolt", prefix + message);
                    break;

                case 5:
                    android.util.Log.w("PugpigBolt", prefix + message);
                    break;
            }
        }

        // The file filter is separate from the echo: with user level INFO (4), a d call (3) can
        // still echo but is not queued, while w (5) is always queued.
        if (level.value >= userLogLevel.value) {
            messages.offer(message);
        }
    }

    public void v(String format, Object ... args) {
        log(echoToSysLogs, LogLevel.VERBOSE, format, args);
    }

    public void d(String format, Object ... args) {
        log(echoToSysLogs, LogLevel.DEBUG, format, args);
    }

    public void i(String format, Object ... args) {
        log(echoToSysLogs, LogLevel.INFO, format, args);
    }

    public void w(String format, Object ... args) {
        // Warnings always echo to the system log, whatever echoToSysLogs is set to.
        log(true, LogLevel.WARN, format, args);
    }

    private void writeToFile(String message) {

        if (!initialised) {
            // Set before the header is written through a recursive call, so that call skips this
            // block instead of looping.
            initialised = true;

            // Log file timestamps use UTC
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            final String buildNumber = context.getString(R.string.bitrise_build_number);
            // An empty build number adds nothing; for build 42 the share file is
            // logs-com.altero.pugpigbolt-42.txt.
            final String buildHeader = buildNumber.isEmpty() ? buildNumber : "-" + buildNumber;
            shareFile = FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), "logs-com.altero.pugpigbolt" + buildHeader + ".txt");
            // Removes any share file left from an earlier export, so getExportUri builds a new
            // one.
            FileUtils.removeItemAtPath(new File(shareFile));

            File file = new File(context.getFilesDir(), logFileName());
            String infoString;

            if (file.exists()) {
                infoString = "(" + file.length() + " bytes)";

                // Size is checked only here, once per Log instance, so the file can grow past
                // 524288 bytes until the next start. For example, a 600000-byte file is moved to
                // .1 and the header reads "(600000 bytes) (rotated)".
                if (file.length() > 512 * 1024) { // Limit log to 512k
                    // First remove old file .1
                    File file1 = new File(context.getFilesDir(), logFileName() + ".1");
                    if (file1.exists()) {
                        file1.delete();
                    }
                    // Rotate current file to .1
                    file.renameTo(file1);
                    infoString += " (rotated)";
                }

                // Once the rename has happened, this append starts a fresh empty file under the
                // original name.
                try {
                    logFileStream = context.openFileOutput(logFileName(), Context.MODE_APPEND);
                }
                catch (FileNotFoundException ignored) { }
            }
            else {
                try {
                    logFileStream = context.openFileOutput(logFileName(), Context.MODE_PRIVATE);
                }
                catch (FileNotFoundException ignored) { }

                infoString = "(created)";
            }

            // The header goes through the normal write path below, so it gets a timestamp like
            // every other line.
            writeToFile("=== Log started " + infoString);
        }

        if (logFileStream != null) {
            try {
                // Each line is written unbuffered as a UTC timestamp in yyyy-MM-dd HH:mm:ss.SSS
                // form, a space, the message and a newline.
                logFileStream.write(dateFormat.format(new Date()).getBytes());
                logFileStream.write(spaceBytes);
                logFileStream.write(message.getBytes());
                logFileStream.write(newLineBytes);
            } catch (Exception e) {
                // TODO: dropping messages on the floor
            }
        }
    }

    /**
     * Appends the whole named file from the files directory to shareFile. A missing source, such
     * as a .1 file that has never been rotated, raises an IOException before shareFile is opened,
     * so shareFile is left unchanged.
     */
    private void appendLogFileToShareFile(String fileName)  {
        FileChannel sourceChannel = null;
        FileChannel destChannel = null;

        try {
            sourceChannel = new FileInputStream(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), fileName)).getChannel();
            destChannel = new FileOutputStream(shareFile, true).getChannel();
            // Moves the channel to the end of the existing content, after the preamble that
            // getExportUri wrote.
            destChannel.position(destChannel.size());
            sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
        }
        catch (IOException ignored) {}
        finally {
            // Each channel is closed in its own try, so a failure closing one still lets the other
            // close.
            if (sourceChannel != null) {
                try {
                    sourceChannel.close();
                } catch (IOException ignored) {}
            }

            if (destChannel != null) {
                try {
                    destChannel.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Rebuilds the share file on every call: a fresh preamble overwrites the old content, then the
     * .1 log and the current log are appended so the text runs from oldest to newest. The returned
     * Uri is the share helper's external form of the file URL.
     */
    public Uri getExportUri() {
        try {
            String fileContent = buildLogPreamble();
            ByteBuffer buffer = ByteBuffer.wrap(fileContent.getBytes(StandardCharsets.UTF_8));

            FileChannel fileChannel = new FileOutputStream(shareFile, false).getChannel();
            fileChannel.write(buffer);
            fileChannel.close();
        }
        catch (IOException ignored){
            // If the preamble cannot be written, the partial file is removed and the logs are
            // still appended to a new file.
            FileUtils.removeItemAtPath(new File(shareFile));
        }

        appendLogFileToShareFile(logFileName() + ".1");
        appendLogFileToShareFile(logFileName());

        return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(shareFile));
    }

    /**
     * Returns only the current log, not the rotated .1 copy. Messages still waiting in the queue
     * are not in the file yet.
     */
    public String getAsString() {
        File file = new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), logFileName()));
        return new TextStore(file).read();
    }

    public void setEchoToSysLogs(boolean echoToSysLogs) {
        this.echoToSysLogs = echoToSysLogs;
    }

    /**
     * The numeric values order the levels for filtering in log, and they are what is stored in
     * settings.
     */
    public enum LogLevel
    {
        VERBOSE("Verbose", 2),
        DEBUG("Debug", 3),
        INFO("Info", 4),
        WARN("Warning", 5);

        private final int value;
        /**
         * Display name returned by toString in place of the constant name, e.g. WARN prints as
         * "Warning".
         */
        private final String name;

        LogLevel(String name, int value){
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString(){ return name; }

        /**
         * Maps the stored number back to a level; any value outside 2 to 5 becomes DEBUG.
         */
        public static LogLevel fromValue(int value) {
            switch (value) {
                case 2:
                    return VERBOSE;
                case 3:
                    return DEBUG;
                case 4:
                    return INFO;
                case 5:
                    return WARN;
            }
            return DEBUG;
        }
    }

    /**
     * Heads both the start-up log entry and each exported file, and ends with a blank line.
     */
    private String buildLogPreamble() {
        final String buildNumber = context.getString(R.string.bitrise_build_number);
        // An empty build number adds no line; otherwise it adds "Build 42" followed by a newline.
        final String buildHeader = buildNumber.isEmpty() ? buildNumber : "Build " + buildNumber + "\n";

        return String.format("Bolt: %s (%s)\nApp: %s Version: %s (%s) (%s)\n%sDeviceUtils: %s %s %s (%s) [%s]\n%s\n\n",
                "3.6.3",
                "01d5a188",
                context.getString(R.string.app_id),
                context.getString(R.string.app_version_name),
                context.getResources().getInteger(R.integer.app_version_code),
                context.getString(R.string.app_build_type),
                buildHeader,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.BOOTLOADER,
                WebViewHelper.getUserAgent(),
                osDetails());
    }

    private String osDetails() {
        // OS: Android <release> API <sdk> (<incremental>) <security patch> <base OS>
        return String.format("OS: Android %s API %s (%s) %s %s",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SECURITY_PATCH,
                Build.VERSION.BASE_OS);
    }

    /**
     * Only a real change is saved and announced; the announcement is at WARN, so it reaches the
     * file whatever the new level is.
     */
    public void setUserLogLevel(LogLevel level) {
        if (userLogLevel != level) {
            userLogLevel = level;
            UserDefaults.settings.edit().putInt(USER_DEFAULT_LOG_LEVEL, userLogLevel.value).apply();
            w("User log level set: %s", userLogLevel.name);
        }
    }

    public LogLevel getUserLogLevel() {
        return userLogLevel;
    }
}
