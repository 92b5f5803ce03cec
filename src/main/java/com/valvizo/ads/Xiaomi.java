/*
 * Shows the activity_main_ban layout as fixed content in this FrameLayout and opens a hard-coded
 * web address when tapped. Unlike the server-driven banner, it fetches nothing and binds no data,
 * so the layout shows only what it defines.
 */
package com.valvizo.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class Xiaomi extends FrameLayout {
	Paint p=new Paint();
	boolean first;
	LayoutInflater inflater;
	 

    Context m_context;
    
	public Xiaomi(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context=context;
        initView(context);
    }

    public Xiaomi(Context context) {
        super(context);
        m_context=context;
        initView(context);
    }

    public Xiaomi(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context=context;
        initView(context);
    }
	


	/**
	 * Each constructor calls this; inflating with this as root attaches the layout's views
	 * directly to the FrameLayout.
	 */
	private void initView(Context context) {
		View.inflate(context, R.layout.activity_main_ban, this);
		OnClickListener o = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an http Uri lets the system pick an app that handles web links.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.gazzettaufficiale.it"));
				m_context.startActivity(intent);
			}
		};
		setOnClickListener(o);
	}
 
}
