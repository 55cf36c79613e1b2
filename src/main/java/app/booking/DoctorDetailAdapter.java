/*
 * Shows a JSONArray of doctor details in a ListView, one text line per entry. The type given at
 * construction picks how each entry is formatted. The list shows only the first four entries until
 * toggleExpand switches to showing all of them. Row views are reused through a holder stored in
 * the view's tag.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;

public class DoctorDetailAdapter extends BaseAdapter {
    public int type;

    public Context context;
    public JSONArray domainInfos;
    public Typeface typeface;
    /**
     * Starts false, so a new adapter shows the short list.
     */
    public boolean expandList;

    public DoctorDetailAdapter(Context c, JSONArray infos, int type) {
        expandList = false;
        context = c;
        domainInfos = infos;
        this.type = type;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    /**
     * Flips between the short and full list and makes the ListView ask for getCount again.
     */
    public void toggleExpand() {
        expandList = !expandList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With 6 entries, the result is 4 when collapsed and 6 when expanded. With 3 entries, it
        // is 3 either way.
        if (expandList || domainInfos.length() <= 4) {
            return domainInfos.length();
        }
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return domainInfos.opt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DoctorDetailHolder holder;
        String doctorInfo = "";
        // "layout_inflater" is the platform's service name for LayoutInflater.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");

        // A new row is inflated, given the typeface and tagged with its holder only once. Reused
        // views get their holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_doctordetail_child, parent, false);
            holder = new DoctorDetailHolder();
            holder.valueView = (TextView) convertView.findViewById(R.id.txtValue);
            holder.valueView.setTypeface(typeface);
            convertView.setTag(holder);
        } else {
            holder = (DoctorDetailHolder) convertView.getTag();
        }

        // Type 1 joins "nama" and "sekolah" with the "mulai"–"hingga" range. Type 2 joins "posisi"
        // and "tempat" with the same range. Type 3 adds "tahun" in brackets after "nama". Type 4
        // puts a dash before "nama". Type 5 treats the entry as a plain string. Any other type
        // leaves the text empty.
        switch (type) {
            case 1:
                doctorInfo = domainInfos.optJSONObject(position).optString("nama") + " - " + domainInfos.optJSONObject(position).optString("sekolah") + " ( " + domainInfos.optJSONObject(position).optString("mulai") + " - " + domainInfos.optJSONObject(position).optString("hingga") + " )";
                break;
            case 2:
                doctorInfo = domainInfos.optJSONObject(position).optString("posisi") + " - " + domainInfos.optJSONObject(position).optString("tempat") + " ( " + domainInfos.optJSONObject(position).optString("mulai") + " - " + domainInfos.optJSONObject(position).optString("hingga") + " )";
                break;
            case 3:
                doctorInfo = domainInfos.optJSONObject(position).optString("nama") + " ( " + domainInfos.optJSONObject(position).optString("tahun") + " )";
                break;
            case 4:
                doctorInfo = "- " + domainInfos.optJSONObject(position).optString("nama");
                break;
            case 5:
                doctorInfo = domainInfos.optString(position);
                break;

        }
        holder.valueView.setText(doctorInfo);

        return convertView;
    }

    /**
     * Holds the single text view of a row, so it is not looked up again when the view is reused.
     */
    public static class DoctorDetailHolder {
        public TextView valueView;

    }
}
