/*
 * Runs a foreground service that samples the accelerometer, calibrates on the first samples, then
 * watches each later sample for movement above a user threshold and sounds a ringtone alarm when
 * it finds some. Samples arrive through onSensorChanged, which under lockObj steps through a
 * warm-up, an epsilon-calibration phase driven by count, and then a monitoring phase that stores
 * samples in m_vector3DQueue and passes them to writeLog. writeLog either alarms at once or, with
 * the signal filter on, opens a window of later samples and alarms only when m_eventQueue reports
 * a true alarm. Bound clients reach the service through LocalBinder, register with AddListener and
 * receive ServiceArgs events for calibration and alarm log lines. onCreate must run Initialize
 * before the sensor is registered, because the callbacks use the objects it creates.
 */
package com.valvizo.sismografo;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import eu.valvizo.utility.Logger;

public class LocalService extends Service implements SensorEventListener {

    /**
     * Static, so it is shared by every instance of the service and outlives a recreated one; it is
     * created on the first setWakeup call.
     */
    private static PowerManager.WakeLock wakeLock;
    Handler handler;
    PowerManager pm;
    EventQueue m_eventQueue;
    private SharedPreferences prefs;
    private Vector3DQueue m_vector3DQueue;
    private Vector3D maxEpsilon;
    float max_value;


    private Ringtone ringtone;
    /**
     * Handed to clients from onBind; see LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();
    private SensorManager sm = null;
    /**
     * Used as the id for notify and cancel of the status notification; startForeground uses the
     * separate id 101.
     */
    private int NOTIFICATION = R.string.app_name;

    Logger fileLog;
    private int count = 0;
    private Object lockObj = null;
    private ArrayList<IServiceEventable> m_listeners = new ArrayList<IServiceEventable>();

    int ignoringSamples = 10;

    boolean goingToAlarm = false;
    byte goingToAlarmCnt = 0;

    Vector3D alarmPoint = null;

    SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH:mm:ss");
    private final ReentrantLock lock = new ReentrantLock();

    BroadcastReceiver mReceiver;


    /**
     * Static switch read on every sensor event and before playing an alarm. While it is false,
     * samples are dropped entirely, so calibration and monitoring pause rather than reset.
     */
    public static boolean alarmEnabledServ = true;


    /**
     * Outside background mode, sampling starts here only if PreferredSettings.guideDisabled. In
     * background mode onCreate has already registered the sensor, so the current calibration
     * modulus is sent to listeners at once as a calibrated event.
     */
    public IBinder onBind(Intent intent) {
        if (!PreferredSettings.serviceRunningInBackground) {
            if (PreferredSettings.guideDisabled)
                StartAccelerometer();
        } else {
            ServiceArgs _args = new ServiceArgs(ServiceArgs.Type.calibrated);
            _args.message = Float.toString(Vector3D.m_e.Module());
            NotifyEvent(_args);
        }
        return mBinder;

    }

    /**
     * Duplicate registrations are ignored.
     */
    public void AddListener(IServiceEventable eventListener) {
        if (!m_listeners.contains(eventListener))
            m_listeners.add(eventListener);
    }

    /**
     * Listeners run on the calling thread; from onSensorChanged that is the thread sensor events
     * are delivered on, while lockObj is held.
     */
    private void NotifyEvent(Object args) {
        for (IServiceEventable listener : m_listeners) {
            listener.OnEvent(args);
        }
    }

    private void Initialize() {

        if (PreferredSettings.serviceRunningInBackground)
            fileLog = new Logger(MyApplication.FILE_LOG_PATH, true);
        else
            fileLog = new Logger(MyApplication.FILE_LOG_PATH, false);

        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        pm = (PowerManager) getSystemService(POWER_SERVICE);
        lockObj = new Object();


        ringtone = null;
        m_vector3DQueue = new Vector3DQueue(PreferredSettings.screenResolution);
        m_eventQueue = new EventQueue(25);

    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed, and running in the
     * foreground with an ongoing notification keeps it going while the app is not visible.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = showNotificationBar(true);
        startForeground(101, notification);
        return START_STICKY;
    }

    public void onCreate() {
        handler = new Handler();
        // Settings must be loaded before Initialize and the background check below, since both
        // read them.
        PreferredSettings.Load();
        Initialize();

        if (PreferredSettings.serviceRunningInBackground) {
            StartAccelerometer();
        }

    }

