/*
 * Shows each practice object as a hospital name plus an address built from its "alamat" fields.
 * Row views are recycled through a holder kept in the view's tag. Each bind attaches a click
 * handler to the row's other-practice layout. The handler sends that practice's ids to the detail
 * screen and then finishes the hosting screen, so the Context passed in must be an Activity.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotix.patient.DoctorDetailActivity;
import com.dalvotix.patient.R;

import org.json.JSONArray;

import app.util.FontCache;

/**
 * Lists a doctor's practices; tapping one opens the doctor detail screen for that practice
 * and closes the current screen.
 */
public class PracticeAdapter extends BaseAdapter {
    public Context context;
    public Typeface typeface;
    /**
     * Each element must be a JSONObject with an "alamat" object, because getView reads into it for
     * the address.
     */
    public JSONArray practices;

    public PracticeAdapter(Context context, JSONArray data) {
        this.context = context;
        this.practices = data;
        this.typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    @Override
    public int getCount() {
        return this.practices.length();
    }

    @Override
    public Object getItem(int i) {
        // Rows are not looked up through getItem or getItemId, so these return null and 0.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        PracticeViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are inflated and looked up only for a new row; a recycled view brings back its
        // holder from the tag.
        if(view == null){
            view = inflater.inflate(R.layout.adapter_doctordetail_practice, parent, false);
            holder = new PracticeViewHolder();

            holder.hospitalName = (TextView) view.findViewById(R.id.txtHospitalName);
            holder.address = (TextView) view.findViewById(R.id.txtAddress);

            holder.otherPracticeLayout = (LinearLayout) view.findViewById(R.id.linOtherPractice);

            holder.hospitalName.setTypeface(typeface);
            holder.address.setTypeface(typeface);

            view.setTag(holder);
        } else {
            holder = (PracticeViewHolder) view.getTag();
        }

        String hospitalName = practices.optJSONObject(position).optString("rs");
        // Joins "jalan", "district" and "city" with commas; a missing key gives an empty part, so
        // a missing "jalan" yields ", D, C".
        String address = practices.optJSONObject(position).optJSONObject("alamat").optString("jalan") + ", " +
                        practices.optJSONObject(position).optJSONObject("alamat").optString("district") + ", " +
                        practices.optJSONObject(position).optJSONObject("alamat").optString("city");


        holder.hospitalName.setText(hospitalName);
        holder.address.setText(address);

        // A new listener is set on every bind, replacing the one left from the view's previous
        // position, so each tap uses the position of the row now shown.
        holder.otherPracticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DoctorDetailActivity.class);
                // The extras map "dokterFkIds" to "id", the practice's own "id" to "pid", and
                // "rumahSakitId" to "hid".
                intent.putExtra("id", practices.optJSONObject(position).optString("dokterFkIds"));
                intent.putExtra("pid", practices.optJSONObject(position).optString("id"));
                intent.putExtra("hid", practices.optJSONObject(position).optString("rumahSakitId"));
                // The detail screen starts first, then the current screen is finished; the cast
                // only works when this adapter was built with an Activity context.
                context.startActivity(intent);

                ((Activity)context).finish();
            }
        });

        return view;
    }

    /**
     * Holds the row's child views and is stored in the view's tag.
     */
    public static class PracticeViewHolder {
        public TextView hospitalName;
        public TextView address;

        public LinearLayout otherPracticeLayout;
    }
}
