/*
 * Displays one check-in row for each object in a JSONArray. onBindViewHolder reads the clinic,
 * doctor, date and time values from that object, formats them into three lines and applies one
 * shared typeface. The String and boolean fields are scratch values that are rewritten on every
 * bind, so they only reflect the last row bound. appendItems, setItems and clear change the
 * backing array and notify the RecyclerView, keeping it consistent with getItemCount.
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

import app.util.AppUtils;
import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;

public class CheckinAdapter extends RecyclerView.Adapter<CheckinAdapter.CheckinHolder> {

    /**
     * Rows are read from this array by position, and getItemCount returns its length.
     */
    public JSONArray items;
    public Typeface typeface;
    /**
     * These values are overwritten for each row in onBindViewHolder and are not tied to any
     * particular row afterwards.
     */
    public String clinicName = "",
            doctorName = "",
            doctorTitle = "",
            date = "",
            timeRange = "",
            dateText = "",
            startTime = "",
            endTime = "",

    status = "",
            estimate = "";
    public boolean confirmed = false;

    public CheckinAdapter(Context context, JSONArray arr){
        items = arr;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public CheckinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_qr_checkin, parent, false);
        return new CheckinHolder(v);
    }

    @Override
    public void onBindViewHolder(CheckinHolder holder, int position){
        // The clinic comes from "rs" inside "Prakteks", and the doctor's name and title come from
        // its nested "Dokters" object.
        clinicName = items.optJSONObject(position).optJSONObject("Prakteks").optString("rs");
        doctorName = items.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("Dokters").optString("nama");
        doctorTitle = items.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("Dokters").optString("gelar");
        // Only the first ten characters are kept, and these are later split on "-" into year,
        // month and day numbers.
        date = items.optJSONObject(position).optString("date").substring(0, 10);
        startTime = items.optJSONObject(position).optString("mulai");
        endTime = items.optJSONObject(position).optString("selesai");
        status = items.optJSONObject(position).optString("status");
        estimate = items.optJSONObject(position).optString("estimate");
        confirmed = items.optJSONObject(position).optBoolean("confirmed", false);

        // the title holds a "*" placeholder for the doctor's name
        doctorName = " "+doctorName+" ";
        // A title without "*" is shown unchanged, so the doctor's name does not appear at all.
        doctorTitle = doctorTitle.replace("*", doctorName);
        // times come as HHmm; a one-digit hour gets a leading zero
        startTime = startTime.length() == 3 ? "0"+startTime : startTime;
        endTime = endTime.length() == 3 ? "0"+endTime : endTime;
        String[] dateSplit = date.split("-");
        // The month is passed one lower, so "03" reaches formatDate as 2; the year and day are
        // passed as parsed.
        dateText = AppUtils.getDayName(date)+", "+ AppUtils.formatDate(Integer.valueOf(dateSplit[0]), Integer.valueOf(dateSplit[1]) - 1, Integer.valueOf(dateSplit[2]));
        // Each four-digit time is sliced into hours and minutes, so a start of "0930" and an end
        // of "1100" give "09:30 - 11:00".
        timeRange = startTime.substring(0, 2)+":"+startTime.substring(2, 4)+" - "+endTime.substring(0, 2)+":"+endTime.substring(2, 4);
        // The estimate replaces the time range only when the status is "booked" (case-insensitive)
        // and confirmed is true; any other combination shows the range.
        dateText += ", "+(status.equalsIgnoreCase("booked") && confirmed ? estimate : timeRange);

        holder.clinicView.setTypeface(typeface);
        holder.doctorView.setTypeface(typeface);
        holder.dateView.setTypeface(typeface);

        holder.clinicView.setText(clinicName);
        holder.doctorView.setText(doctorTitle);
        holder.dateView.setText(dateText);
    }

    /**
     * Each object is added and announced one at a time at the new last index, so appending two
     * objects to five announces inserts at 5 and then 6.
     */
    public void appendItems(JSONArray arr){
        for(int i = 0; i < arr.length(); i++) {
            items.put(arr.optJSONObject(i));
            notifyItemInserted(items.length() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * The caller's array is held by reference, so any later changes made to it by the caller show
     * up here without a notify call.
     */
    public void setItems(JSONArray arr){
        items = arr;
        notifyDataSetChanged();
    }


    /**
     * A new empty array is assigned, so the previously held array is left unmodified.
     */
    public void clear(){
        items = new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * The three text views are looked up once for each inflated row and then reused on every
     * rebind.
     */
    public class CheckinHolder extends RecyclerView.ViewHolder {
        public TextView clinicView;
        public TextView doctorView;
        public TextView dateView;

        public CheckinHolder(View itemView) {
            super(itemView);

            ImageView imgPraktek = itemView.findViewById(R.id.imgPraktek);
            clinicView = itemView.findViewById(R.id.txtClinic);
            doctorView = itemView.findViewById(R.id.txtDoctor);
            dateView = itemView.findViewById(R.id.txtConsulDate);
        }
    }
}
