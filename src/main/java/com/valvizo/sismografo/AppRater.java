/*
 * Shows a modal rating dialog, built in code, until the user submits a vote. Submitting stores the
 * star count in PreferredSettings, which stops later prompts, and a rating of three or more stars
 * opens the app's store page; "remind me later" only closes the dialog.
 */
package com.valvizo.sismografo;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class AppRater
{
	/**
	 * Evaluated when the class loads, so MyApplication.context must be set before AppRater is
	 * first used.
	 */
	private final static String APP_TITLE = MyApplication.context.getResources().getString(R.string.app_name);//App Name
	private final static String APP_PNAME = MyApplication.context.getPackageName();// Package Name

	private final static int DAYS_UNTIL_PROMPT = 3;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches

    public static void app_launched(Context mContext) {
        // -1 means no vote is stored yet; any saved vote, even zero stars, suppresses the dialog.
        if(PreferredSettings.vote != -1) return;
        showRateDialog(mContext);
    }

    public static void showRateDialog(final Context mContext)
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(MyApplication.context.getResources().getString(R.string.rate_it) + " " + APP_TITLE);

        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);


        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(MyApplication.context.getResources().getString(R.string.rate_it_desc));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        final RatingBar rating = new RatingBar(mContext);
        rating.setNumStars(5);
        // A step size of 1 keeps the rating whole, so the int cast in the click handler loses
        // nothing.
        rating.setStepSize(1);
        rating.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        ll.addView(rating);

        Button b1 = new Button(mContext);
        b1.setText(MyApplication.context.getResources().getString(R.string.rate_it));
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferredSettings.vote = (int)rating.getRating();
                // Saved before the store is opened, so the vote persists even if launching the
                // store throws.
                PreferredSettings.Save();

                // Without the store app, the web address is opened instead.
                if(rating.getRating() >= 3.0f) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + APP_PNAME)));
                    } catch (ActivityNotFoundException e) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + APP_PNAME)));
                    }
                }

                dialog.dismiss();
            }
        });
        ll.addView(b1);

        Button b3 = new Button(mContext);
        b3.setText(MyApplication.context.getResources().getString(R.string.Remind_me_later));
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the vote at -1, so the dialog appears again on the next app_launched
                // call.
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
