package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void mainScreenShowsInitializingAndBindsTheService() {
        MainActivity activity = AppHost.startMain().get();
        assertEquals("Status: Initializing...", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
        assertTrue(MainActivity.mBound);
    }
}
