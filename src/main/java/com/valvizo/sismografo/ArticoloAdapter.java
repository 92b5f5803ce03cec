/*
 * Turns an array of earthquake records into list rows showing date, location and magnitude, and
 * reuses recycled rows through a ViewHolder stored as each view's tag.
 */
package com.valvizo.sismografo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvizo.sismografo.Pojo.TerremotoInfo;

import java.text.SimpleDateFormat;

public class ArticoloAdapter extends ArrayAdapter<TerremotoInfo>
{
	public ArticoloAdapter(Context context, int viewResourceId, TerremotoInfo[] objects)
	{
		super(context, viewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getOptimizedView(position, convertView, parent);
	}

	public View getOptimizedView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		TerremotoInfo rowItem = getItem(position);

		SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");

		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Rows always use R.layout.row; the resource id given to the constructor only reaches
			// the base class.
			convertView = inflater.inflate(R.layout.row, null);
			holder = new ViewHolder();

			holder.dateTXT = convertView.findViewById(R.id.dataTextView);
			holder.locationTXT = convertView.findViewById(R.id.locationTextView);
			holder.magnitudoTXT = convertView.findViewById(R.id.magnitudoTextView);


			// The tag lets recycled rows skip the three findViewById lookups.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every field is set on each call, because a recycled row still shows its previous item.
		holder.dateTXT.setText(rowItem.getDate());
		holder.locationTXT.setText(rowItem.getLocation());
		holder.magnitudoTXT.setText(rowItem.getMagnitudo());

		return convertView;
	}


	/**
	 * Holds the view references of one row.
	 */
	public class ViewHolder
	{
		public TextView dateTXT;
		public TextView locationTXT;
		public TextView magnitudoTXT;
		public String link;
	}
}
