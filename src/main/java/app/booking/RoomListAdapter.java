/*
 * Fills a ListView with one room row for each object in a JSONArray. The row shows the room's
 * "nama" and, only when AppUtils.isLoggedIn accepts the shared preferences, its "harga" per night.
 * The hospital name, dates and id given to setParams are read later by the click handlers: the
 * book button forwards them with the room's fields to FormCallback.submit, and tapping the row
 * opens RoomDetailActivity with them as extras. setParams has to be called before any click, or
 * those values go out as null.
 */
package app.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callback.FormCallback;
import app.util.AppUtils;
import app.util.FontCache;

import com.dalvotix.patient.R;
import com.dalvotix.patient.RoomDetailActivity;

import org.json.JSONArray;

public class RoomListAdapter extends BaseAdapter {
    public Context context;
    public JSONArray rooms;
    /**
     * These are filled by setParams and read when a click happens, so calling setParams again
     * changes what rows already on screen will send.
     */
    public String hospitalName, date, roomDate, selectedRoom, hospitalId;
    public Typeface typeface;
    public FormCallback listener;
    public boolean inpatient;
    /**
     * This preference file is checked on every getView to decide whether prices are shown.
     */
    public SharedPreferences preferences;

    public RoomListAdapter(Context context, JSONArray arr, FormCallback formCallback, boolean inpatient){
        this.context = context;
        rooms = arr;
        this.inpatient = inpatient;
        listener = formCallback;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    /**
     * The arguments map in order to hospitalName, date, roomDate and hospitalId.
     */
    public void setParams(String name, String dateNow, String jadwal, String id){
        hospitalName = name;
        date = dateNow;
        roomDate = jadwal;
        hospitalId = id;
    }

    public void setRooms(JSONArray arr){
        rooms = arr;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.length();
    }

    /**
     * No item object or id is exposed, so room data is only reached through rooms by position.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        final RoomHolder holder;

        // Views are inflated, looked up and given the typeface only when a new row is created.
        // Recycled rows get their RoomHolder back from the view tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.adapter_roomlist_new, parent, false);
            holder = new RoomHolder();

            holder.nameView = convertView.findViewById(R.id.txtRoomName);
            holder.priceView = convertView.findViewById(R.id.txtRoomPrice);
            holder.cancellationView = convertView.findViewById(R.id.txtRoomCancelation);
            holder.foodView = convertView.findViewById(R.id.txtRoomFood);
            holder.bookButton = convertView.findViewById(R.id.btnRoomBook);
            holder.container = convertView.findViewById(R.id.relRoomList);

            holder.nameView.setTypeface(typeface);
            holder.priceView.setTypeface(typeface);
            holder.cancellationView.setTypeface(typeface);
            holder.foodView.setTypeface(typeface);
            holder.bookButton.setTypeface(typeface);

            convertView.setTag(holder);
        }else{
            holder = (RoomHolder) convertView.getTag();
        }

        // optDouble gives NaN when "harga" is missing, and that value is passed as-is to
        // formatRupiah; the result is followed by " /" and the night string.
        if(AppUtils.isLoggedIn(preferences)) {
            holder.priceView.setText(AppUtils.formatRupiah(rooms.optJSONObject(position).optDouble("harga")) + " /" + context.getResources().getString(R.string.night));
        } else {
            holder.priceView.setText(context.getResources().getString(R.string.login_to_see_price));
        }

        holder.nameView.setText(rooms.optJSONObject(position).optString("nama"));


        // The book button is hidden when the adapter is not in inpatient mode.
        if(!inpatient) holder.bookButton.setVisibility(View.GONE);
        // Listeners are replaced on each getView, so they always capture the position of the row
        // currently shown. A button whose text matches the "full" string (case-insensitive)
        // ignores taps.
        holder.bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !holder.bookButton.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.full)) ) {
                    selectedRoom = rooms.optJSONObject(position).optString("nama");
                    // "harga", "id" and "tipe" are sent as strings from optString, so any missing
                    // key arrives as "".
                    listener.submit(position, hospitalName, selectedRoom, date, roomDate, hospitalId,
                            rooms.optJSONObject(position).optString("harga"),
                            rooms.optJSONObject(position).optString("id"),
                            rooms.optJSONObject(position).optString("tipe"));
                }
            }
        });
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each extra is keyed by the same name RoomDetailActivity is started with, and
                // "Purpose" is fixed to "book".
                Intent i = new Intent(context, RoomDetailActivity.class);
                i.putExtra("Rumahsakit", hospitalName);
                i.putExtra("tanggal", date);
                i.putExtra("TanggalRuangans", roomDate);
                i.putExtra("rsId", hospitalId);
                i.putExtra("id", rooms.optJSONObject(position).optString("id"));
                i.putExtra("nama", rooms.optJSONObject(position).optString("nama"));
                i.putExtra("tipe", rooms.optJSONObject(position).optString("tipe"));
                i.putExtra("harga", rooms.optJSONObject(position).optString("harga"));
                // "gambar" must be a JSON array. If it is absent, an empty array is passed instead.
                JSONArray gambar = rooms.optJSONObject(position).optJSONArray("gambar");
                i.putExtra("gambar", gambar != null ? gambar.toString() : new JSONArray().toString());
                // The inpatient flag travels under "level_inpatient" so the detail screen gets the
                // same mode as this list.
                i.putExtra("level_inpatient", inpatient);
                i.putExtra("Purpose", "book");
                context.startActivity(i);
            }
        });
        return convertView;
    }

    /**
     * A RoomHolder is stored in each row view's tag so recycled rows skip the findViewById
     * lookups.
     */
    public static class RoomHolder{
        public TextView nameView;
        public TextView priceView;
        public TextView cancellationView;
        public TextView foodView;
        public Button bookButton;
        public RelativeLayout container;
    }
}
