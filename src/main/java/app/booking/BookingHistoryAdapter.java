/*
 * Shows bookings, held as a JSONArray of nested JSON objects, as RecyclerView rows.
 * onBindViewHolder reads one booking per position, builds the doctor line, the appointment date
 * and the status label, and shows a badge when AppUtils.isBookCounted finds the key "D" plus
 * id_ext in the preferences. getStatusText sets the shared statusCode field, which the bind then
 * reads to pick the status background, so it must run first. Row clicks reach the
 * ItemClickListener with the current adapter position, and setBookings, appendBookings and clear
 * change the array and notify the view.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvotix.patient.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.ItemClickListener;
import app.callback.Marker;
import app.util.AppUtils;
import app.util.FontCache;

public class BookingHistoryAdapter extends RecyclerView.Adapter<BookingHistoryAdapter.BookingViewHolder>
{
    public class BookingViewHolder extends RecyclerView.ViewHolder
    {
        public TextView doctorView;
        public TextView hospitalView;
        public TextView medicalRecordView;
        public TextView patientView;
        public TextView statusView;
        public TextView appointmentView;
        public TextView newView;

        public BookingViewHolder(View itemView)
        {
            super(itemView);
            ImageView bookingImage = (ImageView) itemView.findViewById(R.id.imgBooking);
            doctorView = (TextView) itemView.findViewById(R.id.txtDoctor);
            hospitalView = (TextView) itemView.findViewById(R.id.txtHospital);
            medicalRecordView = (TextView) itemView.findViewById(R.id.txtMrPasien);
            patientView = (TextView) itemView.findViewById(R.id.txtPasien);
            statusView = (TextView) itemView.findViewById(R.id.txtStatus);
            appointmentView = (TextView) itemView.findViewById(R.id.txtAppointment);
            newView = (TextView) itemView.findViewById(R.id.txtNew);
            RelativeLayout parentLayout = (RelativeLayout) itemView.findViewById(R.id.relParent);
        }

    }

    public Context context;
    public Typeface typeface;
    public JSONArray bookings;
    public ItemClickListener listener;
    /**
     * Per-row scratch values: each onBindViewHolder call overwrites them, so afterwards they
     * describe the last bound row, not any particular one.
     */
    public String hospital, doctorName, doctorTitle, patientName, externalId, gender, bookingDate, displayDate, birthDate, endTime = "", status, bookingKey;

    public boolean selected;
    /**
     * Starts at 1 and is changed only by getStatusText, so a status matching none of its cases
     * keeps the previous row's code and background.
     */
    public int statusCode = 1;
    public Marker callback;
    public boolean isNew;
    public SharedPreferences preferences;

    public BookingHistoryAdapter(Context context, ItemClickListener listener, JSONArray bookings)
    {
        super();
        this.context = context;
        this.listener = listener;
        this.bookings = bookings;

        this.selected = selected;
        this.callback = callback;

        typeface = FontCache.loadTypeface(context, "HelveticaNeue");

        preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);


    }

    /**
     * Maps the status, ignoring case, to a localized label and sets statusCode: notresponded gives
     * 1, booked and succeed give 2, canceled and failed give 3. Any other value returns an empty
     * label and leaves statusCode unchanged.
     */
    public String getStatusText(String status)
    {
        String statusText = "";
        if(status.equalsIgnoreCase("booked"))
        {
            statusText = context.getResources().getString(R.string.appointment_detail);
            statusCode = 2;
        }
        else if(status.equalsIgnoreCase("canceled"))
        {
            statusText = context.getResources().getString(R.string.appointment_cancelled);
            statusCode = 3;
        }
        else if(status.equalsIgnoreCase("failed"))
        {
            statusText = context.getResources().getString(R.string.appointment_failed);
            statusCode = 3;
        }
        else if(status.equalsIgnoreCase("notresponded"))
        {
            statusText = context.getResources().getString(R.string.confirm_appointment_now);
            statusCode = 1;
        }
        else if(status.equalsIgnoreCase("succeed"))
        {
            statusText = context.getResources().getString(R.string.appointment_succeed);
            statusCode = 2;
        }
        return statusText;
    }

    /**
     * Recomputes the flag with the given key and requests a redraw; onBindViewHolder then reads
     * the preferences again, so the drawn badge follows the stored entry. getBookingKey supplies a
     * matching key.
     */
    public void refreshNewFlag(int index, SharedPreferences preferences, String bookingKey)
    {
        isNew = AppUtils.isBookCounted(preferences, bookingKey);
        notifyItemChanged(index);
    }

    @Override
    public void onBindViewHolder(BookingViewHolder holder, int position)
    {
        // Each booking must hold Prakteks (with Dokters, alamat and posisi) and Pasiens objects,
        // because optJSONObject returns null for a missing key and the chained calls would then
        // throw.
        hospital = bookings.optJSONObject(position).optJSONObject("Prakteks").optString("rs");

        String id = bookings.optJSONObject(position).optJSONObject("Prakteks").optString("id");
        doctorTitle = bookings.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("Dokters").optString("gelar");
        doctorName = bookings.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("Dokters").optString("nama");
        patientName = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("nama");
        // Keeps the first ten characters, which the split below expects to be three dash-separated
        // numbers; a shorter value, including the empty string from a missing key, throws.
        birthDate = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);
        String estimateTime = bookings.optJSONObject(position).optString("estimateTime");
        endTime = bookings.optJSONObject(position).optString("selesai");
        String startTime = bookings.optJSONObject(position).optString("mulai");
        bookingDate = bookings.optJSONObject(position).optString("date").substring(0, 10);
        String bookingId = bookings.optJSONObject(position).optString("id");

        String medicalRecord = "";
        // optString gives an empty string for a missing noMr, so the record number stays empty
        // then.
        if(!bookings.optJSONObject(position).optJSONObject("Pasiens").optString("noMr").equalsIgnoreCase(""))
        {
            medicalRecord = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("noMr");
        }

        status = bookings.optJSONObject(position).optString("status");
        String city = bookings.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("alamat").optString("city");
        String lat = bookings.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("posisi").optString("lat");
        String lng = bookings.optJSONObject(position).optJSONObject("Prakteks").optJSONObject("posisi").optString("lng");
        String phone = bookings.optJSONObject(position).optJSONObject("Prakteks").optString("telepon");

        gender = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("gender");
        externalId = bookings.optJSONObject(position).optString("id_ext");

        endTime = bookingDate + " " + AppUtils.formatTime(endTime);

        // Must run before the background choice below, because it sets statusCode.
        String statusText = getStatusText(status);

        String[] bornDate = birthDate.split("-");
        String[] appmtDate = bookingDate.split("-");

        AppUtils.formatDate(Integer.valueOf(bornDate[0]), Integer.valueOf(bornDate[1]), Integer.valueOf(bornDate[2]));

        // Day name, then year, month and day parsed as integers, with the month passed as its
        // value minus one (a month field of 03 is passed as 2); non-numeric fields throw
        // NumberFormatException.
        displayDate = AppUtils.getDayName(bookingDate) + ", " + AppUtils.formatDate(Integer.valueOf(appmtDate[0]), Integer.valueOf(appmtDate[1])-1, Integer.valueOf(appmtDate[2]));

        // The padded name replaces every asterisk in the title, so title "A*B" with name "X"
        // becomes "A X B"; a title without an asterisk shows no name.
        doctorName = " " + doctorName + " ";
        doctorTitle = doctorTitle.replace("*", doctorName);

        // Only "1" gives the male label; any other value, including a missing gender, gives the
        // female label.
        if(gender.equalsIgnoreCase("1"))
        {
            gender = context.getResources().getString(R.string.male);
        }
        else
        {
            gender = context.getResources().getString(R.string.female);
        }

        // Same key format as getBookingKey, so both refer to the same preference entry.
        bookingKey = "D" + bookings.optJSONObject(position).optString("id_ext");
        isNew = AppUtils.isBookCounted(preferences, bookingKey);

        holder.hospitalView.setTypeface(typeface);
        holder.doctorView.setTypeface(typeface);
        holder.appointmentView.setTypeface(typeface);
        holder.statusView.setTypeface(typeface);
        holder.patientView.setTypeface(typeface);
        holder.medicalRecordView.setTypeface(typeface);
        holder.newView.setTypeface(typeface);

        holder.hospitalView.setText(hospital);
        holder.doctorView.setText(doctorTitle);
        holder.appointmentView.setText(displayDate);
        holder.patientView.setText(patientName);
        holder.medicalRecordView.setText(medicalRecord);
        holder.statusView.setText(statusText);

        // Background comes from the code getStatusText left: 1 blue, 2 green, 3 red, 4 black.
        if(statusCode == 1)
        {
            holder.statusView.setBackgroundResource(R.drawable.background_radius_padding_blue2);
        }
        else if(statusCode == 2)
        {
            holder.statusView.setBackgroundResource(R.drawable.background_radius_padding_green1);
        }
        else if(statusCode == 3)
        {
            holder.statusView.setBackgroundResource(R.drawable.background_radius_padding_red1);
        }
        else if(statusCode == 4)
        {
            holder.statusView.setBackgroundResource(R.drawable.background_radius_padding_black1);
        }

        // Both branches set visibility, so a recycled row never keeps the previous row's badge.
        if(isNew)
        {
            holder.newView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.newView.setVisibility(View.GONE);
        }

    }

    /**
     * Adds each element at the end and reports one insertion per element at the new last index:
     * appending two items to five notifies positions 5, then 6.
     */
    public void appendBookings(JSONArray bookings)
    {
        for(int i=0;i<bookings.length();i++)
        {
            this.bookings.put(bookings.optJSONObject(i));
            notifyItemInserted(this.bookings.length() - 1);
        }
    }

    @Override
    public int getItemCount()
    {
        return bookings.length();
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_bookinghistory_doctor, parent, false);
        final BookingViewHolder holder = new BookingViewHolder(view);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is read at click time, so it stays correct after inserts;
                // RecyclerView returns NO_POSITION (-1) while a row's position is unknown.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });


        return holder;
    }

    public void setBookings(JSONArray bookings)
    {
        // The caller's array itself is kept, so later appendBookings calls add to that same array.
        this.bookings = bookings;

        notifyDataSetChanged();
    }

    public void clear()
    {
        // A new array is assigned, so an array passed earlier to the constructor or to setBookings
        // keeps its contents.
        bookings = new JSONArray();

        notifyDataSetChanged();
    }

    public String getBookingKey(int position)
    {
        return "D" + bookings.optJSONObject(position).optString("id_ext");
    }

    public JSONObject getBooking(int position)
    {
        return bookings.optJSONObject(position);
    }
}
