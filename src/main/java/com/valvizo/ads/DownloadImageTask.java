/*
 * Downloads an image from the first URL passed to execute on a background thread, then sets it on
 * the ImageView given at construction back on the UI thread.
 */
package com.valvizo.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the banner's image off the UI thread and shows it in the given view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView m_imageView;

    public DownloadImageTask(ImageView imageView) {
        m_imageView = imageView;
    }

    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(urls[0]).openStream();
            // Any failure, from a malformed URL to a refused connection, is only logged, so bitmap
            // stays null.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.d("DownloadImageTask", "image not loaded " + e.getMessage());
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        // A null result, from a failed download or an undecodable stream, leaves the view's
        // current image unchanged.
        if (result != null)
            m_imageView.setImageBitmap(result);
    }
}