    /**
     * Uses the ringtone the user chose if one is saved. Otherwise it falls back through the
     * default ringtone, notification and alarm sounds, taking the first that exists. getRingtone
     * can still return null, which the callers check.
     */
    private Ringtone InitializeAlarm() {
        Uri ringtoneUri;
        if (PreferredSettings.ringtoneUrl.length() != 0) {
            ringtoneUri = Uri.parse(PreferredSettings.ringtoneUrl);
        } else {
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (ringtoneUri == null)
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
    }

    private int getNotificationIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.drawable.ic_launcherbn;
        else
            return R.drawable.ic_launcher;
    }

    /**
     * refresh selects the running text and false selects the paused text. The notification is
     * posted through notify under NOTIFICATION and also returned for startForeground.
     */
    @TargetApi(26)
    public Notification showNotificationBar(boolean refresh) {
        Notification notification;
        CharSequence text;
        if (refresh)
            text = getText(R.string.bar_description);
        else
            text = getText(R.string.bar_description_paused);

        Intent notificationIntent = new Intent(this, MainActivity.class);


        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification launches MainActivity as the launcher would, bringing an
        // existing task forward.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {

            // IMPORTANCE_MIN keeps the ongoing notification as unobtrusive as the system allows,
            // with lights off.
            NotificationChannel mChannel = new NotificationChannel("channelId", "channelId", NotificationManager.IMPORTANCE_MIN);
            mChannel.setDescription("");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.WHITE);
            notificationManager.createNotificationChannel(mChannel);

            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcherbn)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setChannelId("channelId")
                    .build();

        } catch (Throwable ex) {
            // Notification channels are unavailable before API 26
            notification = new Notification.Builder(this).setContentIntent(pendingIntent).setSmallIcon(getNotificationIcon()).setContentText(text).setContentTitle(getText(R.string.app_name)).build();
        }

        // Marks it as ongoing so the user cannot swipe it away.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION, notification);
        return notification;

    }


    /**
     * Without an accelerometer nothing is registered and no samples ever arrive. SENSOR_DELAY_GAME
     * requests a faster rate than the normal UI delay.
     */
    public void StartAccelerometer() {
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sm.registerListener(LocalService.this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Threshold added for each step of the progress value; see SetProgressThreshold.
     */
    public static float thresholdStep = 0.01f;

    /**
     * Maps a progress value to the alarm threshold as 0.01 * progress + 0.01. Example: progress 0
     * gives 0.01 and progress 9 gives 0.10. The result is saved and used by writeLog for every
     * later sample.
     */
    public void SetProgressThreshold(int alarmProgress) {
        PreferredSettings.alarmThreshold2 = thresholdStep * alarmProgress + 0.01f;
        PreferredSettings.Save();
        Log.d("alarmThreshold2", Float.toString(PreferredSettings.alarmThreshold2));
    }

    /**
     * count drives a state machine. Samples at count 0 to 49 are discarded as warm-up, and the
     * calibrating event goes out on the second sample. Counts 50 to 84 feed 35 samples into
     * Vector3D.SetEpsilon. At count 85 the epsilon is checked: on success count becomes 86 and
     * later samples are monitored, and on failure it returns to 0 and calibration starts over.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (!alarmEnabledServ) {
            return;
        }
        synchronized (lockObj) {
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                Vector3D currentSample = new Vector3D(event.values[0], event.values[1], event.values[2]);
                if (count < 50) {
                    if (count == 1)
                        NotifyEvent(new ServiceArgs(ServiceArgs.Type.calibrating));
                    count++;
                } else if (count < 85) {
                    Vector3D.SetEpsilon(currentSample);
                    count++;
                    Log.d("count", String.valueOf(count));
                } else if (count == 85) {
                    count++;
                    Log.d("count=85", String.valueOf(count));
                    if (Vector3D.isEpsilonOk()) {
                        ServiceArgs _args = new ServiceArgs(ServiceArgs.Type.calibrated);
                        // The modulus is reported rounded to three decimals and saved unrounded as
                        // the calibration value.
                        _args.message = GetString(Vector3D.m_e.Module());
                        NotifyEvent(_args);
                        PreferredSettings.calibrationValue = Vector3D.m_e.Module();
                        PreferredSettings.Save();
                    } else {
                        count = 0;
                        Vector3D.ClearEpsilon();
                        // Pauses the thread that delivers sensor events for 100 ms before
                        // calibration restarts, with lockObj still held.
                        SystemClock.sleep(100);
                    }
                } else
                {
                    // Each monitored sample is stored for clients to read through getLast, GetAll
                    // and GetNotRead, then checked for an alarm.
                    m_vector3DQueue.Add(currentSample);
                    Log.d("count", String.valueOf(count));
                    writeLog(currentSample);
                }
            }
        }
    }

    /**
     * Only stops a ringtone that is currently playing. If none was created yet, one is created
     * here so later plays reuse it.
     */
    public void StopAlarm() {
        if (ringtone == null)
            ringtone = InitializeAlarm();

        if (ringtone != null && ringtone.isPlaying()) {
            try {
                ringtone.stop();
            } catch (Exception ex) {
                Log.d("ERR", "Erorre mediaplayer");
            }
        }
    }


    /**
     * The ringtone is created under a double check with lock, so two threads do not both create
     * one. Playback starts only if it is not already playing, and every call schedules its own
     * stop after 5000 ms (5 s).
     */
    private void PlayAlarm() {
        if (!alarmEnabledServ) {
            return;
        }
        if (ringtone == null) {
            try {
                lock.lock();
                if (ringtone == null)
                    ringtone = InitializeAlarm();
            } catch (Exception ex) {
            } finally {
                lock.unlock();
            }
        }
        if (ringtone != null) {
            try {
                if (!ringtone.isPlaying()) {
                    try {
                        ringtone.play();
                    } catch (Exception ex) {
                        Log.d("ERR", "Erorre mediaplayer");
                    }
                }
            } catch (Exception e) {
                Log.d("ERR", "Erorre mediaplayer");
            }
            // A new Timer per call means repeated alarms schedule several stops; each timer
            // cancels itself after running, which ends its thread. The task reads the field when
            // it fires, so it stops whichever ringtone is current at that moment.
            final Timer timer = new Timer();
            TimerTask tt = new TimerTask() {

                @Override
                public void run() {
                    try {
                        if (ringtone != null)
                            ringtone.stop();
                        timer.cancel();
                    } catch (Throwable ex) {
                    }
                }
            };

            timer.schedule(tt, 5000);

        }
    }

    /**
     * Rounds to three decimals: 0.12345 * 1000 = 123.45, which rounds to 123, and dividing by
     * 1000f gives "0.123".
     */
    private String GetString(float value) {
        return "" + ((Math.round(value * 1000) / 1000f));
    }

    /**
     * Produces a line of the form "[HH:mm:ss] \t0.123\n".
     */
    private String GetLine(float value) {
        return "[" + GetDate() + "] \t" + GetString(value) + "\n";
    }

    /**
     * Ends alarm mode and clears the event window, so the next exceeding sample opens a fresh one.
     */
    private void resetAlarm() {
        Log.d("ok", "Reset allarme");
        goingToAlarmCnt = 0;
        goingToAlarm = false;
        m_eventQueue.Reset();
    }

    /**
     * Plays the alarm, sends the line to listeners as a writeLog event, then resets so the same
     * window cannot trigger again.
     */
    private void suonaAllarme(String line) {
        Log.d("ALARM", "RAISED");
        PlayAlarm();

        ServiceArgs writeLogArgs = new ServiceArgs(ServiceArgs.Type.writeLog);
        writeLogArgs.message = line;
        NotifyEvent(writeLogArgs);
        resetAlarm();
    }

    /**
     * Decides for each monitored sample whether to alarm. Without the signal filter, any value
     * above alarmThreshold2 alarms at once. With the filter, the first exceeding sample opens
     * alarm mode and records alarmPoint; later exceeding samples are added to m_eventQueue, and
     * the alarm sounds only when the queue reports isTrueAlarm.
     */
    private void writeLog(Vector3D ePosition) {
        float value = ePosition.Value();
        if (value > 0)
            Log.d("ok", "value="+String.valueOf(value));

        // Counts samples since alarm mode opened; the opening sample itself is not counted.
        if (goingToAlarm)
            goingToAlarmCnt++;

        // The window closes without an alarm on the 26th sample after alarm mode opened, before
        // that sample is checked, so only the 25 samples in between can confirm it. The byte
        // counter never goes past 26.
        if (goingToAlarmCnt == 26) {
            Log.d("ok", "goingToAlarmCnt==26,SetEpsilon=" + String.valueOf(alarmPoint.Module()));
            resetAlarm();
            return;
        }

        // Without braces, the else below belongs to the signalFilterEnabled test, so both branches
        // run only when value exceeds the threshold.
        if (value > PreferredSettings.alarmThreshold2)
            if (PreferredSettings.signalFilterEnabled) {
                //entro in modalità allarme
                if (!goingToAlarm) {
                    Log.d("ok", "Inizio modalita allarme, alarmPoint=" + ePosition);
                    alarmPoint = ePosition;
                    goingToAlarm = true;
                    // Stamps the window's start time on the event queue before recording the first
                    // event.
                    m_eventQueue.now = SystemClock.elapsedRealtime();
                    m_eventQueue.Add(SystemClock.elapsedRealtime());
                    return;
                }
                //ci sono già in modalità allarme
                else {
                    m_eventQueue.Add(SystemClock.elapsedRealtime());
                    if (m_eventQueue.isTrueAlarm) {
                        // The logged value comes from the sample that opened the window, not the
                        // current sample.
                        suonaAllarme(GetLine(alarmPoint.Value()));
                    }
                }
            }
            else
            {
               suonaAllarme(GetLine(value));

            }

    }


    private String GetDate() {
        return timeStampFormat.format(new Date());
    }

    /**
     * Returns the running instance to clients bound in the same process, which then call its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        LocalService getService() {
            return LocalService.this;
        }
    }

    public boolean IsSDAvailable() {
        return fileLog.getSDavailable();
    }

    /**
     * Stops the current sound before replacing it, and saves the URI so InitializeAlarm picks it
     * on any later creation.
     */
    public void SetRingtone(Uri uri) {
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
        PreferredSettings.ringtoneUrl = uri.toString();
        PreferredSettings.Save();
    }

    /**
     * The saved flag is read by onCreate, onBind and Initialize. The partial wake lock keeps the
     * CPU, and with it the sensor callbacks, running while the screen is off.
     */
    public void RunInBackground(boolean run) {
        PreferredSettings.serviceRunningInBackground = run;
        PreferredSettings.Save();
        setWakeup(run);
    }

    public void setWakeup(boolean on) {
        // Reuse the same lock so a later release frees the one that was acquired
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getBaseContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aqs_wake_lock");
        }
        // The isHeld checks matter because wake locks are reference counted by default, so a
        // second acquire would need a second release. Exceptions from acquire or release are
        // ignored.
        try {
            if (on) {
                if (!wakeLock.isHeld())
                    wakeLock.acquire();
            } else if (wakeLock.isHeld())
                wakeLock.release();
        } catch (Exception ex) {}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void calibrate() {
        synchronized (lockObj) {
            NotifyEvent(new ServiceArgs(ServiceArgs.Type.calibrating));
            // Epsilon is cleared. With count at 0, the next samples redo calibration
            // from the warm-up.
            Vector3D.ClearEpsilon();
            count = 0;
            // Clearing the sample queue drops readings taken under the old calibration. All of
            // this runs under lockObj, so it cannot interleave with onSensorChanged.
            m_vector3DQueue.Reset();
        }
    }

    /**
     * count above 85 means calibration succeeded; otherwise nothing is sent.
     */
    public void GetStatus() {
        if (count > 85) {
            ServiceArgs _args = new ServiceArgs(ServiceArgs.Type.calibrated);
            _args.message = Float.toString(Vector3D.m_e.Module());
            NotifyEvent(_args);
        }
    }

    public Vector3D getLast() {
        return m_vector3DQueue.GetLastAdded();
    }

    public Queue<Vector3D> GetAll() {
        return m_vector3DQueue.GetAll();
    }

    public Queue<Vector3D> GetNotRead() {
        return m_vector3DQueue.GetNotRead();
    }

    /**
     * Cancels only the NOTIFICATION id; the foreground notification posted under 101 is removed by
     * stopForeground.
     */
    public void destroyNotifyBar() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION);
    }

    /**
     * Unregisters first so no sample arrives during teardown, then releases the wake lock and
     * removes the foreground notification.
     */
    public void onDestroy() {

        sm.unregisterListener(this);
        setWakeup(false);
        stopForeground(true);
        stopSelf();
    }
}
