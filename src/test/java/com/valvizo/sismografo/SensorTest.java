/*
 * Runs MainActivity with the guide disabled and feeds accelerometer samples through AppHost to
 * check calibration, the sensitivity seek bar, alarm logging, the signal filter and the drawn
 * trace. The expected numbers agree with values that sum the three axes. For example, (0.05, 0.1,
 * 9.75) calibrates to 9.9, and a sample summing 11.4 against the calibrated 10.1 logs 1.3. Native
 * graphics mode makes drawing into a Bitmap produce real pixels, which the last test counts.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.reset();
        // guideDisabled keeps the guide dialogs from holding back the accelerometer listener in
        // every test here.
        AppHost.setting("guideDisabled", true);
    }

    private void start() {
        controller = AppHost.startMain();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.SeekBarID);
    }

    @Test
    public void calibrationReportsEpsilonAFailedCheckStartsOverAndTheDrawerRestartsIt() {
        start();
        // The all-zero samples end in a failed check that starts calibration over, so the status
        // stays Calibrating and the seek bar stays disabled.
        for (int i = 0; i < 86; i++)
            AppHost.sample(0, 0, 0);
        assertEquals("Status: Calibrating", text(R.id.textView));
        assertFalse(seekBar().isEnabled());

        // A successful calibration shows its value in brackets and enables the seek bar.
        AppHost.calibrate();
        assertEquals("Status: Calibrated [10.1]", text(R.id.textView));
        assertTrue(seekBar().isEnabled());

        ((NavigationView) activity.findViewById(R.id.menulaterale)).getMenu().performIdentifierAction(R.id.menu_calibra, 0);
        // Choosing the drawer's calibrate item restarts calibration, and idling runs the work it
        // posts.
        AppHost.idle(0);
        assertEquals("Status: Calibrating", text(R.id.textView));
        // 0.05 + 0.1 + 9.75 sums to the 9.9 shown after 86 samples.
        for (int i = 0; i < 86; i++)
            AppHost.sample(0.05f, 0.1f, 9.75f);
        assertEquals("Status: Calibrated [9.9]", text(R.id.textView));
    }

    @Test
    public void reconnectingToACalibratedServiceShowsCalibrated() {
        start();
        AppHost.calibrate();
        // A new activity that connects to the already calibrated service must show the calibrated
        // state without calibrating again.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle(0);
        assertTrue(text(R.id.textView).startsWith("Status: Calibrated ["));
        assertTrue(seekBar().isEnabled());
    }

    @Test
    public void theSeekBarSavesAndShowsTheThreshold() {
        start();
        AppHost.calibrate();
        // The threshold is saved when tracking stops: progress 30 shows as 0.31, and reloading
        // PreferredSettings reads the same 0.31 back.
        seekBar().setProgress(30);
        shadowOf(seekBar()).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar());
        assertEquals("0.31", text(R.id.sensitivityValue));
        PreferredSettings.Load();
        assertEquals(0.31f, PreferredSettings.alarmThreshold2, 0.0001f);
    }

    @Test
    public void aSampleOverTheThresholdLogsATimeStampedLine() {
        start();
        AppHost.calibrate();
        // The activity goes through a full stop and restart before sampling, and logging must
        // still reach the view afterwards.
        controller.pause().stop().restart().resume();
        // 0.1 + 0.2 + 10.0 is 10.3, only 0.2 above the 10.1 calibration and not logged; 11.4 is
        // 1.3 above it and logs one line with a bracketed hh:mm:ss stamp and a tab.
        AppHost.sample(0.1f, 0.2f, 10.0f);
        assertEquals("", text(R.id.log));
        AppHost.sample(0.1f, 0.2f, 11.1f);
        assertTrue(text(R.id.log), java.util.regex.Pattern.compile("\\[\\d\\d:\\d\\d:\\d\\d\\] \t1\\.3\n").matcher(text(R.id.log)).matches());
    }

    @Test
    public void withTheSignalFilterOnlyARegularSeriesOfPeaksSoundsTheAlarm() {
        AppHost.setting("signalFilterEnabled", true);
        start();
        AppHost.calibrate();
        // Peaks at 0, 400, 1300 and 2200 ms give intervals 400, 900 and 900; after the third peak,
        // 400 lies outside the 675 to 1125 range that 900 >> 2 = 225 sets, so no alarm, while the
        // fourth peak's 900 lies inside it.
        AppHost.sample(0.1f, 0.2f, 11.1f);
        AppHost.idle(400);
        AppHost.sample(0.1f, 0.2f, 11.1f);
        AppHost.idle(900);
        AppHost.sample(0.1f, 0.2f, 11.1f);
        assertEquals("", text(R.id.log));
        AppHost.idle(900);
        AppHost.sample(0.1f, 0.2f, 11.1f);
        assertTrue(text(R.id.log), text(R.id.log).endsWith("\t1.3\n"));
    }

    @Test
    public void theTraceDrawsNewSamplesAndRedrawsTheHistoryOnRestart() {
        start();
        AppHost.calibrate();
        AnimatedView view = activity.findViewById(R.id.anim_view);
        // The frame matches the view's laid-out size, and the first draw happens before any sample
        // arrives.
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        for (int i = 0; i < 5; i++)
            AppHost.sample(0.1f, 0.2f, 11.1f);
        // Drawing consumes the unread samples, leaving GetNotRead empty.
        view.draw(new Canvas(frame));
        assertTrue(MainActivity.mService.GetNotRead().isEmpty());
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int trace = 0, threshold = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // green below the baseline (a quarter of the height) is the trace; red is a threshold line
            if (Color.green(pixel) > 100 && Color.red(pixel) < 50 && i / frame.getWidth() > frame.getHeight() / 4 + 1) trace++;
            if (Color.red(pixel) > 100 && Color.green(pixel) < 50) threshold++;
        }
        // At least one trace pixel and one threshold-line pixel must appear.
        assertTrue(trace > 0 && threshold > 0);

        // Restarting sets getHistory so that the next draw repaints the stored samples, and that
        // draw clears the flag.
        controller.pause().stop().restart();
        assertTrue(MainActivity.getHistory);
        view.draw(new Canvas(frame));
        assertFalse(MainActivity.getHistory);
    }
}
