/*
 * Shows a set of photos full screen, one page each, with a position counter and a caption.
 * readIntentExtras parses the "gambar" extra as a JSON array before initViews creates the pager.
 * The inner adapter reads that array and the shared typeface from the activity for every page it
 * builds. Each array element is expected to be an object whose "nama" value names the image to
 * load and whose "deskripsi_id" value is the caption.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.localytics.android.Localytics;
import com.dalvotix.patient.utensil.LoopViewPager;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import app.util.FontCache;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoViewerActivity extends AppCompatActivity {

    public LoopViewPager viewPager;
    /**
     * Parsed from the "gambar" extra; stays null if the extras are empty or the text is not a JSON
     * array.
     */
    public JSONArray images;
    public Typeface typeface;

    public int sdkVersion;

    /**
     * The typeface is loaded before the adapter is set because the pages the adapter builds apply
     * it; the status bar colour is set only on Lollipop and later, where setStatusBarColor exists.
     */
    public final void initViews() {

        viewPager = (LoopViewPager) findViewById(R.id.viewPagerImages);

        typeface = FontCache.loadTypeface(this, "HelveticaNeue");

        viewPager = (LoopViewPager) findViewById(R.id.viewPagerImages);
        viewPager.setAdapter(new ImagePagerAdapter(this));

        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP)
            w.setStatusBarColor(getResources().getColor(R.color.blue2));

    }

    public final void readIntentExtras() {

        if (!getIntent().getExtras().isEmpty()) {

            String dataImage = getIntent().getStringExtra("gambar");

            // A parse failure is only printed, which leaves images unset.
            try {
                images = new JSONArray(dataImage);
                Logger.info(images + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photoviewer);

        sdkVersion = Build.VERSION.SDK_INT;

        readIntentExtras();
        initViews();
    }

    @Override
    public void onResume() {

        super.onResume();

        Localytics.tagScreen("Photo Viewer");
    }

    /**
     * Builds each page in code rather than from a layout: a black RelativeLayout holding a
     * full-size image, a counter pinned to the bottom-right and a caption pinned to the
     * bottom-left.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        public Context context;

        public ImagePagerAdapter(Context context) {

            this.context = context;
            LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            // One page per array element.
            return images.length();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Just a container layout
            RelativeLayout layout = new RelativeLayout(container.getContext());

            // New a ImageView
            ImageView imageView = new ImageView(container.getContext());

            TextView counterLabel = new TextView(container.getContext());
            TextView descText = new TextView(container.getContext());

            layout.setBackgroundColor(Color.BLACK);

            RelativeLayout.LayoutParams counterLabelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            counterLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            counterLabelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // getDimension returns pixels as a float, which the cast truncates; the same 15dp
            // padding goes on all four sides of both labels.
            counterLabel.setPadding((int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp));

            counterLabel.setTextColor(container.getContext().getResources().getColor(R.color.white));
            counterLabel.setTextSize(18f);

            counterLabel.setLayoutParams(counterLabelParams);

            RelativeLayout.LayoutParams descTextParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            descTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The right margin makes the caption stop short of the right edge, where the counter
            // sits.
            descTextParams.rightMargin = (int)container.getContext().getResources().getDimension(R.dimen.thirtyfivedp);

            descText.setPadding((int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp),
                    (int)container.getContext().getResources().getDimension(R.dimen.fifteendp));

            descText.setTextColor(container.getContext().getResources().getColor(R.color.white));
            descText.setTextSize(18f);

            descText.setLayoutParams(descTextParams);

            // The image address is a fixed base followed by the element's "nama" value; the logo
            // drawable serves as both the placeholder and the error image.
            DrawableRequestBuilder<String> imageRequester = Glide.with(PhotoViewerActivity.this)
                    .load("https://images.example/" + images.optJSONObject(position).optString("nama"));

            imageRequester.placeholder(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            imageRequester.error(getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            imageRequester.animate(R.anim.activityfadein);
            imageRequester.into(imageView);

            counterLabel.setTypeface(typeface);
            descText.setTypeface(typeface);

            // The counter is one-based: page 0 of a five-item array reads "1/5".
            counterLabel.setText((position + 1) + "/" + images.length());
            descText.setText(images.optJSONObject(position).optString("deskripsi_id"));

            // The image is added first so that the two labels, added after it, draw on top of it.
            layout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.addView(counterLabel);
            layout.addView(descText);

            // As PagerAdapter requires, the page is added to the container and also returned as
            // its key, so isViewFromObject only has to compare identity and destroyItem removes
            // that same view.
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
