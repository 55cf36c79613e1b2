/*
 * Feeds a list widget with doctor rows from a JSONArray, one row per element. getView inflates the
 * row layout only when there is no view to recycle, keeps its name, specialty and photo views in a
 * DoctorViewHolder stored as the view's tag, and then fills them from the element at the position.
 * setDoctors swaps the array and asks the list to redraw. getCount reads the array directly, so
 * the array must not be null.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.FontCache;

import com.dalvotix.patient.R;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoctorListAdapter2 extends BaseAdapter {

    public Context context;
    public JSONArray doctors;
    public Typeface typeface;
    public SharedPreferences prefs;

    public DoctorListAdapter2(Context context, JSONArray doctors) {
        this.context = context;
        this.doctors = doctors;

        // getView reads the language key from this same preference file on every call, so a
        // language change shows on the next redraw without rebuilding the adapter.
        prefs = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    public void setDoctors(JSONArray doctors) {
        this.doctors = doctors;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return doctors.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the doctor's name string rather than the JSON object, so getItem callers get the
        // same value the name field shows.
        return doctors.optJSONObject(position).optString("nama");
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        DoctorViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means there is no row to recycle. The holder is built only here, and
        // recycled rows get it back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_hospitaldetail_dokter, viewGroup, false);
            holder = new DoctorViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.txtNama);
            holder.specialtyText = (TextView) convertView.findViewById(R.id.txtSpesialisasi);
            holder.photoImage = (CircleImageView) convertView.findViewById(R.id.imgDokter);

            typeface = FontCache.loadTypeface(context, "HelveticaNeue");

            holder.nameText.setTypeface(typeface);
            holder.specialtyText.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (DoctorViewHolder) convertView.getTag();
        }

        String specialty = "";

        // Specialty text follows the app language setting
        if (prefs.getString("language", "en").equalsIgnoreCase("en")) {
            // Any stored language other than "en" in any letter case, for example "id", falls to
            // the "pekerjaan" key. A missing key shows as an empty string.
            specialty = doctors.optJSONObject(position).optString("pekerjaan_en");
        } else {
            specialty = doctors.optJSONObject(position).optString("pekerjaan");
        }

        holder.nameText.setText(doctors.optJSONObject(position).optString("nama"));

        holder.specialtyText.setText(specialty);
        // Every row gets the same bundled drawable, and no per-doctor photo is loaded.
        holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));

        return convertView;
    }

    public static class DoctorViewHolder {
        public TextView nameText;
        public TextView specialtyText;
        public CircleImageView photoImage;
    }
}
