/*
 * Binds a JSON array of entries to rows showing a name, a type and a count, and forwards row
 * clicks to an ItemClickListener by adapter position. The name comes from nama_en only when the
 * stored language is en and tipe is spesialis, otherwise from nama. getName and getType return the
 * raw nama and tipe for the caller's click handler, and setItems swaps the whole array and
 * redraws.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;

public class SpecialtyAdapter extends RecyclerView.Adapter<SpecialtyAdapter.SpecialtyHolder> {

    private SharedPreferences prefs;
    private ItemClickListener listener;
    private JSONArray items;
    /**
     * Compared only against 4 in onBindViewHolder; every other value shows the count.
     */
    private int mode;

    private Typeface typeface;

    public SpecialtyAdapter(Context context, ItemClickListener listener, JSONArray data, int mode) {
        this.listener = listener;
        this.items = data;
        this.mode = mode;
        prefs = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    @Override
    public void onBindViewHolder(SpecialtyHolder holder, int position) {

        // The language is read on each bind, defaulting to en when unset, so a change shows on the
        // next redraw; for example, en with tipe SPESIALIS shows nama_en, while any other tipe
        // shows nama.
        if (prefs.getString("language", "en").equalsIgnoreCase("en") &&
                items.optJSONObject(position).optString("tipe").equalsIgnoreCase("spesialis")) {
            holder.nameView.setText(items.optJSONObject(position).optString("nama_en"));
        } else {
            holder.nameView.setText(items.optJSONObject(position).optString("nama"));
        }

        holder.typeView.setText(items.optJSONObject(position).optString("tipe"));
        holder.countView.setText(items.optJSONObject(position).optString("jumlah"));

        holder.nameView.setTypeface(typeface);
        holder.typeView.setTypeface(typeface);
        holder.countView.setTypeface(typeface);

        // Mode 4 hides the count
        holder.countView.setVisibility(mode == 4 ? View.GONE : View.VISIBLE);
    }

    public void setItems(JSONArray data) {
        items = data;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        // items must be non-null, since the constructor and setItems store the given array without
        // checking it.
        return items.length();
    }

    @Override
    public SpecialtyHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.adapter_searchlocation_suggestion, viewGroup, false);
        final SpecialtyHolder holder = new SpecialtyHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row was removed
                // before the click is handled, and the listener receives that value as is.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    /**
     * Always returns the nama field, even when the row displays nama_en.
     */
    public String getName(int position) {
        return items.optJSONObject(position).optString("nama");
    }

    public String getType(int position) {
        return items.optJSONObject(position).optString("tipe");
    }

    public class SpecialtyHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView typeView;
        private TextView countView;

        public SpecialtyHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.txtNama);
            typeView = (TextView) view.findViewById(R.id.txtTipe);
            countView = (TextView) view.findViewById(R.id.txtJumlah);
        }
    }
}
