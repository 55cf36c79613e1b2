package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.util.FontCache;

import com.dalvotix.patient.R;

import org.json.JSONArray;

/**
 * Shows one icon per specialist from a JSON array. Names and icons follow the "language"
 * preference, which is "en" when unset.
 */
public class SpecialistAdapter extends RecyclerView.Adapter<SpecialistAdapter.SpecialistViewHolder> {

    /**
     * List of specialist.
     */
    public JSONArray specialists;

    /**
     * Context.
     */
    public Context context;

    /**
     * Click listener.
     */
    public ItemClickListener listener;

    /**
     * Shared user preference.
     */
    public SharedPreferences preferences;

    /**
     * Default class constructor.
     *
     * @param context Context.
     */
    public SpecialistAdapter(Context context, ItemClickListener listener, JSONArray specialists, int selCol) {
        this.context = context;
        this.listener = listener;
        this.specialists = specialists;
        preferences = context.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        FontCache.loadTypeface(context, "HelveticaNeue");
    }

    /**
     * Get specialist type.
     *
     * @param position Position of specialist.
     * @return Type of specialist.
     */
    public String getType(int position) {
        // Returns the same type for every position.
        return "spesialis";
    }

    /**
     * Get specialist name.
     *
     * @param position Position of specialist.
     * @return Name of specialist.
     */
    public String getName(int position) {
        // The key joins "name" with the language, e.g. language "id" reads "name_id".
        return specialists.optJSONObject(position).optString("Name".toLowerCase() + "_" + preferences.getString("language", "en"));
    }

    @Override
    public void onBindViewHolder(SpecialistViewHolder holder, int position) {

        // For example, image_name "x" with language "id" gives "ic_x_blue_24dp_id". getIdentifier
        // returns 0 when no drawable has that name.
        String realImage = "ic_" + specialists.optJSONObject(position).optString("image_name") + "_blue_24dp_" + preferences.getString("language", "en");
        int imageId = context.getResources().getIdentifier(realImage, "drawable", context.getPackageName());
        holder.image.setImageResource(imageId);
    }

    @Override
    public SpecialistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_searchspecialist, parent, false);
        final SpecialistViewHolder holder = new SpecialistViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });

        return holder;
    }

    @Override
    public int getItemCount() {
        // The count always follows the array currently held in specialists.
        return specialists.length();
    }

    /**
     * View holder for specialist.
     */
    public class SpecialistViewHolder extends RecyclerView.ViewHolder {

        /**
         * Specialist image view.
         */
        public ImageView image;

        /**
         * Default class constructor.
         *
         * @param view Root view.
         */
        public SpecialistViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imgSpecialist);
        }
    }
}
