/*
 * Writes log lines to a file on external storage and also to Android's log. The constructors store
 * the level and path and, when file output is on, SetPaths resolves the file and may recreate it;
 * if external storage is not mounted, file output is switched off. log filters by level and
 * writeFile does not, and both go through writeToFile. writeToFile drops any write within five
 * seconds of the last one and reopens the file in append mode for each line under a static lock.
 */
package eu.valvizo.utility;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Logger
{
    /**
     * A message passes when its value is at or below the current level's value. With WRITE_FILE
     * (-1) as the current level, only WRITE_FILE messages pass through log.
     */
    enum logLevel{
        LOG_LEVEL_VERBOSE("LOG_LEVEL_VERBOSE", 4),
        LOG_LEVEL_DEBUG ("LOG_LEVEL_DEBUG", 3),
        LOG_LEVEL_INFO("LOG_LEVEL_INFO", 2),
        LOG_LEVEL_ERROR("LOG_LEVEL_ERROR", 1),
        LOG_LEVEL_OFF("LOG_LEVEL_OFF", 0),
        //DONT CHANGE THE numbert value of next log
        WRITE_FILE("WRITE_FILE", -1);

        private int value;
        private String name;

        logLevel(String name, int value) {
            this.value = value;
            this.name=name;
        }

        public int getValue() {
            return value;
        }
        public String getName() {
            return name;
        }
    }
    private logLevel m_CURRENT_LOG_LEVEL;
    private boolean m_writeLogsToFile;

    private String m_path;
    private File filez;
    private boolean sdAvailable = false;
    private static Object lockObj=new Object();

    static PrintWriter writer=null;
    private long lastWriteMs;

    public boolean getSDavailable() {
        return sdAvailable;
    }

    private void SetPaths(boolean clear) {
        // Starting the clock at setup means any write within five seconds of construction is
        // dropped.
        lastWriteMs=(new Date()).getTime();
        sdAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if(sdAvailable==false){
            m_writeLogsToFile=false;
            return;
        }
        // Example: "logs/app.txt" gives dir "/logs/" and file "app.txt", while "app.txt" gives dir
        // "" and file "app.txt".
        int index=m_path.lastIndexOf('/');
        String dir,file;
        if(index!=-1){
            dir=m_path.substring(0, index+1);//always add last '/'
            file=m_path.substring(index+1);
            if(!dir.substring(0,1).equals("/"))
                dir="/" + dir;
        }
        else
        {
            dir="";
            file=m_path;
        }

        File sdCardDir = Environment.getExternalStorageDirectory();

        File dir_=new File(sdCardDir.getAbsolutePath() + dir);
        dir_.mkdirs();
        filez = new File(dir_,file);
        //the existing file is recreated only when the flag is not set
        if(clear) return;
        // Delete then create leaves an empty file; any exception is swallowed and the file stays
        // as it was.
        try
        {
            filez.delete();
            filez.createNewFile();
        }
        catch (Exception e)
        {
        }

    }

    public void log(String text, logLevel loglevel) {
        // When file output is off, nothing reaches Android's log either.
        if(!m_writeLogsToFile)
            return;

        // Example: with the current level DEBUG (3), INFO (2) is kept and VERBOSE (4) is dropped.
        if(loglevel.getValue()>m_CURRENT_LOG_LEVEL.getValue()) return;
        // The tag is the current level's name, not the message's level.
        Log.v(m_CURRENT_LOG_LEVEL.getName(), text);
        if (m_writeLogsToFile)
            writeToFile(text,loglevel);
    }
    public void writeFile(String text)
    {
        writeToFile(text, m_CURRENT_LOG_LEVEL);
    }
    private void writeToFile(String text,logLevel loglevel)
    {

        long now=(new Date()).getTime();
        long ticks=now-lastWriteMs;//milliseconds
        // toSeconds truncates, so at least 5000 ms must pass; at 4999 ms the line is dropped and
        // lastWriteMs keeps its old value.
        if(TimeUnit.MILLISECONDS.toSeconds(ticks) < 5)
            return;
        lastWriteMs=now;
        if (!m_writeLogsToFile)
            return;
        try
        {
            synchronized (lockObj) {
                // A new writer is opened in append mode for each line and is flushed and closed
                // before the lock is released.
                writer =new PrintWriter(new BufferedWriter(new FileWriter(filez, true),8192));
                // WRITE_FILE lines are written as given; every other level is prefixed with the
                // date and the level name.
                if(loglevel !=logLevel .WRITE_FILE)
                    writer.println(new Date().toString() + " [" + loglevel.getName() + "] " + text);
                else
                    writer.println( text );
                writer.flush();
                writer.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public Logger(String path,logLevel logl, boolean writeLogToFile,boolean clear) {
        m_CURRENT_LOG_LEVEL =logl;
        m_path=path;
        m_writeLogsToFile=writeLogToFile;
        if(m_writeLogsToFile)
            SetPaths(clear);
    }
    /**
     * Uses the WRITE_FILE level and always requests file output, so log passes only WRITE_FILE
     * messages.
     */
    public Logger(String path,boolean clear) {
        m_CURRENT_LOG_LEVEL =logLevel.WRITE_FILE;
        m_path=path;
        m_writeLogsToFile=true;
            SetPaths(clear);
    }
}
