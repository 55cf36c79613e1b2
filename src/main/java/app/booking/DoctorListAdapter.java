/*
 * Binds a JSONArray of doctor objects to RecyclerView rows, with helpers that change the array and
 * read ids by position. Each bind copies the row's object, plus its nested "Dokters" and "alamat"
 * objects, into adapter-wide fields. It then builds display strings from them and writes them into
 * the holder's views. Those fields are shared by every row and overwritten on each bind, so they
 * only hold the row currently being bound. A row tap goes to the ItemClickListener with the
 * holder's current adapter position. The mutators change the backing array and then fire the
 * matching notify call so the list redraws.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ItemClickListener;
import app.util.AppUtils;
import app.util.FontCache;

public class DoctorListAdapter extends RecyclerView.Adapter<DoctorListAdapter.DoctorViewHolder> {
    public Context context;
    /**
     * Backing data; every element must be a JSONObject with nested "Dokters" and "alamat" objects,
     * because binding and getLastDoctorId read into them directly.
     */
    public JSONArray doctors;
    public Typeface typeface;
    public SharedPreferences preferences;
    /**
     * Taken once when the adapter is built; binding subtracts the start year from it to get years
     * of experience.
     */
    public int currentYear;

    /**
     * Scratch fields filled at the start of onBindViewHolder and turned into view text before it
     * returns; none of them keeps per-row state between binds.
     */
    public String photoUrl = "";
    public String doctorName = "";
    public String degree = "";
    public String specialty = "";
    public String subSpecialty = "";
    public String hospitalName = "";
    public String occupation = "";
    public String city = "";
    public String district = "";
    public int gender = 0;

    public boolean isVerified;
    public boolean isLevelDoctor;
    public boolean isRecommendClicked;

    public String recommendation = "";
    public String experienceText = "";
    public String feeText = "";

    public int startYear = 0;
    public int practiceCount = 0;
    public Double price;

    public ItemClickListener clickListener;

    public DoctorListAdapter(Context context, ItemClickListener clickListener, JSONArray data) {
        this.context = context;
        this.clickListener = clickListener;
        this.doctors = data;
        this.typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        // The same preferences are read on every bind, for the "language" key and for the login
        // check that decides whether the fee is shown.
        this.preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
    }

    @Override
    public int getItemCount() {
        return this.doctors.length();
    }

    @Override
    public DoctorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        final View view = inflater.inflate(R.layout.adapter_doctorlist, parent, false);
        final DoctorViewHolder holder = new DoctorViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured when the holder is created,
                // because the same holder is rebound to other positions while scrolling.
                clickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(DoctorViewHolder holder, int position) {
        // Each value comes from the row object or from its nested "Dokters"/"alamat" object;
        // optString and optInt give an empty string or 0 for missing keys.
        photoUrl = doctors.optJSONObject(position).optJSONObject("Dokters").optString("gambar_profil");
        doctorName = doctors.optJSONObject(position).optString("nama");
        degree = doctors.optJSONObject(position).optJSONObject("Dokters").optString("gelar");
        occupation = doctors.optJSONObject(position).optString("pekerjaan");
        hospitalName = doctors.optJSONObject(position).optString("rs");
        recommendation = doctors.optJSONObject(position).optString("rekomendasi");
        city = doctors.optJSONObject(position).optJSONObject("alamat").optString("city");
        district = doctors.optJSONObject(position).optJSONObject("alamat").optString("district");
        price = doctors.optJSONObject(position).optDouble("harga");
        // A missing "tahun_mulai" gives 0, which the experience step below treats as unknown.
        startYear = doctors.optJSONObject(position).optJSONObject("Dokters").optInt("tahun_mulai");
        practiceCount = doctors.optJSONObject(position).optJSONObject("Dokters").optInt("total_praktek");
        gender = doctors.optJSONObject(position).optInt("gender");
        isRecommendClicked = doctors.optJSONObject(position).optBoolean("clickRekomendasi");
        isVerified = doctors.optJSONObject(position).optBoolean("is_verified");
        isLevelDoctor = doctors.optJSONObject(position).optBoolean("level_doctor");

        // The language defaults to "en"; any stored value equal to "en" ignoring case picks the
        // "_en" keys, and every other value picks the plain keys.
        if(preferences.getString("language", "en").equalsIgnoreCase("en")) {
            specialty = doctors.optJSONObject(position).optString("spesialis_en");
            subSpecialty = doctors.optJSONObject(position).optString("sub_spesialis_en");
        } else {
            specialty = doctors.optJSONObject(position).optString("spesialis");
            subSpecialty = doctors.optJSONObject(position).optString("sub_spesialis");
        }

        holder.nameText.setTypeface(typeface);
        holder.specialtyText.setTypeface(typeface);
        holder.experienceTextView.setTypeface(typeface);
        holder.priceText.setTypeface(typeface);
        holder.hospitalText.setTypeface(typeface);
        holder.recommendText.setTypeface(typeface);
        holder.locationText.setTypeface(typeface);

        // For example, district "D" and city "C" become "D, C" for the location line.
        district = district + ", " + city;
        // The degree is a template in which each "*" becomes the name padded by spaces: "dr. *"
        // with name "N" gives "dr.  N ", and the appended space makes "dr.  N  ". That final
        // character is what the image span covers.
        degree = degree.replace("*", " " + doctorName + " ");
        degree = degree + " ";

        // The badge is sized to the name's line height so it sits level with the text.
        float size = holder.nameText.getLineHeight();

        // verified badge replaces the trailing space of the name
        Drawable verifiedBadge = context.getResources().getDrawable(R.drawable.ic_verified_blue2_24dp);
        verifiedBadge.setBounds(0, 0, (int) size, (int) size);

        ImageSpan span = new ImageSpan(verifiedBadge);
        SpannableString spannable = new SpannableString(degree);
        // The span covers exactly the last character; because a space was appended, the string
        // always has at least one character, so the range is valid even for an empty degree.
        spannable.setSpan(span, spannable.length() - 1, spannable.length(), 0);

        Drawable fallbackPhoto;
        // Gender 1 picks the male fallback image; every other value, including 0 from a missing
        // key, picks the female one.
        if(gender == Integer.valueOf("1")) {
            fallbackPhoto = context.getResources().getDrawable(R.drawable.maledoctor);
        } else {
            fallbackPhoto = context.getResources().getDrawable(R.drawable.femaledoctor);
        }

        if(isLevelDoctor)
            holder.bookableText.setVisibility(View.VISIBLE);
        else
            holder.bookableText.setVisibility(View.GONE);

        // The photo path from "gambar_profil" is appended to a fixed base URL. The icon shows
        // while loading, the gender image shows on failure, and the row fades in once loaded.
        DrawableRequestBuilder<String> imageRequestBuilder = Glide.with(context).load("https://storage.example/doctor-photos/" + photoUrl);
        imageRequestBuilder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        imageRequestBuilder.error(fallbackPhoto);
        imageRequestBuilder.animate(R.anim.activityfadein);
        imageRequestBuilder.into(holder.photo);

        // With a sub-specialty, "Anak" and "Gizi" give "Anak, Gizi". With only a specialty, that
        // alone is used. When both are empty, the "pekerjaan" value read earlier stays.
        if(!subSpecialty.equalsIgnoreCase("")) {
            occupation = specialty + ", " + subSpecialty;
        } else if(!specialty.equalsIgnoreCase("") && subSpecialty.equalsIgnoreCase("")) {
            occupation = specialty;
        }

        // A start year seven years before the current one gives "7 " plus the localized years
        // text; a start year of 0 shows the not-available text instead of a number.
        if(startYear != 0)
            experienceText = String.valueOf((currentYear - startYear)) + " " + context.getResources().getString(R.string.years_experiences);
        else
            experienceText = context.getResources().getString(R.string.not_available) + " " + context.getResources().getString(R.string.years_experiences);

        // A price of 0 shows "Rp. " with the not-available text and three trailing spaces; any
        // other number is formatted by AppUtils.formatRupiah after the localized "start from"
        // text.
        if(price == null)
            feeText = context.getResources().getString(R.string.not_available) + " " + context.getResources().getString(R.string.fee);
        else if(price == 0)
            feeText = "Rp. " + context.getResources().getString(R.string.not_available) + "   ";
        else
            feeText = context.getResources().getString(R.string.start_from) + " " + AppUtils.formatRupiah(price);

        // The named hospital counts as one practice, so a count of 3 appends " (+2 " plus the
        // localized "more" text and ")"; counts of 0 or 1 leave the name unchanged.
        if(practiceCount > 1)
            hospitalName = hospitalName + " (+"+ (practiceCount - 1) + " " + context.getResources().getString(R.string.more)  +")";

        // Only verified doctors get the badge span; others show the plain degree string, including
        // its trailing spaces.
        if(isVerified)
            holder.nameText.setText(spannable);
        else
            holder.nameText.setText(degree);

        holder.specialtyText.setText(occupation);
        holder.experienceTextView.setText(experienceText);
        holder.hospitalText.setText(hospitalName);
        holder.recommendText.setText(recommendation);
        holder.locationText.setText(district);

        // The fee text is built for every row but is shown only when AppUtils.isLoggedIn reports a
        // login; otherwise a prompt to log in replaces it.
        if(AppUtils.isLoggedIn(preferences)) {
            holder.priceText.setText(feeText);
        } else {
            holder.priceText.setText(context.getResources().getString(R.string.login_to_see_price));
        }

        // "clickRekomendasi" picks the filled or the empty heart; setRecommendation rewrites this
        // key so a rebind shows the new state.
        if(isRecommendClicked)
            holder.recommendIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_lovefilled_red1_24dp));
        else
            holder.recommendIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_loveempty_black2_24dp));
    }

    /**
     * Appends each element in order and reports one insertion per element at the new last index,
     * so existing rows are not rebound.
     */
    public void addDoctors(JSONArray data){
        for(int i = 0; i < data.length(); i++){
            doctors.put(data.optJSONObject(i));
            notifyItemInserted(doctors.length() - 1);
        }
    }

    /**
     * Swaps in a new empty array rather than emptying the current one, so an array the caller
     * passed in is left untouched.
     */
    public void clear(){
        doctors = new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * Reads the top-level "id" of the row object, not the "id" inside "Dokters" that
     * getLastDoctorId returns.
     */
    public String getDoctorId(int position){
        return doctors.optJSONObject(position).optString("id");
    }

    /**
     * Returns an empty string for an empty list; otherwise it returns the "id" inside the last
     * element's "Dokters" object.
     */
    public String getLastDoctorId(){
        String id = "";
        if(doctors.length() == 0)
            id = "";
        else
            id = doctors.optJSONObject(doctors.length() - 1).optJSONObject("Dokters").optString("id");
        return id;
    }

    /**
     * Writes into the row's own JSONObject, so the new values survive later rebinds;
     * notifyItemChanged then rebinds only that row. A JSONException is printed and the row is
     * still refreshed.
     */
    public void setRecommendation(int position, String recommendation, boolean recommendBtn) {
        JSONObject object = doctors.optJSONObject(position);
        try {
            object.put("rekomendasi", recommendation);
            object.put("clickRekomendasi", recommendBtn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyItemChanged(position);
    }

    public void setDoctors(JSONArray data) {
        // Keeps the caller's array itself, so later calls to addDoctors and setRecommendation
        // modify that same array.
        this.doctors = data;
        notifyDataSetChanged();
    }

    public String getHospitalId(int position) {
        return doctors.optJSONObject(position).optString("rumahSakitId");
    }

    public String getDoctorFkIds(int position) {
        return doctors.optJSONObject(position).optString("dokterFkIds");
    }

    /**
     * Looks up each row's child views once per inflated row so binding can set them directly.
     */
    public class DoctorViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public ImageView recommendIcon;

        public TextView nameText;
        public TextView specialtyText;
        public TextView priceText;
        public TextView experienceTextView;
        public TextView hospitalText;
        public TextView recommendText;
        public TextView bookableText;
        public TextView locationText;

        public DoctorViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.imgDokter);
            ImageView practiceImage = (ImageView) itemView.findViewById(R.id.imgPraktek);
            recommendIcon = (ImageView) itemView.findViewById(R.id.imgRekomendasi);

            nameText = (TextView) itemView.findViewById(R.id.txtNama);
            specialtyText = (TextView) itemView.findViewById(R.id.txtSpesialisasi);
            priceText = (TextView) itemView.findViewById(R.id.txtHarga);
            experienceTextView = (TextView) itemView.findViewById(R.id.txtPengalaman);
            hospitalText = (TextView) itemView.findViewById(R.id.txtPraktek);
            recommendText = (TextView) itemView.findViewById(R.id.txtRekomendasi);
            bookableText = (TextView) itemView.findViewById(R.id.txtBookable);
            locationText = (TextView) itemView.findViewById(R.id.txtLokasi);

            LinearLayout infoLayout = (LinearLayout) itemView.findViewById(R.id.linInfoDokter);
        }
    }
}
