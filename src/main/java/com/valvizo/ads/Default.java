/*
 * Builds an ad banner inside this FrameLayout from a description fetched from a server. Each
 * constructor reads the last network location into gpsCoords. It then posts language, position and
 * app label to the ads_server address through JsonCaller on a background thread. The JsonCaller
 * callback turns the JSON reply into a Banner with Gson and, unless it is null or of type NONE,
 * hands it to enableBanner. enableBanner switches to the UI thread, inflates a layout into this
 * view, fills text, colours and image, and installs a click handler that opens the banner link and
 * posts feedback with the same gpsCoords.
 */
package com.valvizo.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valvizo.pojo.Banner;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Default extends FrameLayout {
	Paint p=new Paint();
	
	TextView m_descriptionView;
	ImageView m_ImageView;
	TextView m_titleView;
    LinearLayout m_linearLayout;

	boolean first;
	LayoutInflater inflater;
    /**
     * Stays "none" unless getGPS2 finds a network fix; the value is sent as the position parameter
     * both in the initial request and in the click feedback.
     */
    String gpsCoords="none";

    /**
     * Static, so every instance's getGPS2 call overwrites the same pair; they remain 0 until some
     * instance finds a network location.
     */
    public static double GPS_lat=0;
    public static double GPS_long=0;

    /**
     * Set from the banner's hide flag: true only when getHideGoogleAds() is exactly 1, false for
     * any other value.
     */
    public boolean hideADS=false;

    Context m_context;
    Handler handler;

    /**
     * Holds this view so the anonymous Runnable and listener can inflate into it and attach the
     * click handler to it.
     */
    Default me;

    /**
     * Every constructor starts the network request at once, so each banner created inflates
     * nothing until a reply arrives.
     */
    public Default(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context=context;
        me=this;
        initViewPost();
    }

    public Default(Context context) {
        super(context);
        m_context=context;
        me=this;
        initViewPost();
    }

    public Default(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context=context;
        me=this;
        initViewPost();
    }

    /**
     * Called on JsonCaller's request thread. The Activity cast runs there before posting, so a
     * non-Activity context throws into JsonCaller's catch, which routes it to ErrorConnection,
     * where initView does nothing.
     */
    private void enableBanner(final Context context, final Banner ads){
        Log.d("bannerino", "stepM " + ads.getTitle());
        ((Activity) m_context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
        try {
            Log.d("bannerino","stepMA "+ads.getTitle());
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With no server layout, the type picks a built-in layout; a type other than
            // VALVIZO_TXT or GOOGLE inflates nothing, so the view lookups below return null and
            // the first use throws into the catch.
            if ( ads.getLayout()==null || ads.getLayout().equals("")) {
                Log.d("bannerino", "Step1");
                Log.d("bannerino", "mytype=" + ads.getMyType().toString() + " bannerType=" + Banner.BannerType.VALVIZO_TXT.toString());
                if (ads.getMyType()==Banner.BannerType.VALVIZO_TXT) {
                    Log.d("bannerino", "Step2");
                    inflater.inflate(R.layout.activity_main_ban, me);
                }else if (ads.getMyType()==Banner.BannerType.GOOGLE) {
                    Log.d("bannerino", "Step3");
                    inflater.inflate(R.layout.admob_ban, me);
                }
            } else {
                // The banner ships its own layout as an XML string. Android cannot inflate plain XML
                // at run time, so when that throws the text layout shows the banner instead.
                try {
                    Log.d("bannerino", "Step4");
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser xpp = factory.newPullParser();
                    xpp.setInput(new StringReader( ads.getLayout()));
                    inflater.inflate(xpp, me);
                } catch (Exception e) {
                    Log.d("bannerino", "Step5");
                    inflater.inflate(R.layout.activity_main_ban, me);
                }
            }

            Log.d("bannerino", "Step6");
            // These ids must exist in whichever layout was inflated, including server XML; a
            // missing one gives null, and the first call on it, getTextSize, jumps to the catch.
            m_ImageView = Default.this.findViewById(R.id.imageView1);
            m_titleView = Default.this.findViewById(R.id.title);
            m_descriptionView = Default.this.findViewById(R.id.description);
            m_linearLayout = Default.this.findViewById(R.id.linearLayout);
            m_titleView.getTextSize();
            m_titleView.setText(ads.getTitle());
            m_descriptionView.setText(ads.getDescription());
            // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws on anything
            // else, which reaches the catch after the title and description have already been set.
            findViewById(R.id.linearLayout).setBackgroundColor(Color.parseColor(ads.getColorBackground()));
            m_titleView.setTextColor(Color.parseColor(ads.getColorTitle()));
            m_descriptionView.setTextColor(Color.parseColor(ads.getColorDescription()));
            new DownloadImageTask(m_ImageView).execute(ads.getImage_url());

            hideADS= ads.getHideGoogleAds() == 1;

            // Each click opens the banner link and sends feedback; the feedback goes through a new
            // JsonCaller with no listeners, so its reply is dropped.
            OnClickListener o = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(ads.getLink()));
                    m_context.startActivity(intent);
                    new JsonCaller().PostRequestAsync(context.getText(R.string.ads_server_feedback).toString(), "lang="+ Locale.getDefault().getLanguage() +"&position="+gpsCoords+"&appName="+getApplicationName(m_context));
                }
            };
            me.setOnClickListener(o);

            // Visibility is set only on the success path; on failure the catch hides just the
            // inner linearLayout.
            me.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            Log.d("bannerino", "step 7" + e.getMessage());
            try {
                Default.this.findViewById(R.id.linearLayout).setVisibility(View.GONE);
            }catch (Exception e1){}
        }

            }
        });
    }



	private void initViewPost() {
		initView( m_context );
	}

    private void initView(final Context context) {
        // Runs on JsonCaller's background thread, which is why enableBanner posts its work to the
        // UI thread.
        final JsonCaller.IdataReceived o = new JsonCaller.IdataReceived() {
            @Override
            public void DataReceived(Object sender, String data) {
                Gson gson = new Gson();
                // JsonCaller returns "" on a non-200 reply, and Gson yields null for empty input,
                // so that case stops at the null check; malformed JSON throws instead and ends in
                // the empty ErrorConnection.
                Banner ads = gson.fromJson(data, Banner.class);
                Log.d("bannerino", "DataReceived:" + data);
                if (ads==null || ads.getMyType() == Banner.BannerType.NONE)
                    return;
                Log.d("bannerino", "Step PP "+ads.getTitle());
                enableBanner(context, ads);


            }

            @Override
            public void ErrorConnection(Object sender, Throwable err) {
            }
        };
        // Computed before the request so the query and every later click carry the same position,
        // e.g. "45.46_9.19".
        gpsCoords = getGPS2(context);
        JsonCaller connection = new JsonCaller();
        connection.AddListener(o);
        try {
            // The body is form-style key=value pairs joined by "&", with the values inserted as
            // they are.
            connection.PostRequestAsync(context.getText(R.string.ads_server).toString(), "lang="+ Locale.getDefault().getLanguage() +"&position="+gpsCoords+"&appName="+getApplicationName(m_context));
        } catch (Exception e) {
        }
    }

    /**
     * A labelRes of 0 means the label is a literal in nonLocalizedLabel; otherwise it is resolved
     * through resources and so follows the device language.
     */
    public static String getApplicationName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return stringId == 0 ? context.getApplicationInfo().nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String getApplicationName2(Context context) {
        return (String) context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

	/**
	 * Reads only the network provider's cached fix and requests no new one. It returns "lat_long"
	 * (a fix at 45.46, 9.19 gives "45.46_9.19") and updates the static fields, or "none" when no
	 * fix is cached. The app needs location permission, since getLastKnownLocation otherwise
	 * throws SecurityException, and nothing here catches it.
	 */
	public String getGPS2(Context context) {
		String result="none";
        LocationManager mlocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location  mlocLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if( mlocLocation != null ){
            GPS_lat=mlocLocation.getLatitude();
            GPS_long=mlocLocation.getLongitude();
            result=GPS_lat+"_"+GPS_long;
        }
		return result;
	}
	
	/**
	 * Scans enabled providers from last to first and uses the first cached fix found. It returns
	 * "" rather than "none" when none exists and leaves the static fields untouched.
	 */
	public static String getGPS(Context context) {
	    LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = lm.getProviders(true);

	    /* Loop over the providers backwards and stop at the first known location */
	    Location l = null;
	    for (int i=providers.size()-1; i>=0; i--) {
	            l = lm.getLastKnownLocation(providers.get(i));
	            if (l != null) break;
	    }

	    double[] gps = new double[2];
	    if (l != null) {
	            gps[0] = l.getLatitude();
	            gps[1] = l.getLongitude();
	    }
	    if (l==null)
	    	return "";
	    return gps[0]+"_"+gps[1];
	}
	
	 

}
