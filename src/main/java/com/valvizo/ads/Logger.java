/*
 * Appends log lines to a file under the external storage root, keeping only lines whose level
 * passes the configured level. The constructor resolves the path, creates the directories and
 * optionally empties the file. When storage is not mounted, file logging turns off and log does
 * nothing. Each write opens, appends and closes the file under a lock shared by all instances.
 */
package com.valvizo.ads;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class Logger {
	private File filez;
	private logLevel m_CURTLOG_LEVEL;
	private boolean m_writeLogsToFile;
	
	
	private boolean sdAvailable = false;
	private String m_path="";

	private static Object lockObj = new Object();

	/**
	 * Higher numbers are more verbose, and WRITE_FILE at 5 accepts everything. With the current
	 * level at DEBUG (3), INFO (2) lines pass and VERBOSE (4) lines are dropped.
	 */
	enum logLevel {
		LOG_LEVEL_VERBOSE("LOG_LEVEL_VERBOSE", 4), LOG_LEVEL_DEBUG(
				"LOG_LEVEL_DEBUG", 3), LOG_LEVEL_INFO("LOG_LEVEL_INFO", 2), LOG_LEVEL_ERROR(
				"LOG_LEVEL_ERROR", 1), LOG_LEVEL_OFF("LOG_LEVEL_OFF", 0), WRITE_FILE(
				"WRITE_FILE", 5);

		private int value;
		private String name;

		logLevel(String text, int value) {
			this.value = value;
			this.name = text;

		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

	}

	public Logger(String path, boolean append) {
		m_CURTLOG_LEVEL = logLevel.WRITE_FILE;
		m_path = path;
		m_writeLogsToFile = true;
		SetPaths(append);
	}

	public Logger(String path, logLevel _CURTLOG_LEVEL, boolean writeLogsToFile, boolean append) {
		m_CURTLOG_LEVEL = _CURTLOG_LEVEL;
		m_path = path;
		m_writeLogsToFile=writeLogsToFile;
		if (writeLogsToFile)
			SetPaths(append);
	}

	public boolean getSDavailable() {
		return sdAvailable;
	}
	
	/**
	 * Splits the path at its last '/': "logs/app.txt" becomes directory "/logs/" and file
	 * "app.txt" under the storage root, while "app.txt" alone goes in the root.
	 */
	private void SetPaths(boolean append) {
		sdAvailable = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!sdAvailable) {
			m_writeLogsToFile=false;
			return;
		}
		String dirPath = "";
		String fileName = "";
		int index = m_path.lastIndexOf('/');
		if (index != -1) {
			dirPath = m_path.substring(0, index + 1);
			fileName = m_path.substring(index + 1);
			if (!dirPath.startsWith("/"))
				dirPath = "/" + dirPath;
		} else
			fileName = m_path;
		// The root of the SD card:
		File sdDir = Environment.getExternalStorageDirectory();
		// Get (and create, if necessary) the desired subdirectory:
		File dir = new File(sdDir.getAbsolutePath() + dirPath);
		dir.mkdirs();

		filez = new File(dir, fileName);
		// Without append the file is deleted and recreated empty; any failure there is ignored.
		if (!append) {
			try {
				filez.delete();
				filez.createNewFile();
			} catch (Exception ex) {
			}
		}

		
	}

	public void log(String logLine, Logger.logLevel level) {
		// Returns early when file logging is off, so even the Logcat output below is skipped.
		if(!m_writeLogsToFile)
			return;
		if (level.getValue() <= m_CURTLOG_LEVEL.getValue()) {
			// The Logcat tag is the logger's configured level name, not the level of this line.
			Log.v(m_CURTLOG_LEVEL.getName(), logLine);
			if (m_writeLogsToFile)
				writeToFile(logLine, level);
		}
	}

	/**
	 * Skips the level filter. A logger at WRITE_FILE writes the raw line; any other level adds a
	 * timestamp and level prefix.
	 */
	public void writeFile(String logLine) {
		writeToFile(logLine, m_CURTLOG_LEVEL);
	}

	static PrintWriter writer = null;

	private void writeToFile(String logLine, logLevel l) {
		if(!m_writeLogsToFile)
			return;
		
		try {
			// The lock is static, so separate Logger instances never interleave writes, even to
			// the same file.
			synchronized (lockObj) {
				writer = new PrintWriter(new BufferedWriter(new FileWriter(
						filez, true), 8192));

				// Lines other than WRITE_FILE look like "<Date.toString()> [LOG_LEVEL_INFO]
				// message".
				if (l != logLevel.WRITE_FILE)
					writer.println(new Date().toString() + " [" + l.getName()
							+ "] " + logLine);
				else
					writer.println(logLine);
				writer.flush();
				writer.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
