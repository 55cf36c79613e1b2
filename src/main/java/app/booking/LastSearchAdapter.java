/*
 * Feeds an AdapterView with recent searches kept as two parallel lists, values and categories,
 * both read at the same offset counted from the end. getView reuses the holder tagged on a
 * recycled row or inflates a row and tags a new one, then sets the label and picks a stethoscope
 * icon for categories "spesialis" or "nama" and a marker icon otherwise. clear replaces both lists
 * and refreshes.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotix.patient.R;

import java.util.ArrayList;

import app.util.FontCache;

public class LastSearchAdapter extends BaseAdapter
{
    public static class LastSearchViewHolder
    {
        public TextView labelView;
        public ImageView iconView;
    }

    public Context context;
    public ArrayList<String> values;
    public ArrayList<String> categories;
    public Typeface typeface;

    public LastSearchAdapter(Context context, ArrayList<String> values, ArrayList<String> categories)
    {
        super();
        this.context = context;
        this.values = values;
        this.categories = categories;

        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    // Entries are shown newest first, so positions are read from the end of the lists.
    public String getValueAt(int position)
    {
        return values.get(values.size() - 1 - position);
    }

    public void clear()
    {
        // New lists are assigned, so the lists passed to the constructor keep their contents.
        values = new ArrayList<String>();
        categories = new ArrayList<String>();

        notifyDataSetChanged();
    }

    public String getCategoryAt(int position)
    {
        // With three entries, position 0 reads index 2 in both lists. getCount uses values alone,
        // so categories needs at least as many entries.
        return categories.get(categories.size() - 1 - position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LastSearchViewHolder holder;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;
        if(view == null)
        {
            view = inflater.inflate(R.layout.adapter_searchlocation_lastsearch, parent, false);
            holder = new LastSearchViewHolder();
            holder.labelView = (TextView) view.findViewById(R.id.txtLastSearched);
            holder.iconView = (ImageView) view.findViewById(R.id.imgMarker);

            // Typeface is set only on inflation; reused rows keep it from their holder.
            holder.labelView.setTypeface(typeface);

            view.setTag(holder);
        }
        else
        {
            holder = (LastSearchViewHolder)view.getTag();
        }
        holder.labelView.setText(values.get(values.size() - 1 - position));
        String category = categories.get(categories.size() - 1 - position);
        // Any other category, including an empty one, shows the marker icon.
        if(category.equalsIgnoreCase("spesialis") || category.equalsIgnoreCase("nama"))
        {
            holder.iconView.setImageResource(R.drawable.ic_stetoskop_black_24dp);
        }
        else
        {
            holder.iconView.setImageResource(R.drawable.ic_marker_black_24dp);
        }

        return view;
    }

    @Override
    public int getCount()
    {
        return values.size();
    }

    @Override
    public Object getItem(int position)
    {
        return values.get(values.size() - 1 - position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }
}
