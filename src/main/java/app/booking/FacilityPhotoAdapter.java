/*
 * Supplies a RecyclerView with facility photos from a JSONArray, showing no more than four items.
 * onCreateViewHolder inflates one photo layout per holder and caches its ImageView.
 * onBindViewHolder starts a Glide load for the bound position, using the element's "gambar" value
 * appended to a fixed base path.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.FontCache;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalvotix.patient.R;

import org.json.JSONArray;

public class FacilityPhotoAdapter extends RecyclerView.Adapter<FacilityPhotoAdapter.FacilityViewHolder> {

    public Context context;
    public JSONArray facilities;

    public FacilityPhotoAdapter(Context context, JSONArray facilities) {
        this.context = context;
        this.facilities = facilities;
        FontCache.loadTypeface(context, "HelveticaNeue");
    }

    // Shows at most four facilities
    @Override
    public int getItemCount() {
        // For example, 6 facilities give 4 items and 3 give 3, so onBindViewHolder never sees a
        // position above 3.
        if (facilities.length() > 4) {
            return 4;
        } else {
            return facilities.length();
        }
    }

    @Override
    public FacilityPhotoAdapter.FacilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_hospitaldetail_fasilitas, parent, false);
        return new FacilityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FacilityPhotoAdapter.FacilityViewHolder holder, int position) {
        // A missing "gambar" key adds "" to the path. into() replaces any load still bound to a
        // recycled ImageView, so fast scrolling does not leave a stale photo.
        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load("https://s3-us-west-2.amazonaws.com/general-icon/" + facilities.optJSONObject(position).optString("gambar"));

        // The same drawable is passed to both placeholder and error.
        builder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.error(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.animate(R.anim.activityfadein);
        builder.into(holder.imageView);
    }

    /**
     * The holder is an inner class, so it keeps a reference to the adapter. It looks up its image
     * view only once, at construction.
     */
    public class FacilityViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public FacilityViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.imgFasilitas);
        }
    }
}
