/*
 * RecyclerView adapter that renders a list of hospitals held in one mutable JSON array, one row
 * per element. Binding reads each element's image list, address, price, type, ownership, class and
 * flags, and buildHospitalInfo turns type, ownership and class into a localized info line. The
 * array can be replaced wholesale (setHospitals, clear), appended to (addHospitals) or edited per
 * row (setRecommendation). Each of these sends the matching change notification so that rows
 * rebind from the array. Row taps are forwarded to the supplied ItemClickListener with the row's
 * current adapter position.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalvotix.patient.R;

import app.callback.ItemClickListener;
import app.util.AppUtils;
import app.util.FontCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalListAdapter extends RecyclerView.Adapter<HospitalListAdapter.HospitalViewHolder> {

    public Context context;
    public JSONArray hospitals;
    public Typeface regularTypeface, boldTypeface;
    public ItemClickListener listener;
    /**
     * Per-row values written on every bind and overwritten by the next one; they hold whatever the
     * most recently bound row contained.
     */
    public Double price;
    public boolean inpatient;
    public String address, hospitalType, ownership, hospitalClass;

    public HospitalListAdapter(Context context , ItemClickListener listener, JSONArray hospitals){
        this.context = context;
        this.listener = listener;
        this.hospitals = hospitals;

        regularTypeface = FontCache.loadTypeface(context,"HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(context,"HelveticaNeueBold");
        SharedPreferences preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public void onBindViewHolder(final HospitalViewHolder holder, final int position) {
        String hospitalImage="";
        // An image is loaded only when "gambar" exists and its first element is not null; that
        // element's "nama" is appended to the hospital image path. Otherwise any pending Glide
        // request on the recycled view is cleared before the illustration is set, so a download
        // started for a previous row cannot land in this one.
        if(hospitals.optJSONObject(position).has("gambar") &&
                !hospitals.optJSONObject(position).optJSONArray("gambar").isNull(0)) {
            hospitalImage = hospitals.optJSONObject(position).optJSONArray("gambar").optJSONObject(0).optString("nama");

            DrawableRequestBuilder<String> builder = Glide.with(context)
                    .load("https://images.example/hospitals/" + hospitalImage);
            builder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_new_logo_x));
            builder.error(context.getResources().getDrawable(R.drawable.illustrasi_klinik));
            builder.animate(R.anim.activityfadein);
            builder.into(holder.hospitalImage);
        } else {
            Glide.clear(holder.hospitalImage);
            holder.hospitalImage.setImageDrawable(context.getResources().getDrawable(R.drawable.illustrasi_klinik));
        }

        // The address reads "district, city": district "North" and city "Harbor" give "North,
        // Harbor".
        address = hospitals.optJSONObject(position).optJSONObject("alamat").optString("district")+", "+
                hospitals.optJSONObject(position).optJSONObject("alamat").optString("city");
        // optDouble returns NaN when "harga" is missing or not numeric.
        price = hospitals.optJSONObject(position).optDouble("harga");
        hospitalType = hospitals.optJSONObject(position).optString("tipe");
        ownership = hospitals.optJSONObject(position).optString("jenis");
        hospitalClass = hospitals.optJSONObject(position).optString("kelas_instansi");
        inpatient = hospitals.optJSONObject(position).optBoolean("level_inpatient");

        holder.addressText.setTypeface(regularTypeface);
        holder.nameText.setTypeface(boldTypeface);
        holder.recommendationText.setTypeface(regularTypeface);
        holder.verifiedText.setTypeface(regularTypeface);

        // Adds 89000 to the price before formatting, so a price of 150000 passes 239000 to
        // formatRupiah. The strikethrough span then covers the whole text, from index 0 to its
        // length.
        String strikePrice = AppUtils.formatRupiah(price+89000) + " / "+context.getResources().getString(R.string.night);
        Spannable priceStrikethrough = new SpannableString(strikePrice);
        priceStrikethrough.setSpan(new StrikethroughSpan(), 0, priceStrikethrough.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Visibility is set in both branches because holders are recycled. Setting only GONE would
        // leave a reused row hiding the badge for a verified hospital.
        if(!hospitals.optJSONObject(position).optBoolean("is_verified")){
            holder.verifiedText.setVisibility(View.GONE);
            holder.verifiedIcon.setVisibility(View.GONE);
        } else {
            holder.verifiedText.setVisibility(View.VISIBLE);
            holder.verifiedIcon.setVisibility(View.VISIBLE);
        }

        if (inpatient) {
            holder.bookableText.setVisibility(View.VISIBLE);
        } else {
            holder.bookableText.setVisibility(View.GONE);
        }

        String normal = AppUtils.formatRupiah(price)+ " /"+context.getResources().getString(R.string.night);
        holder.nameText.setText(hospitals.optJSONObject(position).optString("nama"));
        holder.addressText.setText(address);
        holder.typeText.setText(buildHospitalInfo(hospitalType, ownership, hospitalClass));

        holder.verifiedText.setText(context.getResources().getString(R.string.verified_hospital));
        holder.recommendationText.setText(hospitals.optJSONObject(position).optString("rekomendasi"));

        // The heart icon follows "clickRekomendasi", which setRecommendation writes into the
        // element before asking for a rebind.
        if(hospitals.optJSONObject(position).optBoolean("clickRekomendasi")){
            holder.recommendationIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
        } else {
            holder.recommendationIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));
        }
    }

    /**
     * Maps raw hospital fields to localized words and formats them into R.string.hospital_info,
     * with an empty fourth argument. Every "Spesialisasi " occurrence is removed first, so
     * "Spesialisasi Bersalin" becomes "Bersalin" and then the maternity string. "Ibu dan Anak"
     * maps to mother_and_child, and every other type maps to general. Ownership "Pemerintah" gives
     * state, and anything else gives privat. Class letters A through D, in any case, become the
     * hospital string; other class values pass through unchanged.
     */
    public final String buildHospitalInfo(String type, String ownership, String hospitalClass) {
        if (type.contains("Spesialisasi ")) {
            type = type.replace("Spesialisasi ", "");
        }

        if (type.equalsIgnoreCase("Ibu dan Anak")) {
            type = context.getResources().getString(R.string.mother_and_child);
        } else if (type.equalsIgnoreCase("Bersalin")) {
            type = context.getResources().getString(R.string.maternity);
        } else {
            type = context.getResources().getString(R.string.general);
        }
        if (ownership.equalsIgnoreCase("Pemerintah")) {
            ownership = context.getResources().getString(R.string.state);
        } else {
            ownership = context.getResources().getString(R.string.privat);
        }
        if (hospitalClass.equalsIgnoreCase("A") || hospitalClass.equalsIgnoreCase("B") || hospitalClass.equalsIgnoreCase("C") || hospitalClass.equalsIgnoreCase("D")) {
            hospitalClass = context.getResources().getString(R.string.hospital);
        }

        return context.getResources().getString(R.string.hospital_info, type, ownership, hospitalClass, "");
    }

    /**
     * Appends each new element to the existing array and notifies one insertion per element at the
     * new last index. With 10 rows and 3 new ones, insertions are notified at 10, 11 and 12. The
     * array held by the adapter, the same reference that was passed in, is modified in place.
     */
    public void addHospitals(JSONArray newHospitals) {
        for (int i = 0; i < newHospitals.length(); i++) {
            hospitals.put(newHospitals.optJSONObject(i));
            notifyItemInserted(hospitals.length() - 1);
        }
    }

    /**
     * Edits the row's JSON object in place and asks RecyclerView to rebind only that position, so
     * onBindViewHolder picks up the new text and icon.
     */
    public void setRecommendation(int pos,String rec, boolean clickRekomendasi){
        JSONObject hospital = hospitals.optJSONObject(pos);

        try {
            hospital.put("rekomendasi", rec);
            hospital.put("clickRekomendasi", clickRekomendasi);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        notifyItemChanged(pos);
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero rows.
        return hospitals != null ? hospitals.length() :  0;
    }

    @Override
    public HospitalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_hospitallist,parent,false);
        final HospitalViewHolder holder = new HospitalViewHolder(view);
        // The position is read at click time with getAdapterPosition rather than captured at
        // creation, because the holder is reused for different rows. It is
        // RecyclerView.NO_POSITION (-1) when the holder has no current position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    /**
     * Swaps in a new array and redraws everything; later addHospitals and setRecommendation calls
     * then modify this new array.
     */
    public void setHospitals(JSONArray hospitals) {
        this.hospitals = hospitals;
        notifyDataSetChanged();
    }

    public String getHospitalId(int position) {
        // optString yields an empty string when the element has no "id".
        return hospitals.optJSONObject(position).optString("id");
    }

    public void clear() {
        // Assigns a fresh empty array instead of emptying the current one, so an array handed in
        // earlier keeps its contents.
        hospitals = new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once per inflated layout so that binding does not repeat
     * findViewById.
     */
    public class HospitalViewHolder extends RecyclerView.ViewHolder {

        public ImageView hospitalImage;
        public ImageView recommendationIcon;
        public ImageView verifiedIcon;
        public TextView nameText;
        public TextView addressText;
        public TextView typeText;
        public TextView recommendationText;
        public TextView verifiedText;
        public TextView bookableText;

        public HospitalViewHolder(View view) {
            super(view);
            hospitalImage = (ImageView)view.findViewById(R.id.imgHospital);
            recommendationIcon = (ImageView)view.findViewById(R.id.imgRekomendasi);
            verifiedIcon = (ImageView)view.findViewById(R.id.imgVerified);
            nameText = (TextView)view.findViewById(R.id.txtHospital);
            addressText = (TextView)view.findViewById(R.id.txtAlamat);
            typeText = (TextView)view.findViewById(R.id.txtType);
            recommendationText = (TextView)view.findViewById(R.id.txtRekomendasi);
            verifiedText = (TextView)view.findViewById(R.id.txtVerified);
            bookableText = (TextView)view.findViewById(R.id.txtBookable);

            LinearLayout recommendationLayout = (LinearLayout)view.findViewById(R.id.linRekomendasi);
        }

    }

}
