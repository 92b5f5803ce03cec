/*
 * Filters messages by level and appends them to a text file on external storage. SetPaths runs
 * once in a constructor: it resolves and creates the folder, and truncates the file unless
 * appending. After that, log and writeFile both reach writeToFile, which reopens the file in
 * append mode on every call. Each write is guarded by a lock shared by all instances. When
 * external storage is not mounted, file writing is switched off and both methods do nothing.
 */
package com.valvizo.sismografo;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class Logger {
    static PrintWriter writer = null;

    public boolean getSDavailable() {
        return sdAvailable;
    }

    private boolean sdAvailable = false;
    /**
     * A message passes when its value is at most the logger's current value. For example, at
     * LOG_LEVEL_INFO (2), ERROR (1) is kept and DEBUG (3) is dropped. WRITE_FILE (5) is the
     * highest value, so a logger at that level accepts every level.
     */
    enum logLevel
    {
        LOG_LEVEL_VERBOSE("LOG_LEVEL_VERBOSE",4),
        LOG_LEVEL_DEBUG("LOG_LEVEL_DEBUG",3),
        LOG_LEVEL_INFO("LOG_LEVEL_INFO",2),
        LOG_LEVEL_ERROR("LOG_LEVEL_ERROR",1),
        LOG_LEVEL_OFF("LOG_LEVEL_OFF",0),
        WRITE_FILE("WRITE_FILE",5);
        logLevel(String name,int value) {
            this.value = value;
            this.name = name;
        }
        private int value;
        private String name;
        public int getValue() {
            return value;
        }
        public String getName() {
            return name;
        }

    }

    /**
     * Static, so writes from different Logger instances to any file are serialized. The static
     * writer is reassigned only inside this lock.
     */
    private static Object lockObj = new Object();
    private logLevel m_CURRENT_LOG_LEVEL;
    private String m_path = "";
    private boolean m_writeLogsToFile = true;
    private File filez;
    public Logger(String path, logLevel logLevel, boolean writeLogsToFile, boolean append) {
        m_CURRENT_LOG_LEVEL = logLevel;
        m_path = path;
        m_writeLogsToFile = writeLogsToFile;
        if(m_writeLogsToFile==true) SetPaths(append);
    }

    /**
     * Uses the WRITE_FILE level, so every message passes the filter, and file writing is enabled
     * unless storage turns out to be unmounted.
     */
    public Logger(String path, boolean append) {
        m_CURRENT_LOG_LEVEL = logLevel.WRITE_FILE;
        m_path = path;
        m_writeLogsToFile = true;
        SetPaths(append);
    }

    /**
     * Splits the path at the last slash. For example, "valvizo/sismografo/log.txt" gives
     * folder "/valvizo/sismografo/" and file "log.txt". A path without a slash puts the file
     * directly in the storage root.
     */
    private void SetPaths(boolean append) {
        // Unmounted storage leaves filez unset and disables writing, so later calls return early.
        sdAvailable = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);

        if (!sdAvailable) {
            m_writeLogsToFile = false;
            return;
        }

        int lastSlash = m_path.lastIndexOf('/');

        String fileName = "";
        String fileFolder = "";
        if (lastSlash != -1) {
            fileFolder = m_path.substring(0, lastSlash + 1);
            fileName = m_path.substring(lastSlash + 1);

            if (fileFolder.substring(0, 1) != "/")
                fileFolder = "/" + fileFolder;


        } else
            fileName = m_path;


        File sdCardDir = Environment.getExternalStorageDirectory();

        // create the folder if it doesn't exist:
        File dir = new File(sdCardDir.getAbsolutePath() + fileFolder);
        dir.mkdirs();

        filez = new File(dir, fileName);
        // Without append, any old log is removed by deleting and recreating the file. Failures
        // here are ignored.
        if (!append) {
            // delete the file:
            try {
                filez.delete();
                // re-create
                filez.createNewFile();
            } catch (Exception e) {
            }
        }



    }

    public void log(String message, logLevel logLevel) {
        // Messages reach logcat only while file writing is enabled, because of this early return.
        if (!m_writeLogsToFile) return;
        if (logLevel.getValue() <= m_CURRENT_LOG_LEVEL.getValue()) {
            // The logcat tag is the logger's current level name, not the level of the message.
            Log.v(m_CURRENT_LOG_LEVEL.getName(),message);
            if (m_writeLogsToFile)
                writeToFile(message, logLevel);
        }

    }

    /**
     * Writes with the current level, so a WRITE_FILE logger stores the line without a date or
     * level prefix.
     */
    public void writeFile(String message) {
        writeToFile(message, m_CURRENT_LOG_LEVEL);
    }

    private void writeToFile(String message, logLevel messageLevel) {
        if (!m_writeLogsToFile) return;
        try {
            synchronized (lockObj) {

                // Opens in append mode and closes after each message, so no file handle is held
                // between calls.
                writer = new PrintWriter(new BufferedWriter(
                        new FileWriter(filez, true), 8192));
                // Other levels get a prefix, for example "<date> [LOG_LEVEL_ERROR] text".
                if (messageLevel != logLevel.WRITE_FILE)
                    writer.println(new Date().toString() + " [" + messageLevel.getName() + "] " + message);
                else
                    writer.println(message);

                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            // The message is lost on failure; only the stack trace is printed.
            e.printStackTrace();

        }
    }

}
