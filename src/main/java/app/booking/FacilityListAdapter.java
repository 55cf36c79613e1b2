/*
 * Lists facilities from a JSONArray. Each row shows a name in the chosen language and an icon
 * loaded from a remote path. Rows are recycled through a FacilityItemHolder stored as the view
 * tag, and every row shares the typeface and preference file fetched once in the constructor.
 * setItems replaces the array and triggers a redraw, and getCount reads its length, so the array
 * must be non-null.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.FontCache;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalvotix.patient.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacilityListAdapter extends BaseAdapter {
    public Context context;
    public JSONArray items;
    public Typeface typeface;

    public SharedPreferences prefs;

    public FacilityListAdapter(Context context, JSONArray items) {
        this.context = context;
        this.items = items;

        // Loaded once here, so each newly inflated row reuses this one instance instead of
        // fetching it per row.
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        prefs = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        FacilityListAdapter.FacilityItemHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_hospitaldetailfacility, viewGroup, false);
            holder = new FacilityListAdapter.FacilityItemHolder();

            holder.iconImage = (ImageView) convertView.findViewById(R.id.imgFasilitas);
            holder.nameText = (TextView) convertView.findViewById(R.id.txtFasilitas);

            holder.nameText.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (FacilityListAdapter.FacilityItemHolder) convertView.getTag();
        }

        // Facility name follows the app language setting
        if (prefs.getString("language", "en").equalsIgnoreCase("en")) {
            // English reads "nama_en", and any other stored language, for example "id", reads
            // "nama_id". optString gives "" for a missing key, so the row then shows blank.
            holder.nameText.setText(items.optJSONObject(index).optString("nama_en"));
        } else {
            holder.nameText.setText(items.optJSONObject(index).optString("nama_id"));
        }

        // The icon path is a fixed base path followed by the element's "icon" value. Glide shows
        // the bundled drawable while loading and again on failure, then fades the image in with
        // activityfadein. Calling into() on a recycled ImageView replaces any earlier request
        // bound to it, so a reused row does not keep a previous facility's icon.
        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load("https://s3-us-west-2.amazonaws.com/general-icon/" + items.optJSONObject(index).optString("icon"));
        builder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.error(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.animate(R.anim.activityfadein);
        builder.into(holder.iconImage);

        return convertView;
    }

    public static class FacilityItemHolder {
        public ImageView iconImage;
        public TextView nameText;
    }
}
