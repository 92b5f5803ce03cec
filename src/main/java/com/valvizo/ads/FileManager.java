/*
 * Saves Bitmaps as PNG files in the app's private internal storage and reads them back by the same
 * file name. Both methods log failures and carry on instead of throwing.
 */
package com.valvizo.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    private static final String TAG = "FileManager";

    public static void saveFile(Context context, Bitmap bitmap, String picName) {
        FileOutputStream out;
        try {
            // MODE_PRIVATE replaces any existing file of that name instead of appending.
            out = context.openFileOutput(picName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "io exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded, so callers must check the
     * result.
     */
    public static Bitmap loadBitmap(Context context, String picName){
        Bitmap b = null;
        FileInputStream fis;
        try {
            fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (Exception e) {
            Log.d(TAG, "file not found");
            e.printStackTrace();
        }
        return b;
    }
}
