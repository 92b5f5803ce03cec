/*
 * Keeps the offsets of the latest event times from a reference time, and flags a true alarm once
 * three consecutive events arrive at nearly regular intervals. Callers set now as the reference
 * before calling Add. The list is guarded by lockObj, while isTrueAlarm and m_last are written
 * outside the lock. The flag stays set until Reset.
 */
package com.valvizo.sismografo;

import android.util.Log;

import java.util.LinkedList;

public class EventQueue
{
    LinkedList<Integer> coda = new LinkedList<>();

    int m_length = 5;
    int previousInterval = 0;
    int lastInterval = 0;

    private Object lockObj = new Object();

    public EventQueue(int length)
    {
        m_length = length;
    }

    public void Reset()
    {
        synchronized (lockObj)
        {
            coda.clear();
        }
        isTrueAlarm = false;
    }

    private long m_last = 0;

    public long now;

    public boolean isTrueAlarm = false;

    public void Add(long time)
    {
        synchronized (lockObj) {
            // The offset from now is narrowed to int, so it must fit in the int range.
            Integer value = (int) (time - now);
            coda.add(value);
            Log.d("ok", "Valore aggiunto " + value);
            Integer size = coda.size();
            // The oldest offset is dropped once the list holds more than m_length entries.
            if (size > m_length) {
                coda.remove();
                size = coda.size();
            }

            if (size >= 3)
            {
                try
                {
                    int a3 = coda.get(size - 1);
                    int a2 = coda.get(size - 2);
                    int a1 = coda.get(size - 3);

                    lastInterval = a3 - a2;
                    previousInterval = a2 - a1;
                    // A quarter of the last interval, by arithmetic shift. Example: offsets 100,
                    // 300, 520 give intervals 200 and 220 and a tolerance of 55, and 165 < 200 <
                    // 275 sets the alarm; both bounds are strict.
                    int calculatedPercent = (lastInterval >> 2);
                    if(previousInterval > lastInterval - calculatedPercent &&
                            previousInterval < lastInterval + calculatedPercent)
                    {
                        isTrueAlarm = true;
                    }
                    Log.d("Alarm result", "Interval a2=" + String.valueOf(lastInterval));
                    Log.d("Alarm result", "Interval a1=" + String.valueOf(previousInterval));
                    Log.d("Alarm result", "Interval a2%=" + String.valueOf(calculatedPercent));
                }
                catch (Exception ex)
                {
                    ;
                }
            }
        }

        // The raw time, not the offset, is kept for GetLastAdded.
        m_last = time;
    }

    public long GetLastAdded()
    {
        return m_last;
    }
}
