/*
 * List adapter that shows each payment method in a JSON array as an icon, a name ("nama") and a
 * type ("tipe"). getView inflates a row only when no recycled view is offered, and keeps the row's
 * views in a PaymentViewHolder stored as the view's tag. On every call it rebinds the texts and
 * the Glide icon. updateItems swaps the array and triggers a redraw.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.dalvotix.patient.R;

import app.util.FontCache;

import org.json.JSONArray;

public class PaymentAdapter extends BaseAdapter {

    public JSONArray payments;
    public Context context;
    public Typeface typeface;

    public PaymentAdapter(Context context, JSONArray payments) {
        this.context = context;
        this.payments = payments;
        typeface = FontCache.loadTypeface(context, "HelveticaNeue");
    }

    @Override
    public int getCount() {
        // The row count is the array length, so the array must be non-null.
        return payments.length();
    }

    public void updateItems(JSONArray payments) {
        this.payments = payments;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PaymentViewHolder holder = null;

        // A fresh row is inflated and gets its typeface once. A recycled row already has its fonts
        // and holder, so only the tag is read back.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_hospitaldetailpayment, parent, false);

            holder = new PaymentViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.imgPayment);
            holder.name = (TextView)convertView.findViewById(R.id.txtNama);
            holder.type = (TextView)convertView.findViewById(R.id.txtTipe);

            holder.name.setTypeface(typeface);
            holder.type.setTypeface(typeface);

            convertView.setTag(holder);
        } else {
            holder = (PaymentViewHolder)convertView.getTag();
        }

        holder.name.setText(payments.optJSONObject(position).optString("nama"));
        holder.type.setText(payments.optJSONObject(position).optString("tipe"));

        // The icon path is built from the entry's "gambar" field, with the padded app icon as both
        // the placeholder and the error image.
        DrawableRequestBuilder<String> builder = Glide.with(context)
                .load("https://icons.example/general-icon/" + payments.optJSONObject(position).optString("gambar"));
        builder.placeholder(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.error(context.getResources().getDrawable(R.drawable.dalvotix_icon_padding));
        builder.animate(R.anim.activityfadein);
        builder.into(holder.icon);


        return convertView;
    }

    /**
     * Plain holder for the three views of one row, kept in the row's tag.
     */
    public static class PaymentViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView type;
    }
}
