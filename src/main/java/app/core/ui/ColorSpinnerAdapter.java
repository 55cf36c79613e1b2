/*
 * Spinner adapter over a string array that styles each row as a TextView with a HelveticaNeue
 * typeface from FontCache. The text is red2 where the matching highlights entry is true and blue2
 * otherwise. getView and getDropDownView both go through bindView, which reuses the given row or
 * inflates the requested layout. The closed spinner shows the item currently selected in the
 * parent AdapterView, whatever position it is asked for.
 */
package app.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.util.FontCache;

import com.dalvotix.patient.R;

public class ColorSpinnerAdapter extends ArrayAdapter<String>
{

	public String[] items;
	/**
	 * Parallel to items and may be null, which means no row is highlighted; when present it needs
	 * an entry for every position bindView is given.
	 */
	public boolean[] highlights;
	public Activity activity;
	public String textStyle = "";

	public ColorSpinnerAdapter(Activity activity, int resource, String[] items, boolean[] highlights, Resources res, int color, String textStyle)
	{

		super(activity, resource, items);
		this.items = items;
		this.highlights = highlights;
		this.activity = activity;

		// A null textStyle keeps the empty default, so the equalsIgnoreCase check in bindView
		// never runs on null.
		if (textStyle != null)
		{
			this.textStyle = textStyle;
		}
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// The parent must be an AdapterView for this cast; a spinner with nothing selected passes
		// its invalid position on to bindView.
		return bindView(((AdapterView) parent).getSelectedItemPosition(), convertView, parent, R.layout.dialog_categoryspinner);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	public final View bindView(int position, View rowView, ViewGroup parent, int adapterViewResourceId)
	{

		if (rowView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(activity);
			rowView = inflater.inflate(adapterViewResourceId, parent, false);
		}
		// The root of whichever layout is inflated must itself be a TextView, or this cast fails.
		TextView textView = (TextView) rowView;
		textView.setTextColor(highlights != null && highlights[position] ? activity.getResources().getColor(R.color.red2) : activity.getResources().getColor(R.color.blue2));
		// The "black2" style overrides either highlight colour and sets the text size to 16 sp.
		if (textStyle.equalsIgnoreCase("black2"))
		{
			textView.setTextColor(activity.getResources().getColor(R.color.black2));
			textView.setTextSize(16);
		}
		Typeface typeface = FontCache.loadTypeface(activity, "HelveticaNeue");
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTypeface(typeface);
		textView.setText(items[position]);
		return rowView;
	};

}
