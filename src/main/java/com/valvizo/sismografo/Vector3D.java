/*
 * Holds one three-axis sample as signed components plus their absolute values, and a single static
 * threshold vector m_e that every sample is measured against. Module sums the absolute components,
 * and Value subtracts the threshold's Module from it, floored at zero. The static methods reset
 * the threshold, raise it per axis, or blend new readings into it. isEpsilonOk checks that the
 * threshold's total lies in a fixed band.
 */
package com.valvizo.sismografo;

import android.util.Log;

public class Vector3D
{

    private static int _internalcounter;
    /**
     * One threshold shared by all instances; the epsilon setters change only its absolute fields,
     * and Module reads only those.
     */
    public static Vector3D m_e = new Vector3D(0,0,0);//epsilon
    private float m_x=0,m_y=0,m_z=0,
            m_x_a=0,m_y_a=0,m_z_a=0;//absolute values
    private boolean read=false;

    public Vector3D() {
        m_x=0;m_y=0;m_z=0;
    }
    public Vector3D(float x,float y, float z){
        m_x=x;m_y=y;m_z=z;
        m_x_a=Math.abs(x);m_y_a=Math.abs(y);m_z_a=Math.abs(z);
    }

    public boolean isRead()
    {
        return read;
    }
    public void setRead(boolean read)
    {
        this.read = read;
    }

    public float X()
    {
        return m_x;
    }
    public float Y()
    {
        return m_y;
    }
    public float Z()
    {
        return m_z;
    }
    public float Xa()
    {
        return m_x_a;
    }
    public float Ya()
    {
        return m_y_a;
    }
    public float Za()
    {
        return m_z_a;
    }

    public float Module(){
        //sum of the absolute components
        return Xa() + Ya() + Za();
    }
    /**
     * Example: with a sample Module of 12 and a threshold Module of 7.5 the result is 4.5, while a
     * sample Module of 5 gives 0.
     */
    public float Value(){
        //if current value is below epsilon it is not considered a shake
        if(Module()>m_e.Module())
            return Module()-m_e.Module();
        return 0;
    }

    public static void ClearEpsilon()
    {
        m_e.m_z=m_e.m_y=m_e.m_x=0;
        m_e.m_z_a=m_e.m_y_a=m_e.m_x_a=0;
    }

    /**
     * Raises each axis on its own to the larger of the current and new absolute value and never
     * lowers it; e.g. a threshold of (1,3,2) with new (2,1,2) becomes (2,3,2).
     */
    public static void SetEpsilon(Vector3D new_e)
    {
        if(m_e.Xa()<new_e.Xa())m_e.m_x_a=new_e.Xa();
        if(m_e.Ya()<new_e.Ya())m_e.m_y_a=new_e.Ya();
        if(m_e.Za()<new_e.Za())m_e.m_z_a=new_e.Za();
    }
    public static void SetAdaptativeEpsilon(Vector3D new_e)
    {
        Log.d("Adaptative",
                "Vector3D.m_e.m_x="+
                String.valueOf(m_e.m_x_a)+
                "->"+
                String.valueOf(new_e.Xa())
        );
        Log.d("Adaptative",
                "Vector3D.m_e.m_y="+
                String.valueOf(m_e.m_y_a)+
                "->"+
                String.valueOf(new_e.Ya())
        );
        Log.d("Adaptative",
                "Vector3D.m_e.m_z="+
                String.valueOf(m_e.m_z_a)+
                "->"+
                String.valueOf(new_e.Za())
        );
        // Exponential moving average: the old value keeps weight 0.99975 and the new reading gets
        // 1/4000 = 0.00025, so the weights sum to 1. Example: old 8, new 12 gives 7.998 + 0.003 =
        // 8.001.
        final float weight_last=0.99975f;
        m_e.m_x_a=(m_e.m_x_a*weight_last)+(Math.abs(new_e.Xa())/4000);
        m_e.m_y_a=(m_e.m_y_a*weight_last)+(Math.abs(new_e.Ya())/4000);
        m_e.m_z_a=(m_e.m_z_a*weight_last)+(Math.abs(new_e.Za())/4000);
        Log.d("Adaptative",
                "Vector3D.m_e.m_x="+
                String.valueOf(m_e.m_x_a)
        );
        Log.d("Adaptative",
                "Vector3D.m_e.m_y="+
                String.valueOf(m_e.m_y_a)
        );
        Log.d("Adaptative",
                "Vector3D.m_e.m_z="+
                String.valueOf(m_e.m_z_a)
        );
    }
    public static boolean isEpsilonOk(){
        double count=Math.abs(m_e.Xa()) + Math.abs(m_e.Ya()) + Math.abs(m_e.Za());
        Log.d("count",String.valueOf(count));
        // Both bounds are strict, so a total of exactly 5 or 15 fails.
        return (count>5&&count<15);
    }
    public Vector3D Clone()
    {
        // Built from the absolute components, so the copy's signed components are all
        // non-negative.
        return new Vector3D(Xa(),Ya(),Za());
    }

}
