/*
 * Caches pairs of rectangles used to copy a bitmap region shifted left by an offset, creating each
 * pair on first request.
 */
package com.valvizo.sismografo;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

public class RectManager {

    int _width, _height;
    Map<String,Rect> lista=new HashMap<>();

    enum type
    {
     src,dest
    }

    public  RectManager(int width, int height)
    {
        _width = width;
        _height = height;

    }

    public  Rect Get(type type, int off)
    {

        // Keys combine the enum name and the offset, for example "src3".
        String key = type.toString() + off;

        if (!lista.containsKey(key))
        {
            // Both rectangles of an offset are created together. With width 100, height 50 and
            // offset 3, src is (3,0,99,49) and dest is (0,0,96,49), the same 96-pixel span moved
            // left by 3.
            Rect srcRect = new Rect(off, 0,_width-1, _height-1);
            Rect destRect = new Rect(0, 0,_width-(off+1), _height-1);

            lista.put(RectManager.type.src.toString() + off,srcRect);
            lista.put(RectManager.type.dest.toString() + off, destRect);
        }

        return lista.get(key);


    }
}
