/*
 * Shows an HTML donation form in a WebView. The markup is Base64-encoded and loaded as inline
 * data, and any failure during layout or loading is swallowed, leaving the screen as it is.
 */
package com.valvizo.sismografo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

public class ProPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try
        {



            setContentView(R.layout.activity_pro_pay);

            WebView webview = findViewById(R.id.webview);

            String unencodedHtml =
                    "<form action='https://www.paypal.com/cgi-bin/webscr' method='post' target='_top'><input type='hidden' name='cmd' value='_s-xclick' /><input type='hidden' name='hosted_button_id' value='YOUR_HOSTED_BUTTON_ID' /><input type='image' src='https://www.paypalobjects.com/en_US/IT/i/btn/btn_donateCC_LG.gif' border='0' name='submit' title='PayPal - The safer, easier way to pay online!' alt='Donate with PayPal button' /><img alt='' border='0' src='https://www.paypal.com/en_IT/i/scr/pixel.gif' width='1' height='1' /></form>";


            // Base64 lets the quotes and other characters in the markup reach loadData without
            // percent-escaping. NO_PADDING drops the trailing '=' characters.
            String encodedHtml = Base64.encodeToString(unencodedHtml.getBytes(),
                    Base64.NO_PADDING);
            webview.loadData(encodedHtml, "text/html", "base64");


        }catch (Throwable t)
        {
        }




    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // The home-as-up arrow is enabled only on API 11 and later, where getActionBar exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
