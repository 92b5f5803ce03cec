/*
 * Unit-level checks on the detection helpers: EventQueue's alarm rule on peak timings, Vector3D's
 * epsilon and Value, Vector3DQueue's read tracking and RectManager's scroll rectangles. Vector3D
 * keeps its epsilon in static state, so setUp clears it before each test.
 */
package com.valvizo.sismografo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Queue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Before
    public void setUp() {
        AppHost.reset();
        Vector3D.ClearEpsilon();
    }

    /**
     * Builds a queue of the given capacity and adds the times in order, so isTrueAlarm reflects
     * the whole series.
     */
    private static EventQueue queue(int length, long... times) {
        EventQueue q = new EventQueue(length);
        for (long t : times) {
            q.Add(t);
        }
        return q;
    }

    @Test
    public void eventQueueAlarmsOnlyWhenThePreviousIntervalIsStrictlyWithinAQuarterOfTheLast() {
        // One interval of 400 does not alarm; 0, 301, 701 gives intervals 301 and 400, and 400 >>
        // 2 = 100 sets the open range 300 to 500, which holds 301.
        assertFalse(queue(5, 0, 400).isTrueAlarm);
        assertTrue(queue(5, 0, 301, 701).isTrueAlarm);
        // 300 and 500 sit exactly on the bounds of that range, so neither alarms.
        assertFalse(queue(5, 0, 300, 700).isTrueAlarm);
        assertFalse(queue(5, 0, 500, 900).isTrueAlarm);
        // last 403: 403 >> 2 = 100, so 303 is on the lower bound
        assertFalse(queue(5, 0, 303, 706).isTrueAlarm);

        // Intervals 400 and 400 alarm, and the flag stays set through the 4200 interval to 5000
        // until Reset clears it; one more Add after Reset does not raise it again.
        EventQueue latched = queue(5, 0, 400, 800, 5000);
        assertTrue(latched.isTrueAlarm);
        latched.Reset();
        assertFalse(latched.isTrueAlarm);
        latched.Add(10000);
        assertFalse(latched.isTrueAlarm);

        // intervals 100, 900: no alarm; after the oldest is dropped, 900, 1000 must alarm
        EventQueue full = queue(3, 0, 100, 1000);
        assertFalse(full.isTrueAlarm);
        full.Add(2000);
        // Capacity 3 drops the oldest time 0, leaving intervals 900 and 1000; 1000 >> 2 = 250
        // gives the range 750 to 1250, which holds 900.
        assertEquals(Arrays.asList(100, 1000, 2000), new ArrayList<>(full.coda));
        assertTrue(full.isTrueAlarm);
    }

    @Test
    public void vector3DEpsilonKeepsPerAxisMaximaAndValueIsTheExcessOverIt() {
        // Without an epsilon, Value of (-1, 0, 0) is its size, 1.
        assertEquals(1f, new Vector3D(-1, 0, 0).Value(), 0f);
        Vector3D.SetEpsilon(new Vector3D(1, -2, 1));
        // The assertions fit a Value equal to the sum of absolute components minus the epsilon's
        // sum, floored at 0: (3, -2, 1) sums to 6 against 4, giving 2, while (-1, 1, 2) sums to 4
        // and (1, 1, 1) to 3, so both give 0.
        assertEquals(2f, new Vector3D(3, -2, 1).Value(), 0f);
        assertEquals(0f, new Vector3D(-1, 1, 2).Value(), 0f);
        assertEquals(0f, new Vector3D(1, 1, 1).Value(), 0f);
        Vector3D.SetEpsilon(new Vector3D(-3, 1, 0));
        // Per-axis maxima by size of (1, -2, 1) and (-3, 1, 0) are 3, 2 and 1, which sum to the
        // expected 6.
        assertEquals(6f, Vector3D.m_e.Module(), 0f);
        assertTrue(Vector3D.isEpsilonOk());

        Vector3D.ClearEpsilon();
        assertEquals(0f, Vector3D.m_e.Module(), 0f);
        // The epsilon grows to sums of 5, 5.5, 14.9 and 15 in turn; isEpsilonOk is expected true
        // only for the two that lie strictly between 5 and 15.
        Vector3D.SetEpsilon(new Vector3D(5, 0, 0));
        assertFalse(Vector3D.isEpsilonOk());
        Vector3D.SetEpsilon(new Vector3D(0, 0, 0.5f));
        assertTrue(Vector3D.isEpsilonOk());
        Vector3D.SetEpsilon(new Vector3D(4.5f, 4.9f, 5));
        assertTrue(Vector3D.isEpsilonOk());
        Vector3D.SetEpsilon(new Vector3D(0, 5, 0));
        assertFalse(Vector3D.isEpsilonOk());
    }

    @Test
    public void vector3DQueueKeepsTheNewestAndHandsOutUnreadSamplesOnce() {
        // With capacity 3, older samples are dropped as new ones arrive, and GetNotRead hands each
        // sample out at most once.
        Vector3DQueue q = new Vector3DQueue(3);
        Vector3D a = new Vector3D(1, 0, 0), b = new Vector3D(2, 0, 0), c = new Vector3D(3, 0, 0);
        Vector3D d = new Vector3D(4, 0, 0), e = new Vector3D(5, 0, 0);
        q.Add(a);
        q.Add(b);
        // The first GetNotRead takes a and b; the second call straight after it finds nothing new.
        Queue<Vector3D> first = q.GetNotRead();
        assertTrue(q.GetNotRead().isEmpty());
        assertEquals(Arrays.asList(a, b), new ArrayList<>(first));

        q.Add(c);
        q.Add(d);
        assertEquals(Arrays.asList(c, d), new ArrayList<>(q.GetNotRead()));
        // e pushes a out; GetAll returns c, d and e and leaves nothing unread, since the next
        // GetNotRead is empty although it never handed out e.
        q.Add(e);
        assertEquals(Arrays.asList(c, d, e), new ArrayList<>(q.GetAll()));
        assertEquals(Collections.emptyList(), new ArrayList<>(q.GetNotRead()));
        assertSame(e, q.GetLastAdded());
    }

    @Test
    public void rectManagerShiftsLeftByTheOffsetWithEqualWidthsAndCaches() {
        // On a 100 by 50 area, the source starts at the offset and the destination at 0, both
        // ending at 99 minus their shift, so offset 10 gives 10..99 and 0..89, equal widths of 89.
        RectManager m = new RectManager(100, 50);
        Rect src = m.Get(RectManager.type.src, 10);
        Rect dest = m.Get(RectManager.type.dest, 10);
        assertEquals(new Rect(10, 0, 99, 49), src);
        assertEquals(new Rect(0, 0, 89, 49), dest);
        // Repeated calls with the same offset return the same cached Rect instance.
        assertSame(src, m.Get(RectManager.type.src, 10));
        assertSame(dest, m.Get(RectManager.type.dest, 10));

        // Offset 20 gives 0..79 and 20..99 even when dest is asked for before src.
        Rect dest20 = m.Get(RectManager.type.dest, 20);
        Rect src20 = m.Get(RectManager.type.src, 20);
        assertEquals(new Rect(0, 0, 79, 49), dest20);
        assertEquals(new Rect(20, 0, 99, 49), src20);
        assertEquals(src20.width(), dest20.width());
    }
}
