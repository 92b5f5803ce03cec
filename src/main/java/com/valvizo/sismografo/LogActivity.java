/*
 * Shows text in one screen. When the starting intent carries extras, it uses their title and
 * description, and a cause of "info" adds larger text, a background and the app version. Without
 * extras, it reads the log file from external storage, at MyApplication.FILE_LOG_PATH, and shows
 * it in smaller text.
 */
package com.valvizo.sismografo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);

    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView text = findViewById(R.id.history);
        Bundle bundle = this.getIntent().getExtras();


        if (bundle != null) {
            this.setTitle((CharSequence) bundle.get("title"));
            text.setText((CharSequence) bundle.get("description"));


            // Any intent with extras must include a "cause" extra, because toString is called on
            // it without a null check.
            if (bundle.get("cause").toString().equals("info"))
            {


                text.setTextSize(18);

                text.setBackgroundResource(R.drawable.scren);
                text.append("\n\nVers: " + BuildConfig.VERSION_NAME);
            }




        }
        else{



            text.setTextSize(12);


            File sdcard = Environment.getExternalStorageDirectory();

//Get the text file
            File file = new File(sdcard + "/" + MyApplication.FILE_LOG_PATH);

//Read text from file
            StringBuilder text2 = new StringBuilder();

            // On a read error the text holds the lines read so far. A missing file leaves it
            // empty, since the exception is swallowed.
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text2.append(line);
                    text2.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
            }

            text.setText(text2.toString());






        }

    }
    /**
     * Returning true without inflating anything gives an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        return true;
    }


}
