/*
 * Shows appointment records, each a JSON object in a JSONArray, as list rows with a title, clinic,
 * status, doctor and a date-time line. onBindViewHolder reads the object at the row's position,
 * turns its raw status code and its date and time fields into display text, and writes the text
 * into the views cached by HistoryViewHolder. The adapter's string fields are scratch space that
 * every bind overwrites, so at any moment they hold the values of the last row bound, not of any
 * particular row. replaceItems, appendItems and clearItems change the backing array and then
 * notify RecyclerView so the visible rows follow the data.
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

import org.json.JSONArray;

import app.callback.ItemClickListener;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    public Context context;
    public ItemClickListener itemClickListener;

    public Typeface regularFont, boldFont;
    /**
     * Backing list read by position. Each element is expected to be a JSON object carrying status,
     * confirmed, date and time fields, and optionally a Prakteks object.
     */
    public JSONArray items;
    public String title;
    public String clinicName;
    public String status;
    /**
     * Like the other string fields, these defaults only matter before the first bind, since each
     * bind overwrites them.
     */
    public String doctorName = "";
    public String dateText;
    public String timeText;
    public String dateString;
    public String estimateTime = "";
    public String startTime;
    public String endTime;
    public boolean isConfirmed;

    public HistoryAdapter(Context context, ItemClickListener itemClickListener, JSONArray items) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.items = items;

        regularFont = FontCache.loadTypeface(context, "HelveticaNeue");
        boldFont = FontCache.loadTypeface(context, "HelveticaNeueBold");
        context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        Logger.info("log data home history "+ position);
        // A row without a Prakteks object shows an empty clinic name instead of reading through a
        // null object.
        if(items.optJSONObject(position).has("Prakteks")) {
            clinicName = items.optJSONObject(position).optJSONObject("Prakteks").optString("rs");
        } else {
            clinicName = "";
        }
        title = context.getResources().getString(R.string.outpatient_appointment);
        status = items.optJSONObject(position).optString("status");
        isConfirmed = items.optJSONObject(position).optBoolean("confirmed");
        estimateTime = items.optJSONObject(position).optString("estimateTime");
        endTime = items.optJSONObject(position).optString("selesai");
        startTime = items.optJSONObject(position).optString("mulai");

        doctorName = items.optJSONObject(position).optString("doctorName");

        /* set date */
        dateString = items.optJSONObject(position).optString("date").substring(0,10);
        // dateString is the first ten characters of the date field, read as yyyy-MM-dd: characters
        // 0 to 3 give the year, 5 and 6 the month and 8 and 9 the day. The month is passed one
        // lower, so a month field of 04 reaches formatDate as 3. A date shorter than ten
        // characters, or with non-digits in those places, throws before any view is set.
        dateText = AppUtils.formatDate(Integer.valueOf(dateString.substring(0,4)),
                Integer.valueOf(dateString.substring(5,7))-1,
                Integer.valueOf(dateString.substring(8,10)));

        /* convert status */
        if (status.equalsIgnoreCase("booked") && !isConfirmed) {
           // A booked appointment gets one of two labels depending on the confirmed flag. A status
           // that no branch matches is shown exactly as received.
           status = "Menunggu Konfirmasi";
        } else if (status.equalsIgnoreCase("booked") && isConfirmed) {
            status = "Sudah Terkonfirmasi";
        } else if (status.equalsIgnoreCase("waiting")) {
            status = "Menunggu Di Ruang Tunggu";
        } else if (status.equalsIgnoreCase("engaged")) {
            status = "Sedang Konsultasi";
        } else if (status.equalsIgnoreCase("succeed")) {
            status = "Selesai Konsultasi";
        } else if (status.equalsIgnoreCase("failed")) {
            status = "Dibatalkan, Silakan Konfirmasi Ulang";
        } else if (status.equalsIgnoreCase("canceled")) {
            status = "Membatalkan, Silakan Appointment Ulang";
        }

        // A non-empty estimateTime wins and the row shows a single formatted time. Otherwise the
        // row shows the formatted start and end joined by a dash.
        if (!estimateTime.equalsIgnoreCase("")) {
            timeText = AppUtils.formatTime(estimateTime);
            // estimateTime now holds the formatted text, so after this bind the field no longer
            // carries the raw value.
            estimateTime = timeText;
        } else {
            startTime = AppUtils.formatTime(startTime);
            endTime = AppUtils.formatTime(endTime);
            timeText = startTime+"-"+endTime;
        }


        holder.historyImage.setImageDrawable(context.getDrawable(R.drawable.ic_surgeon_skin_type_128));
        holder.titleText.setText(title);
        holder.nameText.setText(clinicName);
        holder.statusText.setText(status);
        holder.doctorNameText.setText(doctorName);
        // Date and time share one view, joined by a comma and a space.
        holder.dateText.setText(dateText+", "+timeText);

        holder.titleText.setTypeface(boldFont);
        holder.nameText.setTypeface(regularFont);
        holder.statusText.setTypeface(regularFont);
        holder.doctorNameText.setTypeface(regularFont);
        holder.dateText.setTypeface(regularFont);
    }

    @Override
    public int getItemCount() {
        // The count follows whichever array is current, so swapped or cleared arrays show up once
        // the notify calls below have run.
        return items.length();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_home_history_clinic, parent, false);

        final HistoryViewHolder holder = new HistoryViewHolder(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is built, so a
                // recycled holder reports its current row. While an update is still pending it can
                // be RecyclerView.NO_POSITION, which is -1.
                itemClickListener.onItemClick(view, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public void replaceItems(JSONArray newItems) {
        items = newItems;
        // A full refresh, because the new array can differ from the old one in length and order.
        notifyDataSetChanged();
    }

    public String getItemIdAt(int position) {
        // Returns an empty string when the row has no id. The position must be inside the array,
        // since optJSONObject yields null for an index out of range.
        return items.optJSONObject(position).optString("id");
    }

    public void appendItems(JSONArray appointmentList) {
        // Each object goes onto the end of the current array and is announced as one insertion at
        // the new last index. With 5 rows, the first appended object is announced at 5 and the
        // next at 6.
        for (int i = 0; i < appointmentList.length(); i++) {
            items.put(appointmentList.optJSONObject(i));
            notifyItemInserted(items.length() - 1);
        }
    }

    public void clearItems() {
        // A fresh empty array replaces the reference, so the array passed in earlier is left as it
        // was.
        items = new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * Caches the six row views, looked up once per inflated row, so binds do not repeat the
     * findViewById calls.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView historyImage;
        public TextView titleText;
        public TextView nameText;
        public TextView statusText;
        public TextView doctorNameText;
        public TextView dateText;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            historyImage = itemView.findViewById(R.id.imgHistory);
            titleText = itemView.findViewById(R.id.txtTitle);
            nameText = itemView.findViewById(R.id.txtName);
            statusText = itemView.findViewById(R.id.txtStatus);
            doctorNameText = itemView.findViewById(R.id.txtDoctorName);
            dateText = itemView.findViewById(R.id.txtDate);
        }
    }

}
