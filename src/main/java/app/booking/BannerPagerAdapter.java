/*
 * Pages banner images for a ViewPager from a JSON array, loading each entry's "gambar" path from a
 * fixed storage host with Glide, or a single built-in promo image when the array is empty.
 * getCount, instantiateItem and destroyItem all depend on banners, and the inflated item view
 * itself is the key object the pager tracks.
 */
package app.booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import com.dalvotix.patient.R;

import org.json.JSONArray;

public class BannerPagerAdapter extends PagerAdapter {
    public Context context;
    public LayoutInflater inflater;
    public JSONArray banners = new JSONArray();
    /**
     * Recomputed on every getCount call; it starts at 1, matching the single page shown for an
     * empty array.
     */
    public int count = 1;

    public BannerPagerAdapter(Context context, JSONArray banners) {
        this.context = context;
        this.banners = banners;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // Item count; a single placeholder page when there are no banners
    @Override
    public int getCount() {
        // For example, 3 banners give 3 pages, while 0 banners still give 1 so the pager shows the
        // placeholder.
        count = (this.banners.length() != 0) ? this.banners.length() : 1;
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The returned key is the inflated root, so this cast assumes the adapter_homebanner root
        // is a LinearLayout.
        return view == ((LinearLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.adapter_homebanner, container,
                false);

        // Locate the ImageView in adapter_homebanner.xml
        ImageView imageBanner = (ImageView) itemView.findViewById(R.id.imgBanner);

        if(this.banners.length() != 0) {
            // position indexes banners directly, which fits because getCount equals
            // banners.length() whenever the array is non-empty.
            DrawableRequestBuilder<String> builder = Glide.with(context)
                    .load("https://s3-ap-southeast-1.amazonaws.com/public-caremate/" + banners.optJSONObject(position).optString("gambar"));
            // Asign drawable to imageview

            builder.placeholder(context.getResources().getDrawable(
                    R.drawable.dalvotix_icon_padding));
            // The placeholder shows while loading and the error drawable if the load fails;
            // fitCenter scales the whole image inside the view.
            builder.error(context.getResources().getDrawable(
                    R.drawable.dalvotix_new_logo_x));
            builder.fitCenter();
            builder.into(imageBanner);
        } else {
            imageBanner.setImageResource(R.drawable.temppromo);
        }

        // Add adapter_homebanner.xml to the container
        container.addView(itemView);

        // The pager expects instantiateItem to add the view to the container itself before
        // returning it as the key.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the item view from the container
        container.removeView((LinearLayout) object);

    }
}
