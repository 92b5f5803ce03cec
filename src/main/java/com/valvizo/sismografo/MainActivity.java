/*
 * Runs the main seismograph screen. It holds startup until fine location is allowed, then starts
 * and binds LocalService and connects the drawer, buttons, log checkbox and sensitivity bar to
 * that service. It also shows ads, a first-run guide, a rating prompt and an update check. The
 * service reports back through ServiceEvent, whose events are moved to the UI thread to update the
 * status line, the log and the seek bar. While canStart is false, because permission is pending or
 * there is no accelerometer, onStart, onRestart, onResume and the options menu do nothing, and
 * unbinding moves from onStop to onDestroy.
 */
package com.valvizo.sismografo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.valvizo.ads.Default;

import eu.valvizo.utility.MessageBox;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Both constants are read from MyApplication.context when the class is initialized, so that
     * static must already hold the application context by the time MainActivity is first used.
     */
    private static final String APP_TITLE = MyApplication.context.getResources().getString(R.string.app_name);
    private static final String APP_PNAME = MyApplication.context.getPackageName();
    /**
     * The value only pairs the request with onRequestPermissionsResult. The permission requested
     * is ACCESS_FINE_LOCATION.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;
    /**
     * Request code for the settings screen; it shares the value 1 with the permission request, but
     * the two never meet, since permission results go to onRequestPermissionsResult, while in
     * onActivityResult code 1 falls through to the preference reload.
     */
    private static final int RESULT_SETTINGS = 1;
    /**
     * Set in onCreate2 and used by shutdown to stop the service; onStart2 builds its own intent
     * for the same service.
     */
    Intent serviceIntent;
    /**
     * False while the location permission is pending or when no accelerometer exists; onStart,
     * onRestart, onResume and onCreateOptionsMenu return early while it is false, and onStop and
     * onDestroy use it to decide where to unbind.
     */
    boolean canStart = true;
    AnimatedView graphView = null;
    TextView logText = null;
    ScrollView logScrollBar = null;
    CheckBox chk_logEnabled = null;
    SeekBar seekBar = null;
    TextView sensitivityValue = null;
    Handler handler = null;
    ImageView imageButton1 = null;
    ImageView imageSound = null;
    AdView adView;
    float maxEpsilon;
    private DrawerLayout drawerLayout;
    NavigationView navigationView;
    Toolbar toolbar;
    ActionBarDrawerToggle actionBarDrawerToggle;
    private RewardedAd rewardedAd;
    /**
     * Makes ShowRate build its dialog at most once per activity instance, even when the vote is
     * still missing after "remind me later".
     */
    boolean voteDialogalreadyShowed = false;
    /**
     * Set true by a gettingHistory event and by onRestart; being static, it outlives the activity
     * instance.
     */
    static boolean getHistory = false;
    int count = 0;
    /**
     * Static, so both are shared with any other instance and survive a recreated activity;
     * mService is assigned and mBound set only in onServiceConnected, and mBound is cleared by
     * disconnectService and onServiceDisconnected.
     */
    public static LocalService mService;
    public static boolean mBound = false;
    TextView statusText;
    MyApplication context;
    boolean blocking_mode = false;
    /**
     * Holds the message text of the last calibrated event.
     */
    String calibratedValue = "";
    /**
     * Loaded in showAds and shown one second after the exit dialog opens, if it exists by then.
     */
    InterstitialAd interstitial;
    AdRequest adRequest;

    /**
     * Returns at once for pro users, so no ad object is created and the null checks in
     * ShowConfirmExitDialog then skip both the rewarded ad and the interstitial. Otherwise it
     * loads the banner, an interstitial and a rewarded ad; only the banner reacts to its load
     * result here.
     */
    void showAds() {

        Log.d("evs", "showAds");
        if (MyApplication.isPro())
            return;
        adView = findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();

        AdListener a = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The banner is made visible only from this callback, so a banner that fails to
                // load is never switched to visible here.
                adView.setVisibility(View.VISIBLE);
                Log.d("sismografo", "onAdLoaded-SetVisible");
            }
        };
        adView.setAdListener(a);
        adView.loadAd(adRequest);
        Log.d("evs", "loadAd");


        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitial.loadAd(new AdRequest.Builder().build());

        // Rewarded ads

        MobileAds.initialize(this,
                "YOUR_ADMOB_APP_ID");

        // The rewarded ad is loaded here but shown only from ShowConfirmExitDialog, which checks
        // isLoaded first; both load callbacks are empty, so a failed load simply leaves it
        // unloaded.
        rewardedAd = new RewardedAd(this,
                "YOUR_REWARDED_AD_UNIT_ID");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * These listener methods, from the older rewarded video interface this class implements, have
     * empty bodies, so the activity keeps no reward or playback state.
     */
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {

    }


    public static MainActivity mContext;

    /**
     * The same connection object is passed to bindService from onCreate2 and onStart2 and to
     * unbindService in disconnectService, so every bind and unbind goes through this one object.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;
            // The listener is registered before GetStatus and RunInBackground are called, so any
            // event these raise already reaches ServiceEvent.
            mService = binder.getService();
            mService.AddListener(ServiceEvent);
            mService.destroyNotifyBar();
            mBound = true;
            mService.GetStatus();

            // A missing SD card only produces a short toast; the connection setup continues.
            if (!mService.IsSDAvailable()) {
                Toast.makeText(getApplicationContext(), getText(R.string.SD_not_found), Toast.LENGTH_SHORT).show();
            }
            Log.d("debug:", "Connected");

            mService.RunInBackground(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This callback runs when the connection to the service is lost, not on unbind;
            // mService keeps its last value, and only mBound tells callers the link is gone.
            mBound = false;
            Log.d("debug:", "DisConnected");
        }
    };

    /**
     * Each event is posted with runOnUiThread, so the view updates below run on the main thread
     * whatever thread the service raises them on. The object must be a ServiceArgs; a failed cast
     * or any error from the views is caught and logged, and that event is dropped.
     */
    IServiceEventable ServiceEvent = new IServiceEventable() {
        @Override
        public void OnEvent(final Object obj) {

            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        final ServiceArgs serviceArgs = (ServiceArgs) obj;
                        switch (serviceArgs.type) {

                            case gettingHistory:
                                getHistory = true;
                                break;
                            case calibrating:
                                // Calibrating clears the log, so lines written after calibration
                                // starts begin on an empty view.
                                statusText.setText(getText(R.string.status) + ": " + getText(R.string.calibrating));
                                logText.setText("");
                                break;
                            case calibrated:
                                statusText.setText(getText(R.string.status) + ": " + getText(R.string.calibrated) + " [" + serviceArgs.message + "]");
                                calibratedValue = serviceArgs.message;
                                // The sensitivity bar was disabled in onCreate2 and is enabled
                                // only here, once the service reports a finished calibration.
                                seekBar.setEnabled(true);
                                break;

                            case writeLog:

                                // The log is not trimmed line by line: once the view holds 101 or
                                // more lines it is emptied before the append, so the new message
                                // becomes its first line.
                                if (logText.getLineCount() > 100)
                                    logText.setText("");

                                logText.append(serviceArgs.message);
                                logScrollBar.fullScroll(View.FOCUS_DOWN);
                                break;
                            // Alarm messages skip the line-count check, so they are appended even
                            // to a long log.
                            case alarmRaised:

                                logText.append(serviceArgs.message);
                                logScrollBar.fullScroll(View.FOCUS_DOWN);

                                break;

                        }
                    } catch (Exception e) {
                        Log.d("catch", e.getMessage());
                    }
                }
            });
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PERMISSION_REQUEST_LOCATION is handled; any other code falls out of the switch with
        // nothing done.
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("s", "coarse location permission granted");
                    // onStart already ran with canStart false. onCreate2 and then onStart2 run
                    // here, so that work is not lost.
                    canStart = true;
                    onCreate2();
                    onStart2();
                } else {

                    // A refusal, or the empty result the system gives when the request is
                    // interrupted, closes the activity, so the screen is never built without the
                    // permission.
                    finish();
                }
                return;
        }
    }

    /**
     * Below Android 6.0 (API 23) permissions are granted at install, so onCreate2 runs at once. On
     * newer versions without fine location an explanation dialog is shown and canStart is cleared;
     * the request itself starts when the dialog is dismissed, by OK or otherwise, and
     * onRequestPermissionsResult continues startup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only if the application object is a MyApplication.
        context = (MyApplication) getApplication();
        // mContext is static and points at the newest instance; the rating dialog, the log
        // checkbox warning and the store link build their dialogs and intents on it.
        mContext = this;

        Log.d("EVS", ">= Build.VERSION_CODES.M");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("EVS", "PackageManager.PERMISSION_GRANTED?");
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("EVS", "PackageManager.PERMISSION_NO GRANTED, msotro alertdialog");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.location_access_title));
                builder.setMessage(getText(R.string.location_access_descr));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(23)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                    }
                });
                builder.show();
                canStart = false;
            } else {
                onCreate2();
            }
        } else {
            onCreate2();
        }
    }

    /**
     * Builds the screen and starts the service; it runs from onCreate when location is already
     * allowed, or from onRequestPermissionsResult after the user grants it. The layout is set
     * here, so the activity has no content view while the permission is pending.
     */
    protected void onCreate2() {
        Log.d("EVS", "onCreate2");

        setContentView(R.layout.activity_main2);


        navigationView = findViewById(R.id.menulaterale);
        drawerLayout = findViewById(R.id.drawer_Layout);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer is closed first, so every menu choice starts from a closed drawer.
                drawerLayout.closeDrawers();
                int id = item.getItemId();
                switch (id) {
                    case R.id.menu_calibra:
                        mService.calibrate();
                        break;
                    case R.id.menu_info:
                        ShowInfo();
                        break;
                    case R.id.menu_settings:
                        Intent i = new Intent(context, Settings.class);
                        startActivityForResult(i, RESULT_SETTINGS);
                        break;
                    case R.id.menu_sound:
                        // Alarms are switched off while the ringtone picker is open;
                        // onActivityResult switches them on again for any returned result.
                        EnableAlarmService(false, false);
                        Uri currentRingtone = null;
                        if (PreferredSettings.ringtoneUrl.length() > 0) {
                            currentRingtone = Uri.parse(PreferredSettings.ringtoneUrl);
                        }
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
                        // Request code 5 sends the picked URI to the service in onActivityResult;
                        // an empty stored URL passes no existing ringtone to the picker.
                        startActivityForResult(intent, 5);
                        break;
                    case R.id.terremoti_around:
                        EnableAlarmService(false, false);
                        Intent i1 = new Intent(context, TabActivit.class);
                        // Request code 4 is skipped by onActivityResult apart from switching
                        // alarms back on; the options menu uses the same code for
                        // EarthQuakeActivity.
                        startActivityForResult(i1, 4);
                        break;
                    case R.id.menu_privacy:
                        String url = "http://www.quakeapp.example/policy.htm";
                        Intent j = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                        // Started without a request code, so onActivityResult does not run for it
                        // and the alarm state is left unchanged.
                        startActivity(j);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Somethings Wrong", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the item as handled for every id, including unknown ones
                // that only raise the toast.
                return true;
            }
        });
        drawerLayout = findViewById(R.id.drawer_Layout);
        // The last two string ids serve as the descriptions for the drawer's open and closed
        // states; both overrides only call the base class.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.warning, R.string.accept) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // syncState makes the toolbar indicator match whether the drawer is open; the home button
        // enabled below is handled by toggle through onOptionsItemSelected.
        actionBarDrawerToggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Preferences are loaded before the two fields change, so Save writes the stored values
        // back with only the screen width and the background flag updated.
        PreferredSettings.Load();
        // widthPixels is the current width in pixels, so the stored value differs between portrait
        // and landscape.
        PreferredSettings.screenResolution = metrics.widthPixels;
        PreferredSettings.serviceRunningInBackground = false;
        PreferredSettings.Save();


        serviceIntent = new Intent(mContext, LocalService.class);

        // From API 26 a background-startable service is started with startForegroundService, and
        // the platform expects that service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }


        // The bind result arrives later through mConnection on the main thread, never during this
        // method, so the code below runs before onServiceConnected for this binding.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        handler = new Handler();

        //controlla se il sensore c'è e tutti i prerequisiti
        if (!CheckConditions()) {
            Toast.makeText(this, getText(R.string.warning_desc), Toast.LENGTH_SHORT).show();
            MessageBox messageBox = new MessageBox(this, (String) getText(R.string.warning), (String) getText(R.string.warning_desc));
            messageBox.ShowDestroy();
            canStart = false;
            return;
        }

        graphView = findViewById(R.id.anim_view);
        statusText = findViewById(R.id.textView);

        logScrollBar = findViewById(R.id.scrollMoon);
        logText = findViewById(R.id.log);
        sensitivityValue = findViewById(R.id.sensitivityValue);
        chk_logEnabled = findViewById(R.id.chk_logEnabled);

        imageButton1 = findViewById(R.id.imageButton1);
        imageButton1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EnableAlarmService(true, true);
            }
        });

        imageSound = findViewById(R.id.imageSound);
        imageSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.StopAlarm();
                // The rating prompt is scheduled only while no vote is stored (-1), five seconds
                // after the alarm is stopped; ShowRate checks again when it runs, and any error
                // inside it is swallowed.
                if (PreferredSettings.vote != -1)
                    return;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ShowRate();


                        } catch (Throwable e) {

                        }
                    }
                }, 5000);
            }
        });

        chk_logEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                // The warning appears only when the box is checked while alarms are switched off.
                if (checked)
                    if (!mService.alarmEnabledServ)
                        new AlertDialog.Builder(mContext).setTitle(getText(R.string.warning)).
                                setMessage(getText(R.string.warning_alarm)).
                                setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).create().show();
            }
        });

        statusText.setTextColor(Color.rgb(255, 134, 134));
        logText.setTextColor(Color.rgb(134, 134, 255));
        statusText.setTextSize(13);
        statusText.setText(getText(R.string.status) + ": " + getText(R.string.initializing) + "...");

        seekBar = findViewById(R.id.SeekBarID);

        // Turns the stored threshold into seek bar steps of 0.01, so 0.25 becomes 25. The quotient
        // is rounded, so one just below a whole number does not land one step lower.
        seekBar.setProgress(Math.round(PreferredSettings.alarmThreshold2 / LocalService.thresholdStep));
        // Stays disabled until the calibrated event enables it.
        seekBar.setEnabled(false);
        sensitivityValue.setText(String.valueOf(PreferredSettings.alarmThreshold2));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // The service receives the raw step count and does its own conversion.
                mService.SetProgressThreshold(bar.getProgress());
                // With a step of 0.01, progress 25 gives (25 × 1 + 1) / 100, about 0.26, so the
                // shown value is one hundredth above progress times step; onProgressChanged uses
                // the same formula while dragging.
                sensitivityValue.setText(Float.toString((bar.getProgress() * (LocalService.thresholdStep * 100) + 1) / 100));

            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivityValue.setText(Float.toString((progress * LocalService.thresholdStep * 100 + 1) / 100));
            }
        });


        count = 0;

        showAds();

        // Runs 50 ms later on the main thread: it hides the banner when the Default view reports
        // hideADS, then starts the version check, whose reply may open ShowVersion.
        handler.postDelayed(new Runnable() {
            public void run() {

                Default d = findViewById(R.id.mengineeringads);
                if (d != null) {
                    if (d.hideADS) {
                        adView = findViewById(R.id.adView);
                        adView.setVisibility(View.GONE);
                    }
                }
                CheckVersion();
            }
        }, 50);


        // The guide runs only if it is not disabled and has not finished during this process.
        // Otherwise tempStarted is set and alarms are switched on as the guide's last step does,
        // without StartAccelerometer being called here.
        if (PreferredSettings.guideDisabled == false && PreferredSettings.tempStarted == false) {
            // The guide starts at step 0; StepGuide chains its dialogs and switches alarms on
            // after the last one.
            StepGuide(0);
        } else {
            PreferredSettings.tempStarted = true;
            // Alarms are forced on here rather than toggled.
            EnableAlarmService(true, false);
        }


    }

    //controlla se il sensore c'è e tutti i prerequisiti
    boolean CheckConditions() {
        // getDefaultSensor returns null when the device has no accelerometer; no other sensor or
        // prerequisite is checked.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) != null)
            return true;
        else
            return false;
    }

    /**
     * The back key does nothing here; the screen is left through the exit dialog, whose shutdown
     * calls the base onBackPressed directly to run the default back behaviour.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * With switch_on_off true the service flag is inverted and enable is ignored; otherwise the
     * flag is set to enable. The button shows pause while alarms are on and play while off, and
     * the new flag is returned, so toggling from on returns false and shows play. If a step
     * throws, for example when the views were never looked up, the flag is returned as it then
     * stands.
     */
    protected boolean EnableAlarmService(boolean enable, boolean switch_on_off) {
        try {
            if (switch_on_off)
                mService.alarmEnabledServ = !mService.alarmEnabledServ;
            else
                mService.alarmEnabledServ = enable;

            if (mService.alarmEnabledServ)
                imageButton1.setImageResource(R.drawable.pause);
            else
                imageButton1.setImageResource(R.drawable.play);

            return mService.alarmEnabledServ;
        } catch (Throwable e) {
            return mService.alarmEnabledServ;
        }
    }

    /**
     * When canStart is false this does nothing; after a granted permission
     * onRequestPermissionsResult runs onStart2 itself.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!canStart)
            return;
        Log.d("EVS", "onStart");
        onStart2();
    }

    /**
     * Starts and binds the service again on every start because onStop unbinds it. The news topic
     * is subscribed once and the saved flag keeps later launches from repeating it; the last known
     * location is stored at the end.
     */
    protected void onStart2() {
        Intent intent = new Intent(mContext, LocalService.class);

        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (!PreferredSettings.subscribed) {
            FirebaseMessaging.getInstance().subscribeToTopic("news");
            PreferredSettings.subscribed = true;
            PreferredSettings.Save();
        }
        getGPS2(this);


    }

    /**
     * Returning false keeps the options menu from being displayed, so the drawer is the visible
     * menu; the home button still reaches onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return false;

    }

    /**
     * The menu resource is inflated only after a normal start.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (!canStart)
            return false;

        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * isDrawerVisible is also true while the drawer is still sliding, so a tap during the slide
     * closes it.
     */
    private void toggle() {
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, the home button included, is ignored until the service is bound; true is
        // returned either way.
        if (mBound) {
            switch (item.getItemId()) {
                case R.id.menu_settings:
                    Intent i = new Intent(this, Settings.class);
                    startActivityForResult(i, RESULT_SETTINGS);
                    break;
                case R.id.terremoti_around:
                    EnableAlarmService(false, false);
                    // Same request code as the drawer entry, which opens TabActivit instead.
                    Intent i1 = new Intent(this, EarthQuakeActivity.class);
                    startActivityForResult(i1, 4);
                    break;
                case R.id.menu_sound:
                    EnableAlarmService(false, false);
                    Uri currentRingtone = null;
                    if (PreferredSettings.ringtoneUrl.length() > 0) {
                        currentRingtone = Uri.parse(PreferredSettings.ringtoneUrl);
                    }
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
                    startActivityForResult(intent, 5);
                    break;
                case R.id.menu_calibra:
                    mService.calibrate();
                    break;
                case R.id.menu_info:
                    ShowInfo();
                    break;
                case android.R.id.home:
                    toggle();
                    return true;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Alarms are switched on again for every result, undoing the switch-off done before the
     * picker, the earthquake list, the info screen and the store link. A confirmed ringtone pick
     * (code 5) goes to the service and codes 4 and 99 stop there; all other results, such as
     * settings (1), info (3) and a cancelled picker, reload preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        EnableAlarmService(true, false);
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The picker returns null for the silent choice, and then the service's ringtone is
            // left as it was.
            if (uri != null) {
                mService.SetRingtone(uri);
            }
        } else
        if (requestCode == 4 || requestCode == 99) {
            // Nothing to reload after these requests
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Load and set updated preferences
            PreferredSettings.Load();
            UpdateUIfromPreferences();
        }
    }


    private void UpdateUIfromPreferences() {


    }

    /**
     * Runs before onStart when the activity returns from being stopped; it sets the history flag
     * and forces alarms on, undoing the switch-off done in onPause.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!canStart)
            return;

        Log.d("ASD", "onRestart");
        getHistory = true;
        EnableAlarmService(true, false);
    }

    /**
     * Preferences are reloaded on every resume, so values saved by other screens are picked up.
     */
    @Override
    protected void onResume() {
        Log.d("ASD", "onResume");
        super.onResume();
        if (!canStart)
            return;

        PreferredSettings.Load();
        UpdateUIfromPreferences();
    }

    public void offScreen_click(View view) {
    }

    /**
     * The unbind matches the bind made in onStart2; onPause has already switched alarms off if the
     * screen was on.
     */
    @Override
    protected void onStop() {
        Log.d("ASD", "onStop");


        if (!canStart) {
            super.onStop();
            return;
        }

        disconnectService();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // onStop skips the unbind when canStart is false, as with no accelerometer, so it is done here.
        if (!canStart)
            disconnectService();
        super.onDestroy();
    }

    /**
     * Errors from destroyNotifyBar are swallowed, which also covers a service that never
     * connected. mBound is cleared even when unbindService throws, so a later call does not try
     * again.
     */
    private void disconnectService() {
        try {
            mService.destroyNotifyBar();
        } catch (Throwable e) {

        }
        if (mBound) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {

            }
            mBound = false;
        }
    }


    /**
     * Shows the guide dialogs for steps 0 to 2; each dialog's OK calls StepGuide with the number
     * it was given, one higher. From 0: dialog 1 returns 1, dialog 2 returns 2, dialog 3 returns
     * 3, and StepGuide(3) lands in default, which switches alarms on, starts the accelerometer and
     * sets tempStarted.
     */
    protected void StepGuide(int step) {


        String title = "";
        String desc = "";
        switch (step + 1) {
            case 1:
                title = getResources().getString(R.string.step0_title);
                desc = getResources().getString(R.string.step0_desc);

                break;
            case 2:
                title = getResources().getString(R.string.step1_title);
                desc = getResources().getString(R.string.step1_desc);

                break;
            case 3:
                title = getResources().getString(R.string.step2_title);
                desc = getResources().getString(R.string.step2_desc);
                break;
            default:
                EnableAlarmService(true, false);
                mService.StartAccelerometer();
                PreferredSettings.tempStarted = true;
                return;
        }

        ShowDialog(title, desc, step + 1);
    }

    /**
     * Alarms are switched off only while the screen is on, so a pause caused by the screen turning
     * off leaves them running.
     */
    @Override
    protected void onPause() {
        Log.d("ASD", "onPause");
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (isScreenOn) {
            EnableAlarmService(false, false);
        }

        super.onPause();
    }

    /**
     * Not cancelable, so the guide moves on only through OK.
     */
    private void ShowDialog(String title, String description, final int returnValue) {

        new AlertDialog.Builder(this).
                setTitle(title).
                setMessage(description).
                setCancelable(false).
                setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StepGuide(returnValue);
                    }
                }).show();

    }

    /**
     * Shown after a rating of four or five, while alarms are off; being not cancelable, it closes
     * only through OK, which opens this package's store page.
     */
    private void ShowStoreDialog(String title, String description, final int returnValue) {

        new AlertDialog.Builder(this).
                setTitle(title).
                setMessage(description).
                setCancelable(false).
                setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Request code 99 is skipped in onActivityResult, so no preference reload
                        // follows. Without the store app, the web address is opened instead.
                        try {
                            mContext.startActivityForResult(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" +
                                                    APP_PNAME)), 99);
                        } catch (ActivityNotFoundException e) {
                            mContext.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)), 99);
                        }
                    }
                }).show();
    }

    /**
     * Builds the rating dialog in code: a text, a five-star bar in whole steps, a rate button and
     * a later button. Zero stars does nothing; any other rating is saved, which stops future
     * prompts. Four or five stars also switch alarms off and offer the store page, and alarms come
     * back on when the store screen returns to onActivityResult. The later button only closes the
     * dialog, leaving the vote at -1.
     */
    private void ShowRate() {
        if (PreferredSettings.vote != -1)
            return;
        if (voteDialogalreadyShowed)
            return;
        voteDialogalreadyShowed = true;
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(MyApplication.context.getResources().getString(R.string.rate_it) + " " + APP_TITLE);
        dialog.setCancelable(false);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(MyApplication.context.getResources().getString(R.string.rate_it_desc));
        tv.setWidth(240);
        tv.setPadding(2, 2, 2, 2);
        ll.addView(tv);


        final RatingBar rating = new RatingBar(mContext);
        rating.setNumStars(5);
        rating.setStepSize(1);
        rating.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(rating);

        Button b = new Button(mContext);
        b.setText(MyApplication.context.getResources().getString(R.string.rate_it));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (rating.getRating() == 0)
                    return;

                PreferredSettings.vote = (int) rating.getRating();
                PreferredSettings.Save();

                if (rating.getRating() > 3) {

                    EnableAlarmService(false, false);

                    ShowStoreDialog(getString(R.string.thanks), getString(R.string.thanks2), 0);
                }
                dialog.dismiss();
            }
        });
        ll.addView(b);

        b = new Button(mContext);
        b.setText(MyApplication.context.getResources().getString(R.string.Remind_me_later));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b);
        dialog.setContentView(ll);
        dialog.show();
    }


    /**
     * Uses the passive provider's last known location, so no new fix is requested; when there is
     * none, the stored coordinates stay as they were. Preferences are loaded first so saving does
     * not overwrite other fields with older values.
     */
    public void getGPS2(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("EVS", "PackageManager.PERMISSION_GRANTED?");
            checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        LocationManager service = (LocationManager) c.getSystemService(LOCATION_SERVICE);

        Location lastKnownLocation = service.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (lastKnownLocation != null) {
            PreferredSettings.Load();
            // Coordinates are narrowed from double to float for storage.
            PreferredSettings.lat = (float) lastKnownLocation.getLatitude();
            PreferredSettings.lng = (float) lastKnownLocation.getLongitude();
            PreferredSettings.Save();
        }


    }

    /**
     * The service is told to stop running in the background while still bound, then the activity
     * unbinds and stops it. Clearing tempStarted makes the next onCreate2 in this process run the
     * guide again unless it is disabled, and the base onBackPressed is called because this class's
     * own override does nothing.
     */
    private void shutdown() {
        mService.RunInBackground(false);
        disconnectService();
        stopService(serviceIntent);
        PreferredSettings.tempStarted = false;

        super.onBackPressed();
    }

    public void button_click_exit(View view) {
        ShowConfirmExitDialog();
    }

    public void button_click_info(View view) {
        ShowInfo();
    }

    /**
     * Alarms go off while the info screen is open; its request code 3 makes onActivityResult
     * switch them on again and reload preferences.
     */
    private void ShowInfo() {

        EnableAlarmService(false, false);
        Intent intent = new Intent(this, LogActivity.class);
        intent.putExtra("cause", "info");
        intent.putExtra("title", getString(R.string.menu_info));
        intent.putExtra("description", getString(R.string.copyright_info) + getString(R.string.copyright_info_detail));
        startActivityForResult(intent, 3);
    }

    /**
     * Yes leads to shutdown and No only closes the dialog. A loaded rewarded ad is shown at once
     * and the interstitial one second later, so both can appear over the dialog; a failure to show
     * the interstitial is ignored.
     */
    private void ShowConfirmExitDialog() {

        AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.exit_confirm_title)).
                setMessage(getResources().getString(R.string.exit_confirm_message)).
                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        shutdown();
                    }
                });
        adb.setNegativeButton("No", null);

        if (rewardedAd != null && rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem item) {
                    // User earned reward.
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display
                }
            };
            rewardedAd.show(MainActivity.this, adCallback);
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (interstitial != null)
                        interstitial.show();
                } catch (Throwable e) {

                }
            }
        }, 1000);

        adb.show();
    }

    /**
     * When the store app package is not installed, the lookup throws and the web address is used
     * instead; the new-task flag lets the store screen start outside this activity's task.
     */
    private void ShowVersion(String version) {


        AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.Version) + version).
                setMessage(getResources().getString(R.string.verAvailable)).
                setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (context != null) {

                            String url = "market://details?id=";
                            PackageManager pm = getPackageManager();
                            try {
                                pm.getPackageInfo("com.android.vending", 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                                url = "https://play.google.com/store/apps/details?id=";
                            }
                            Intent si = new Intent(Intent.ACTION_VIEW, Uri.parse(url + context.getPackageName()));
                            si.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(si);
                        }
                    }
                });


        adb.setNegativeButton("No", null);
        adb.show();
    }


    /**
     * Posts this package name to the version service and compares the reply with the installed
     * version; a newer number opens ShowVersion.
     */
    public void CheckVersion() {

        JsonCaller.IdataReceived d = new JsonCaller.IdataReceived() {
            @Override
            public void DataReceived(Object e, String jsonString) {

                Gson g = new Gson();
                Version v = g.fromJson(jsonString, Version.class);
                // Dots are removed and the digits read as one number, so "2.10" becomes 210 and
                // "2.9" becomes 29.
                int vers = Integer.parseInt(v.vers.replace(".", ""));

                // The installed version is BuildConfig.VERSION_NAME: "2.3" becomes 23.
                if (vers > Integer.parseInt(BuildConfig.VERSION_NAME.replace(".", ""))) {
                    ShowVersion(v.vers);
                }


            }

            // Connection errors are ignored, so a failed check shows nothing.
            @Override
            public void ErrorConnection(Object sender, Throwable e) {

            }
        };

        JsonCaller c = new JsonCaller();
        c.AddListener(d);
        c.PostRequestAsyncSafe("http://www.quakeapp.example/GooglePlayVers.asmx/GetVersion", "pkgName=" + context.getPackageName());

    }

}
