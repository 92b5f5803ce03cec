/*
 * Lists recent earthquakes near the saved position. onCreate starts LongOperation, whose worker
 * thread builds a query for the event web service, fetches the reply synchronously and parses its
 * XML into TerremotoInfo objects. The outcome goes into array, where null means failure and an
 * empty array means no events. onPostExecute, back on the UI thread, then either fills the list
 * through ArticoloAdapter or shows a message. A successful fetch also hands the list to the parent
 * TabActivit and enables its map tab.
 */
package com.valvizo.sismografo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvizo.sismografo.Pojo.TerremotoInfo;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class EarthQuakeActivity extends Activity
{
	ListView m_listView;
	TerremotoInfo[] array = null;
    TextView m_helpView;
	boolean isGPSEnabled = true;

	EditText m_EditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_filter);

		m_listView = findViewById(R.id.keylistView1);
        m_this = this;
        m_helpView = findViewById(R.id.textView1);
        new LongOperation().execute("");
	}

	/**
	 * Rewrites the first element whose tag contains " xmlns" as a bare element, replacing both its
	 * opening and closing tags. Example: <q:root xmlns:q="..."> ... </q:root> becomes <root> ...
	 * </root>. That element must be written as prefix:name followed by a space, and String.replace
	 * rewrites every identical copy of both tags.
	 */
	public String clearNamespace(String input) {
		// trova tag iniziale i suoi limiti
		//  <quakeml:eventParameters .... >
		//  <eventParameters>
		// leggere il prefisso
		// leggere il localname
		// <event/>
		Integer ind_0 = input.indexOf(" xmlns");
		if(ind_0 == -1)
			return input;

		Integer ind_1 = input.indexOf(">",ind_0);
		Integer lim_0 = input.lastIndexOf("<",ind_0);
		Integer lim2_0 = input.indexOf(":",lim_0);
		Integer lim3_0 = input.indexOf(" ",lim_0);
		String prefisso = input.substring(lim_0 + 1,lim2_0);
		String prefisso2 = input.substring(lim_0 + 1,lim3_0);
		String localname = input.substring(lim2_0 + 1,lim3_0);
		String oldTag = input.substring(lim_0,ind_1+1);
		String closeTagOld =  "</"+ prefisso2+">";
		String closeTagNew =  "</"+ localname+">";
		String newTag = "<" + localname + ">";
		input = input.replace(oldTag, newTag);
		input = input.replace(closeTagOld,closeTagNew);
		return input;
	}




	/**
	 * Returns null for an empty reply; otherwise it returns a list that may be partial, since any
	 * error stops parsing and keeps the events read so far.
	 */
	public List<TerremotoInfo> deserialize(String xml) {
        if(xml.isEmpty())
            return  null;
	    xml = clearNamespace(xml);
		List<TerremotoInfo> terremoti = new ArrayList<TerremotoInfo>();
		XPath xpath = XPathFactory.newInstance().newXPath();
		InputSource inputSource = new InputSource(new StringReader(xml));
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Event times are read as UTC and reformatted by newDate in the device's default time
		// zone, e.g. 12:00:00 UTC shows as 14:00:00 in a UTC+2 zone.
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date upd = null;

			NodeList events = (NodeList) xpath.evaluate("//event", inputSource,XPathConstants.NODESET);
			for (int i = 0; i < events.getLength(); i++)
			{
				TerremotoInfo terr = new TerremotoInfo();
				Element event = (Element) events.item(i);
				
				terr.setLocation(xpath.evaluate("description/text", event).trim());
				upd = time.parse(xpath.evaluate("origin/time/value", event));

				terr.setDate(newDate.format(upd));
				terr.setLatitude(Double.parseDouble(xpath.evaluate("origin/latitude/value", event).trim()));
				terr.setLongitude(Double.parseDouble(xpath.evaluate("origin/longitude/value", event).trim()));
				// Magnitude stays a trimmed string, as given in the reply.
				terr.setMagnitudo(xpath.evaluate("magnitude/mag/value", event).trim());
			
				terremoti.add(terr);
			}
		} catch (Throwable t) {
			Log.d("",t.getMessage());
		}

		return terremoti;
	}
	
	/**
	 * Asynchronous variant with a fixed query: the listener parses the reply and shows it
	 * directly, and connection errors are ignored.
	 */
	private void checkTerremoti()
	{
		JsonCaller.IdataReceived terremoti = new JsonCaller.IdataReceived() {
			
			@Override
			public void DataReceived(Object sender,String string) {
				List<TerremotoInfo> terremoti = deserialize(string);
				TerremotoInfo[] arr = terremoti.toArray(new TerremotoInfo[terremoti.size()]);
				ShowList(arr);
			}

			@Override
			public void ErrorConnection(java.lang.Object sender, Throwable t) { }
		};

		JsonCaller jc = new JsonCaller();
		jc.AddListener(terremoti);
		jc.GetRequestAsync("http://webservices.rm.ingv.it/fdsnws/event/1/query?starttime=2016-08-31T00:00:00&endtime=2016-08-31T23:59:59&limit=5&orderby=time&minlat=39.0&maxlat=43.0&minlon=10.0&maxlon=14.0&minmag=2");
	}
	private void checkTerremotiSync() throws Throwable
	{
		double lat = PreferredSettings.lat;
		double lng = PreferredSettings.lng;

		StringBuilder sb_WS = new StringBuilder();
		JsonCaller jc = new JsonCaller();

		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");

		java.util.Date data = new java.util.Date();
        // two days before now
        java.util.Date data2 = new java.util.Date(data.getTime() - 172800000L);

        System.out.println(time.format(new Date()));

		sb_WS.append("http://webservices.rm.ingv.it/fdsnws/event/1/query?starttime=");
		sb_WS.append(time.format(data2));
		sb_WS.append("T00:00:00&endtime=");
        sb_WS.append(time.format(data));
        // The window runs from midnight two days ago to the end of today, in the device's zone,
        // with at most 40 events ordered by time.
        sb_WS.append("T23:59:59&limit=40&orderby=time");


		if(isGPSEnabled)
		{
			// A box of ±2 degrees latitude and ±4 degrees longitude around the saved position;
			// e.g. lat 42.0 and lng 12.5 give 40.0–44.0 and 8.5–16.5.
			sb_WS.append("&minlat=" + String.valueOf(lat - 2.0));
			sb_WS.append("&maxlat=" + String.valueOf(lat + 2.0));
			sb_WS.append("&minlon=" + String.valueOf(lng - 4.0));
			sb_WS.append("&maxlon=" + String.valueOf(lng + 4.0));
		}

		try
		{
				// An empty reply makes deserialize return null, which becomes an empty array
				// below.
				List<TerremotoInfo> terremoti = deserialize(jc.GetRequest(sb_WS.toString()));
				if(terremoti!= null)
				{
					array = terremoti.toArray(new TerremotoInfo[terremoti.size()]);
					// Assumes the activity is hosted by a TabActivit; a different or missing
					// parent throws, and the catch turns that into array = null.
					TabActivit.lista = terremoti;
					((TabActivit) getParent()).enableMapTab();
				}
				else
				{
					array = new TerremotoInfo[0];
				}
		}
		catch (Exception e)
		{
			// null tells onPostExecute that the service could not be reached or read.
			array = null;
		}
	}

	public void help_click(View view)
	{
	    m_helpView.setVisibility(View.VISIBLE);
	}

	public void button_click(View view)
	{
		// Only non-blank input is added, but it is stored untrimmed.
		if(m_EditText.getText().toString().trim().length() > 0)
		{
			lista.add(m_EditText.getText().toString());
			m_EditText.setText("");
			((ArrayAdapter)m_listView.getAdapter()).notifyDataSetChanged();
		}
	}


	/** Set up the {@link android.app.ActionBar}. */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    List<String> lista;
    ArrayAdapter arrayAdapter;
    Context m_this;

    private class LongOperation extends AsyncTask<String, Void, String>
    {

        protected void onPreExecute()
        {
        }

        /**
         * Runs on a worker thread; checkTerremotiSync records its outcome in array, so a throwable
         * is dropped here.
         */
        protected String doInBackground(String... paths)
        {
            try
            {
                checkTerremotiSync();
            }
            catch (Throwable throwable)
            {
            }
            return "";
        }


        /**
         * Runs on the UI thread after doInBackground; it hides the waiting indicator, then uses
         * array to choose between the list, the no-service message and the no-earthquakes message.
         */
        protected void onPostExecute(String result)
        {
            findViewById(R.id.waiting).setVisibility(View.GONE);
            if(array == null)
            {
                m_helpView.setText(getResources().getString( R.string.webservice_no_available));
            }
            else
            {
                if(array.length > 0)
                {
                    ShowList(array);
                }
                else
                {
                    m_helpView.setText(getResources().getString( R.string.no_terremoti_around));
                }
            }
        }

        protected void onProgressUpdate(Void... values)
        {

        }
    }

	/**
	 * Each call builds a new adapter over the given array, using m_this, the activity set in
	 * onCreate.
	 */
	private void ShowList(TerremotoInfo[] lst)
	{
		ArticoloAdapter arrayAdapter = new ArticoloAdapter(m_this, R.layout.filter_row,lst);
		m_listView.setAdapter(arrayAdapter);
	}
}
