/*
 * Hosts two tabs: the list at index 0 and the map at index 1. The map tab starts disabled until
 * enableMapTab is called. The static lista holds the earthquakes that MapsActivity places as
 * markers.
 */
package com.valvizo.sismografo;

import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.TabHost;

import com.valvizo.sismografo.Pojo.TerremotoInfo;

import java.util.List;

public class TabActivit extends TabActivity {
    /** Called when the activity is first created. */

    public static List<TerremotoInfo> lista;
    public static Location location;




    public TabHost tabHost = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab);

        getResources();

        tabHost = getTabHost();    // The activity TabHost
        TabHost.TabSpec spec;       // Resusable TabSpec for each tab
        Intent intent;              // Reusable Intent for each tab



        intent = new Intent().setClass(this, EarthQuakeActivity.class);
        // The tags "Android" and "Apple" are only internal identifiers; the visible labels come
        // from the list and map strings.
        spec = tabHost.newTabSpec("Android").setIndicator(getText(R.string.list)).setContent(intent);
        tabHost.addTab(spec);




        intent = new Intent().setClass(this,MapsActivity.class);
        spec = tabHost.newTabSpec("Apple").setIndicator(getText(R.string.map)).setContent(intent);
        tabHost.addTab(spec);

        // set Android tab to be selected by default
        tabHost.setCurrentTab(0);

        // Index 1 is the map tab, added second. It cannot be selected until enableMapTab runs.
        tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);





    }
    public void enableMapTab() {
        // Posting to the UI thread lets background code call this, because views may only be
        // changed on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
            }
        });
    }
}
