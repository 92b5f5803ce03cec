/*
 * Draws a scrolling trace as a damped oscillation of the sample values that a bound service
 * delivers. Each frame reads the service's unread samples, shifts the stored trace left and
 * appends their segments at the right edge, using two off-screen bitmaps: bmStored keeps the
 * trace, and bmTemp composes the frame with the baseline and threshold lines on top. A flag set by
 * MainActivity makes the next frame redraw the whole stored trace from the service's full sample
 * list. point2draw turns each value into a vertical offset and keeps peak, decay and time state
 * across calls, so samples must be fed in order. Every onDraw reposts a redraw, so the view keeps
 * refreshing every FRAME_RATE milliseconds.
 */
package com.valvizo.sismografo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

public class AnimatedView extends ImageView{

    /**
     * Delay in milliseconds between the end of one draw and the next invalidate.
     */
    private final int FRAME_RATE = 20;
    /**
     * Baseline y in pixels, set to a quarter of the view height on the first draw; each offset is
     * added to it.
     */
    private int m_y = 0;
    private Paint m_paint;
    private boolean m_initialized = false;
    Queue<Vector3D> m_v3 = null;
    /**
     * Current peak amplitude; point2draw replaces it when a sample exceeds it or exceeds the
     * current offset.
     */
    Float penna = 0.0f;
    Bitmap bmStored = null;
    Bitmap bmTemp = null;
    Canvas canvasTemp = null;
    Canvas canvasStored = null;
    eu.valvizo.utility.Logger fileLog;
    /**
     * Offset of the latest point; smorzato_previous holds the one before it, so consecutive
     * samples join into a line segment.
     */
    float smorzato = 0.0f;
    float smorzato_previous = 0.0f;
    float dampingRate = 0.3f;
    /**
     * Counts samples since the last peak, not wall time; callers add 1 per sample.
     */
    float elapsedTime = 0;
    float angularFrequency = 0.8f;
    float cosineAmplitude = 110.0f;
    float sineAmplitude = 40.0f;
    TextView log = null;
    ScrollView scrollView = null;
    Bitmap appoggio;

    Rect bmSrc = null;
    Rect bmDest = null;

