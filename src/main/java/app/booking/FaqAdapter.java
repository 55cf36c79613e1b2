/*
 * Feeds a list view with FAQ rows whose answers can be expanded and collapsed. Each row shows a
 * question and answer taken from keys chosen by the "language" preference. A parallel answerStates
 * list, indexed by position, sets the arrow rotation and answer visibility. toggleAnswer flips one
 * entry and redraws. updateData replaces the data and the states together, and it must supply one
 * state per FAQ before rows are drawn, since getView reads answerStates for every position.
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotix.patient.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.FontCache;

public class FaqAdapter extends BaseAdapter {
    public Context context;
    public JSONArray faqs;
    // per item: 0 = answer collapsed, 1 = answer expanded
    public ArrayList<Integer> answerStates;
    public Typeface typeface;

    public SharedPreferences preferences;

    public FaqAdapter(Context context, JSONArray data) {
        this.context = context;
        this.faqs = data;
        this.answerStates = new ArrayList<>();
        this.typeface = FontCache.loadTypeface(context, "HelveticaNeue");
        this.preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
    }

    /**
     * Both lists are stored as given, so toggleAnswer later changes the caller's states list
     * directly.
     */
    public void updateData(JSONArray data, ArrayList<Integer> states) {
        this.faqs = data;
        this.answerStates = states;
        notifyDataSetChanged();
    }

    /**
     * Always returns the "asken" text, whatever language preference is set.
     */
    public String getQuestion(Integer position) {
        return faqs.optJSONObject(position).optString("asken");
    }

    /**
     * A state of 1 becomes 0 and any other value becomes 1; the whole list is then redrawn to show
     * the change.
     */
    public void toggleAnswer(Integer position) {
        if(answerStates.get(position) == 1) {
            answerStates.set(position, 0);
        } else {
            answerStates.set(position, 1);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return faqs.length();
    }

    /**
     * Rows are never looked up through getItem or getItemId, so these return null and 0.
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
    public View getView(int position, View view, ViewGroup parent) {
        FaqViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Views are inflated and looked up only when no recycled view is given; a recycled view
        // brings back its holder from the tag.
        if(view == null){
            view = inflater.inflate(R.layout.adapter_faqs, parent, false);
            holder = new FaqViewHolder();

            holder.arrowIcon = (ImageView) view.findViewById(R.id.imgDown);
            holder.questionText = (TextView) view.findViewById(R.id.txtAsk);
            holder.answerText = (TextView) view.findViewById(R.id.txtAnswer);

            holder.questionText.setTypeface(typeface);
            holder.answerText.setTypeface(typeface);

            view.setTag(holder);
        } else {
            holder = (FaqViewHolder) view.getTag();
        }

        // Row 3, for example, tags its arrow with 3 and its answer with "a3", so code holding just
        // a child view can recover the row.
        holder.arrowIcon.setTag(position);
        holder.answerText.setTag("a"+position);

        if(preferences.getString("language", "en").equalsIgnoreCase("en")) {
            holder.questionText.setText(faqs.optJSONObject(position).optString("asken"));
            holder.answerText.setText(faqs.optJSONObject(position).optString("answeren"));
        } else {
            holder.questionText.setText(faqs.optJSONObject(position).optString("askid"));
            holder.answerText.setText(faqs.optJSONObject(position).optString("answerid"));
        }

        // State 0 shows a collapsed row (arrow at 0 degrees, answer hidden); state 1 shows it
        // expanded (arrow at 180 degrees, answer visible).
        if(answerStates.get(position) == 0) {
            holder.arrowIcon.setRotation(0);
            holder.answerText.setVisibility(View.GONE);
            answerStates.set(position, 0);
        } else if (answerStates.get(position) == 1) {
            holder.arrowIcon.setRotation(180);
            holder.answerText.setVisibility(View.VISIBLE);
            answerStates.set(position, 1);
        }

        return view;
    }

    public static class FaqViewHolder {
        public ImageView arrowIcon;

        public TextView questionText;
        public TextView answerText;
    }
}
