/*
 * Stores the application context in a static at startup, so code without its own context, such as
 * PreferredSettings, can reach it. It also keeps one opaque state object.
 */
package com.valvizo.sismografo;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    private Object objUser;


    public static boolean RUN_IN_BACKGROUND;
    public static Context context;
    public static final String FILE_LOG_PATH = "valvizo/sismografo/log.txt";

    public Object getState(){
        return objUser;
    }

    public void setState(Object objUser){
        this.objUser = objUser;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {

        return MyApplication.context;
    }

    public static boolean isPro() {
        return PreferredSettings.isPRO;
    }
}