    /**
     * On API 11 and above it asks for a hardware layer and falls back to a software layer if that
     * throws; on older versions it does nothing.
     */
    public static void SetHardwareAccelerated(View view, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  // View.setLayerType is available on API level 11+
            if (enable) {
                try {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                catch(Exception e) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            else {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    public AnimatedView(Context context, AttributeSet attrs){
        super(context,attrs);
        m_paint = new Paint();
        m_paint.setColor(Color.GREEN);
        // pntThreshold is a field initializer, which runs after super() and before this body, so
        // it already exists here.
        pntThreshold.setColor(Color.RED);

        AnimatedView.SetHardwareAccelerated( this,true);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        // Sizes are only known after layout, so the buffers are created on the first draw rather
        // than in the constructor.
        if(m_initialized == false)
        {
            m_y = getHeight() >> 2;
            bmStored = Bitmap.createBitmap(getWidth(),getHeight(),Config.RGB_565);
            // The source starts one pixel to the right of the destination, so copying bmStored
            // through these rects shifts the trace one pixel left.
            bmSrc = new Rect(1,0,bmStored.getWidth()-1,bmStored.getHeight()-1);
            bmDest = new Rect(0,0,bmStored.getWidth()-2,bmStored.getHeight()-1);

            bmTemp = Bitmap.createBitmap(getWidth(), getHeight(), Config.RGB_565);
            canvasTemp = new Canvas(bmTemp);
            canvasStored = new Canvas(bmStored);
            pnt.setDither(false);
            m_initialized = true;
            canvasTemp.drawColor(Color.BLACK);
            canvasTemp.drawBitmap(bmStored,bmSrc,bmDest,pnt);
            rectManager = new RectManager(getWidth(),getHeight());
        }


        try
        {

            // Returning here still runs the finally block, so the view keeps polling until the
            // service exists.
            if(MainActivity.mService == null)
                return;

            if(MainActivity.getHistory)
            {
                canvasStored.drawColor(Color.BLACK);
                int size = MainActivity.mService.GetAll().size();
                // LinkedList.clone makes a shallow copy, so polling it below does not remove
                // samples from the service's list; GetAll must return a LinkedList, otherwise the
                // cast throws and the outer catch ends the frame.
                Queue<Vector3D> clone = (Queue<Vector3D>) ((LinkedList<Vector3D>) MainActivity.mService.GetAll()).clone();

                try
                {
                    Vector3D v3 = clone.poll();
                    // The first sample only seeds the previous offset; segments start with the
                    // second sample at x = 0 and advance one pixel per sample.
                    smorzato_previous = v3.Value();
                    int j = 0;


                    // Takes at most size − 3 further samples, e.g. a list of 10 samples gives 7
                    // segments.
                    for(int i = 0;i < size - 3;i++)
                    {
                        v3 = clone.poll();
                        if(v3 == null)
                            break;
                        point2draw(v3.Value());

                        canvasStored.drawLine(j,m_y + smorzato_previous,j+1,m_y + smorzato,m_paint);
                        smorzato_previous = smorzato;
                        j++;
                        elapsedTime += 1.0f;
                    }
                }
                catch(Exception e)
                {
                    ;
                }
                canvasTemp.drawBitmap(bmStored,bmSrc,bmDest,pnt);
                MainActivity.getHistory = false;
            }


         
            if(MainActivity.mBound == true)
            {
                m_v3 = MainActivity.mService.GetNotRead();
                if(m_v3 != null && m_v3.size() > 0)
                {
                    int size = m_v3.size();
                    // RectManager supplies the rectangles for the number of new samples, so the
                    // old trace shifts left to make room for them at the right edge.
                    bmSrc = rectManager.Get(RectManager.type.src,size);
                    bmDest = rectManager.Get(RectManager.type.dest,size);
                    canvasTemp.drawColor(Color.BLACK);
                    canvasTemp.drawBitmap(bmStored,bmSrc,bmDest,pnt);
                    for(Vector3D v3:m_v3)
                    {
                        point2draw(v3.Value());
                        int size2 = size + 1;
                        // Samples are placed by remaining count. With width 400 and 3 new samples
                        // the segments span x 396–397, 397–398 and 398–399, so the newest ends at
                        // the right edge.
                        canvasTemp.drawLine(getWidth() - size2,m_y + smorzato_previous,getWidth() - size,m_y + smorzato,m_paint);
                        smorzato_previous = smorzato;
                        elapsedTime += 1.0f;
                        size--;
                    }
                    // The stored copy is taken before the baseline and threshold lines are drawn,
                    // so those lines do not scroll with the trace on later frames.
                    canvasStored.drawBitmap(bmTemp,0,0,pnt);
                    /* Una volta che ho aggiornato l'alluvione di pixel la salva su un'immagine intermedia*/
                    appoggio = Bitmap.createBitmap(bmTemp);
                    canvasTemp.drawLine(0,m_y,getWidth(),m_y,m_paint);
                    // Threshold lines sit at m_y plus and minus cosineAmplitude times
                    // alarmThreshold2, the offset that a peak of that size gives at elapsed time
                    // 0.
                    canvasTemp.drawLine(0,m_y + cosineAmplitude * PreferredSettings.alarmThreshold2,getWidth(),m_y + cosineAmplitude * PreferredSettings.alarmThreshold2,pntThreshold);
                    canvasTemp.drawLine(0,m_y - cosineAmplitude * PreferredSettings.alarmThreshold2,getWidth(),m_y - cosineAmplitude * PreferredSettings.alarmThreshold2,pntThreshold);
                    canvas.drawBitmap(bmTemp,0,0,pnt);
                }
                else
                {
                    /*se non sono stati ricevuti nuovi dati col nuovo thread allora disegno l'immagine rimastami dall'operazione precedente*/
                    canvas.drawBitmap(appoggio,0,0,pnt);
                }
            }
        }
        catch(Exception e)
        {
            return;
        }
        finally
        {
            // Reposting in finally schedules one redraw per draw, whether the frame returned early
            // or failed.
            handler.postDelayed(redrawTask,FRAME_RATE);
        }
    }

    RectManager rectManager;

    /**
     * Returns, and stores in smorzato, the offset peak·exp(-0.3·t)·(110·cos(0.8·t)+40·sin(0.8·t)).
     * A value above the peak or above |smorzato| becomes the new peak and restarts t at 0.
     * Example: a new peak of 0.5 gives 0.5·110 = 55 pixels at t = 0. The result is only capped
     * from above, at m_y.
     */
    private float point2draw(float value)
    {
        if(value > penna ||
           value > Math.abs(smorzato))
        {
            penna = value;
            elapsedTime = 0;
        }

        smorzato = (float)((penna) * Math.exp(-dampingRate * elapsedTime) *
                (cosineAmplitude * Math.cos(angularFrequency * elapsedTime) +
                        sineAmplitude * Math.sin(angularFrequency * elapsedTime)));
        if(smorzato > m_y)
            smorzato = m_y;

        return smorzato;
    }


    Paint pnt = new Paint();
    Paint pntThreshold = new Paint();

    /**
     * invalidate triggers onDraw, which posts this task again, forming the redraw loop.
     */
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    /**
     * Created during construction, so it posts to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();

}
