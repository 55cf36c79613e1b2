/*
 * RecyclerView adapter that renders up to four entries of a facilities JSON array, each as an icon
 * plus a name. Each row's icon is fetched with Glide from a remote icon path built from the
 * entry's "icon" field. Its label comes from "nama_id". The typeface is loaded once in the
 * constructor and applied on every bind.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalvotix.patient.R;

import app.util.FontCache;

import org.json.JSONArray;

public class FacilityAdapter extends RecyclerView.Adapter<FacilityAdapter.FacilityViewHolder> {

    public Context context;
    public JSONArray facilities;
    public Typeface typeface;

    public FacilityAdapter(Context context, JSONArray facilities) {
        this.context = context;
        this.facilities = facilities;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    @Override
    public int getItemCount() {
        // Caps the row count at four: a 7-element array shows 4 rows, a 3-element array shows 3.
        // Positions above 3 are never bound.
        if(facilities.length() > 4) {
            return 4;
        } else {
            return facilities.length();
        }
    }

    @Override
    public void onBindViewHolder(FacilityViewHolder holder, int position) {
        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load("https://icons.example/general-icon/" + facilities.optJSONObject(position).optString("icon"));
        // The same padded app icon serves as the placeholder while loading and as the fallback
        // when the download fails, so the icon slot always shows something.
        builder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.error(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.animate(R.anim.activityfadein);
        builder.into(holder.icon);

        holder.name.setTypeface(typeface);

        holder.name.setText(facilities.optJSONObject(position).optString("nama_id"));
    }

    @Override
    public FacilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_hospitaldetail_fasilitas, parent, false);

        return new FacilityViewHolder(view);
    }

    public class FacilityViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;

        public FacilityViewHolder(View view) {
            super(view);
            icon = (ImageView)view.findViewById(R.id.imgFasilitas);
            name = (TextView)view.findViewById(R.id.txtFasilitas);
        }
    }
}
