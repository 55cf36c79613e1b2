/*
 * Shows registered clinics as list rows with a name, a street-and-city line, a round logo and a
 * banner image, one JSON object per row. onBindViewHolder pulls these fields from the object at
 * the row's position and passes the image paths to Glide, which loads them in the background with
 * a placeholder color, an error drawable and a fade-in animation. The clinics array stays shared
 * with the caller until replaceClinics swaps it, and appendClinics adds to it in place and reports
 * each insertion. Taps reach the caller's ItemClickListener with the row position, and getClinicId
 * turns that position into the clinic id.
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

import com.dalvotix.patient.R;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;

import app.callback.ItemClickListener;
import app.util.FontCache;
import app.util.Logger;

public class RegisteredClinicAdapter extends RecyclerView.Adapter<RegisteredClinicAdapter.ClinicViewHolder> {

    public Context context;
    public ItemClickListener itemClickListener;

    public Typeface fontRegular, fontBold;
    /**
     * appendClinics writes into this same array, so an array passed in by the caller grows along
     * with the adapter.
     */
    public JSONArray clinics;
    public String clinicName;
    public String address;
    public String logoUrl;
    public String bannerUrl;

    public RegisteredClinicAdapter(Context context, ItemClickListener itemClickListener, JSONArray clinics) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.clinics = clinics;

        fontRegular = FontCache.loadTypeface(context, "HelveticaNeue");
        context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public void onBindViewHolder(final ClinicViewHolder holder, int position) {

        clinicName = clinics.optJSONObject(position).optString("nama");
        // The address is jalan and city joined by a comma and a space. Each row must have an
        // alamat object, since optJSONObject returns null when it is absent.
        address = clinics.optJSONObject(position).optJSONObject("alamat").optString("jalan")+", "+
                clinics.optJSONObject(position).optJSONObject("alamat").optString("city");
        logoUrl = clinics.optJSONObject(position).optString("logo");
        // The banner path is the nama of the first gambar entry, or an empty string when the array
        // has no entries. The gambar array itself must be present.
        bannerUrl = clinics.optJSONObject(position).optJSONArray("gambar").length()>0
                ? clinics.optJSONObject(position).optJSONArray("gambar").optJSONObject(0).optString("nama"): "";

        holder.nameText.setText(clinicName);
        holder.addressText.setText(address);
        holder.nameText.setTypeface(fontBold);
        holder.addressText.setTypeface(fontRegular);

        // Any exception while building or starting the two image requests is logged and dropped,
        // so the row keeps its text even when the images cannot be requested.
        try {
            // Image paths in the data are relative and are appended to a fixed storage base.
            DrawableRequestBuilder<String> logoRequest = Glide.with(context).load("https://storage.example/public-assets/"+ logoUrl);
            logoRequest.placeholder(context.getResources().getColor(R.color.blue3));
            logoRequest.error(context.getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            logoRequest.animate(R.anim.activityfadein);
            logoRequest.into(holder.logoImage);

            // Uses the same base and placeholder as the logo but its own error drawable.
            DrawableRequestBuilder<String> bannerRequest = Glide.with(context).load("https://storage.example/public-assets/"+ bannerUrl);
            bannerRequest.placeholder(context.getResources().getColor(R.color.blue3));
            bannerRequest.error(context.getResources().getDrawable(R.drawable.image_banner_test));
            bannerRequest.animate(R.anim.activityfadein);
            bannerRequest.into(holder.bannerImage);
        } catch (Exception e) {
            Logger.error("error image");
        }

    }

    @Override
    public int getItemCount() {
        return clinics.length();
    }

    @Override
    public ClinicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_home_base_registered_clinic, parent, false);

        final ClinicViewHolder holder = new ClinicViewHolder(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a recycled holder reports its current
                // row, or RecyclerView.NO_POSITION while an update is pending.
                itemClickListener.onItemClick(view, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public void replaceClinics(JSONArray newClinics) {
        clinics = newClinics;
        // A full refresh, because the new array can differ from the old one in length and order.
        notifyDataSetChanged();
    }

    public String getClinicId(int position) {
        // Returns the row's id, or an empty string when the row has none. The position must lie
        // inside the array.
        return clinics.optJSONObject(position).optString("id");
    }

    public void appendClinics(JSONArray newClinics) {
        // Each new clinic goes onto the end and is announced as one insertion at the new last
        // index. With 3 rows, a batch of 2 is announced at 3 and then at 4.
        for (int i = 0; i < newClinics.length(); i++) {
            clinics.put(newClinics.optJSONObject(i));
            Logger.info("log showshow1 "+ newClinics);
            notifyItemInserted(clinics.length() - 1);
        }
    }

    /**
     * Caches the banner, logo, name and address views, looked up once per inflated row so binds
     * can reuse them.
     */
    public class ClinicViewHolder extends RecyclerView.ViewHolder {
        public ImageView bannerImage;
        public CircleImageView logoImage;
        public TextView nameText;
        public TextView addressText;

        public ClinicViewHolder(View itemView) {
            super(itemView);
            bannerImage = itemView.findViewById(R.id.imgRegisteredClinic);
            logoImage = itemView.findViewById(R.id.imgLogo);
            nameText = itemView.findViewById(R.id.txtClinicName);
            addressText = itemView.findViewById(R.id.txtAddress);
        }
    }

}
