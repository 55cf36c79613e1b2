/*
 * Shows a list of bookings held in a JSONArray as RecyclerView rows, with a status badge, a timer
 * line and a "new" marker. For each row, onBindViewHolder copies that booking's values into shared
 * instance fields. It then calls getStatusText, which reads the checkinDate field and sets the
 * statusCode field. Bind reads statusCode back to pick the timer visibility and the badge
 * background, so checkinDate must be assigned before the status lookup. setHighlight marks one
 * booking whose timer text is replaced by a formatted duration. Row clicks go to the listener with
 * the row's current adapter position.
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

import app.callback.ItemClickListener;
import app.callback.Marker;
import app.util.AppUtils;
import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance field below is overwritten on every bind, so between calls it holds values from
 * the most recently bound row only.
 */
public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.BookingHolder> {

    /**
     * Recomputed for each row in onBindViewHolder from the stored preferences, so a value set by
     * updateNewFlag only lasts until the next bind replaces it.
     */
    public boolean isNew;
    public String bookKey, orderDate;
    public Context context;
    public ItemClickListener listener;
    public Typeface typeface;
    public SharedPreferences prefs;
    public String hospitalName, roomName, patientName, checkinDate, status, birthDate;
    public String bookId;
    /**
     * These start as empty strings, so the comparison in onBindViewHolder has a non-null receiver
     * until setHighlight replaces them.
     */
    public String highlightTime = "", highlightBookId = "", checkinLabel;
    // Status badge colour: 1 blue, 2 green, 3 red, 4 black
    public int statusCode = 1;
    /**
     * Backing data for every row. addBookings appends to this same array, while setBookings and
     * clear replace the reference.
     */
    public JSONArray bookings;

    /**
     * Loads the typeface once for all rows and opens the preferences file that bind uses for the
     * "new" lookup.
     */
    public BookingAdapter(Context context, ItemClickListener listener, JSONArray books, boolean newBook, final Marker marker) {
        orderDate = "";
        highlightBookId = "";
        highlightTime = "";
        bookKey = "";
        statusCode = 1;
        this.context = context;
        this.listener = listener;
        bookings = books;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        prefs = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    // Returns the label for a booking status and sets statusCode for the badge colour
    public String getStatusText(String status) {
        String name;
        // Checked before the plain status names. If the end of the check-in day (checkinDate at
        // 23:59:59) is already past, any of six statuses shows the expired label with code 4
        // (black). For example, a "canceled" booking whose check-in day has passed shows expired
        // in black instead of canceled in red (3). Any other status gets its normal label.
        if (AppUtils.isBeforeNow(checkinDate + " 23:59:59") && (status.equalsIgnoreCase("waitinglisted") || status.equalsIgnoreCase("ticked") || status.equalsIgnoreCase("canceled") || status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("expired") || status.equalsIgnoreCase("rejected"))) {
            name = context.getResources().getString(R.string.book_expired);
            statusCode = 4;
        } else if (status.equalsIgnoreCase("waitinglisted")) {
            name = context.getResources().getString(R.string.confirming_book);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("ticked")) {
            name = context.getResources().getString(R.string.awaiting_selection_of_payment);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("holded")) {
            name = context.getResources().getString(R.string.awaiting_payment_confirmation);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("sended")) {
            name = context.getResources().getString(R.string.awaiting_payment_verification);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("booked")) {
            name = context.getResources().getString(R.string.ticket_issued);
            statusCode = 2;
        } else if (status.equalsIgnoreCase("canceled")) {
            name = context.getResources().getString(R.string.book_canceled);
            statusCode = 3;
        } else if (status.equalsIgnoreCase("failed")) {
            name = context.getResources().getString(R.string.book_failed);
            statusCode = 3;
        } else if (status.equalsIgnoreCase("refunded")) {
            name = context.getResources().getString(R.string.booking_fee_refunded);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("refundrequested")) {
            name = context.getResources().getString(R.string.awaiting_refund_verification);
            statusCode = 1;
        } else if (status.equalsIgnoreCase("expired")) {
            name = context.getResources().getString(R.string.book_expired);
            statusCode = 3;
        } else if (status.equalsIgnoreCase("filled")) {
            name = context.getResources().getString(R.string.ticket_issued);
            statusCode = 2;
        } else if (status.equalsIgnoreCase("rejected")) {
            name = context.getResources().getString(R.string.book_rejected);
            statusCode = 3;
        } else if (status.equalsIgnoreCase("marked")) {
            name = context.getResources().getString(R.string.waiting_room_notification);
            statusCode = 1;
        } else {
            // statusCode is not assigned on this path, so it keeps whatever value the previous
            // call left.
            name = "";
        }
        return name;
    }

    /**
     * Redraws every row. Only the row whose bookId equals id, ignoring case, shows
     * formatDuration(time) in its timer view.
     */
    public void setHighlight(String time, String id) {
        highlightTime = time;
        highlightBookId = id;
        notifyDataSetChanged();
    }

    /**
     * Appends each entry and announces it at the new last index one at a time. With 3 existing
     * bookings and 2 new ones, insertions are reported at 3 and then 4.
     */
    public void addBookings(JSONArray newBookings) {
        for (int i = 0; i < newBookings.length(); i++) {
            bookings.put(newBookings.optJSONObject(i));
            notifyItemInserted(bookings.length() - 1);
        }
    }

    @Override
    public int getItemCount() {
        return bookings.length();
    }

    /**
     * Recomputes the flag from the given preferences and key, then asks for the row to be rebound.
     * Bind recomputes isNew again from this.prefs and that row's own key.
     */
    public void updateNewFlag(final int position, final SharedPreferences preferences, final String key) {
        isNew = AppUtils.isBookCounted(preferences, key);
        notifyItemChanged(position);
    }

    @Override
    public BookingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_booking_list, parent, false);
        final BookingHolder holder = new BookingHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is created, so
                // it stays correct after rows are inserted or moved.
                listener.onItemClick(view, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BookingHolder holder, final int position) {
        hospitalName = bookings.optJSONObject(position).optString("rumahSakit");
        roomName = bookings.optJSONObject(position).optString("kamar");
        patientName = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("nama");
        // substring(0, 10) keeps the leading yyyy-MM-dd part of a longer timestamp. The value
        // needs at least 10 characters.
        birthDate = bookings.optJSONObject(position).optJSONObject("Pasiens").optString("tanggalLahir").substring(0, 10);
        orderDate = bookings.optJSONObject(position).optString("tanggalPesan");
        // Must be assigned before getStatusText runs, because its expiry check builds on this
        // field.
        checkinDate = bookings.optJSONObject(position).optString("tanggal").substring(0, 10);
        bookings.optJSONObject(position).optString("id");
        bookId = bookings.optJSONObject(position).optString("bookId");
        bookings.optJSONObject(position).optString("metodeBayar");
        status = bookings.optJSONObject(position).optString("status");
        String statusText = getStatusText(status);
        String[] birthDateParts = birthDate.split("-");
        String[] checkinParts = checkinDate.split("-");
        AppUtils.formatDate(Integer.valueOf(birthDateParts[0]), Integer.valueOf(birthDateParts[1]), Integer.valueOf(birthDateParts[2]));
        // The month is passed one lower than in the string (zero-based). The label is the day
        // name, the formatted date and a fixed time suffix.
        checkinLabel = AppUtils.getDayName(checkinDate) + ", " + AppUtils.formatDate(Integer.valueOf(checkinParts[0]), Integer.valueOf(checkinParts[1]) - 1, Integer.valueOf(checkinParts[2])) + " (14:00 WIB)";
        bookings.optJSONObject(position).optDouble("harga");
        bookings.optJSONObject(position).optDouble("hargaFinal");
        bookings.optJSONObject(position).optInt("convinience");
        // Same key format that getBookKey returns, "I" followed by the booking id. The "new" badge
        // looks this key up in the preferences.
        bookKey = "I" + bookId;
        this.isNew = AppUtils.isBookCounted(this.prefs, bookKey);
        // With no order date the timer is hidden. If the order date has passed, the timer shows
        // zero time, is hidden, and the label is looked up again. Otherwise the timer is visible
        // unless statusCode is 2 (issued).
        if (orderDate.equalsIgnoreCase("")) {
            holder.txtTimer.setVisibility(View.GONE);
        } else if (AppUtils.isBeforeNow(orderDate)) {
            holder.txtTimer.setText(context.getResources().getString(R.string.zero_time_left));
            holder.txtTimer.setVisibility(View.GONE);
            statusText = getStatusText(status);
        } else {
            if (statusCode != 2) {
                holder.txtTimer.setVisibility(View.VISIBLE);
            } else {
                holder.txtTimer.setVisibility(View.GONE);
            }
        }
        // Runs after the visibility decision, so it only changes the timer text and not whether
        // the timer is shown.
        if (highlightBookId.equalsIgnoreCase(bookId)) {
            holder.txtTimer.setText(AppUtils.formatDuration(highlightTime));
        }
        holder.txtHospital.setTypeface(typeface);
        holder.txtRoom.setTypeface(typeface);
        holder.txtCheckin.setTypeface(typeface);
        holder.txtTimer.setTypeface(typeface);
        holder.txtStatus.setTypeface(typeface);
        holder.txtPasien.setTypeface(typeface);
        holder.txtBookId.setTypeface(typeface);
        holder.txtNew.setTypeface(typeface);
        holder.txtHospital.setText(hospitalName);
        holder.txtRoom.setText(roomName);
        holder.txtCheckin.setText(checkinLabel);
        holder.txtPasien.setText(patientName);
        holder.txtBookId.setText(bookId);
        holder.txtStatus.setText(statusText);
        // The badge background follows the statusCode left by getStatusText. A code outside 1–4
        // sets no background here, so the recycled view keeps its previous one.
        if (statusCode == 1) {
            holder.txtStatus.setBackgroundResource(R.drawable.background_radius_padding_blue2);
        } else if (statusCode == 2) {
            holder.txtStatus.setBackgroundResource(R.drawable.background_radius_padding_green1);
        } else if (statusCode == 3) {
            holder.txtStatus.setBackgroundResource(R.drawable.background_radius_padding_red1);
        } else if (statusCode == 4) {
            holder.txtStatus.setBackgroundResource(R.drawable.background_radius_padding_black1);
        }
        if (this.isNew) {
            holder.txtNew.setVisibility(View.VISIBLE);
        } else {
            holder.txtNew.setVisibility(View.GONE);
        }
    }

    public JSONObject getBooking(int position) {
        return bookings.optJSONObject(position);
    }

    public void setBookings(JSONArray book) {
        bookings = book;
        notifyDataSetChanged();
    }

    public void clear() {
        bookings = new JSONArray();
        notifyDataSetChanged();
    }

    /**
     * Builds the same key that onBindViewHolder derives for a row, so callers can look up or
     * update that row's "new" state.
     */
    public String getBookKey(int pos) {
        return "I" + bookings.optJSONObject(pos).optString("bookId");
    }

    /**
     * Looks up each row view once when the holder is created. The timer field is bound to the view
     * with id txtCountDown.
     */
    public class BookingHolder extends RecyclerView.ViewHolder {
        public TextView txtBookId;
        public TextView txtCheckin;
        public TextView txtHospital;
        public TextView txtNew;
        public TextView txtPasien;
        public TextView txtRoom;
        public TextView txtStatus;
        public TextView txtTimer;

        public BookingHolder(View itemView) {
            super(itemView);
            ImageView imgBooking = (ImageView) itemView.findViewById(R.id.imgBooking);
            txtHospital = (TextView) itemView.findViewById(R.id.txtHospital);
            txtRoom = (TextView) itemView.findViewById(R.id.txtRoom);
            txtCheckin = (TextView) itemView.findViewById(R.id.txtCheckin);
            txtTimer = (TextView) itemView.findViewById(R.id.txtCountDown);
            txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
            txtPasien = (TextView) itemView.findViewById(R.id.txtPasien);
            txtBookId = (TextView) itemView.findViewById(R.id.txtBookId);
            txtNew = (TextView) itemView.findViewById(R.id.txtNew);
            RelativeLayout relParent = (RelativeLayout) itemView.findViewById(R.id.relParent);
        }
    }
}
