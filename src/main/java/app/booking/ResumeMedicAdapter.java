/*
 * Lists medical resume entries from a JSONArray, showing a hospital name, an optional doctor name
 * and a formatted timestamp, with the title set in bold. Each row's click is reported to the
 * ItemClickListener together with its current adapter position, and getId maps that position back
 * to the entry's "id". hospitalName, doctorName and time are scratch values that are rewritten on
 * every bind.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.util.AppUtils;
import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;

public class ResumeMedicAdapter extends RecyclerView.Adapter<ResumeMedicAdapter.ResumeHolder> {

    public JSONArray items;
    public ItemClickListener listener;
    public Typeface typefaceRegular, typefaceBold;
    public String hospitalName, doctorName = "", time = "";

    public ResumeMedicAdapter(Context context, ItemClickListener itemClickListener, JSONArray arr){
        listener = itemClickListener;
        items = arr;
        typefaceRegular = FontCache.loadTypeface(context, "HelveticaNeue");
        typefaceBold = FontCache.loadTypeface(context, "HelveticaNeueBold");
        context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public ResumeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_resumemedic, parent, false);
        final ResumeHolder holder = new ResumeHolder(v);
        // The click listener is attached once per holder. The position is read at click time, so
        // it follows inserts and moves, and it is RecyclerView.NO_POSITION if the row is being
        // removed.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ResumeHolder holder, int position){
        // Any exception while reading or formatting is caught here. Because the setText calls come
        // after formatTimestamp, a failure leaves all three views showing whatever the recycled
        // row held before.
        try {
            hospitalName = items.optJSONObject(position).optJSONObject("Hospitals").optString("nama");
            // "dr." is prefixed with no space only when the "Practices" key exists; otherwise the
            // doctor line is empty.
            doctorName = items.optJSONObject(position).has("Practices") ? "dr." + items.optJSONObject(position).optJSONObject("Practices").optString("nama") : "";
            time = items.optJSONObject(position).optString("milis");
            items.optJSONObject(position).optBoolean("isBpjs");
            // The raw "milis" string is passed to AppUtils.formatTimestamp unparsed.
            time = AppUtils.formatTimestamp(time);
            holder.titleView.setText(hospitalName);
            holder.doctorNameView.setText(doctorName);
            holder.dateView.setText(time);

            holder.titleView.setTypeface(typefaceBold);
            holder.doctorNameView.setTypeface(typefaceRegular);
            holder.dateView.setTypeface(typefaceRegular);
        } catch(Exception e) {

        }
    }

    /**
     * Each object is added and announced individually at the new last index.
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

    public void setItems(JSONArray arr){
        items = arr;
        notifyDataSetChanged();
    }

    /**
     * optString returns "" when the entry has no "id".
     */
    public String getId(int position){
        return items.optJSONObject(position).optString("id");
    }

    /**
     * A new empty array is assigned, so the previously held array is left unmodified.
     */
    public void clear(){
        items = new JSONArray();
        notifyDataSetChanged();
    }

    public class ResumeHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView doctorNameView;
        public TextView dateView;

        public ResumeHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            doctorNameView = (TextView) itemView.findViewById(R.id.txtDoctorName);
            dateView = (TextView) itemView.findViewById(R.id.txtDate);
        }
    }
}
