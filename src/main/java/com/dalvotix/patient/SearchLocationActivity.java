/*
 * Lets the user pick a search target (a hospital or practice location, a specialist or a package)
 * and hands the choice back to the calling screen as "nama" and "tipe" extras on the activity's
 * own intent with RESULT_OK. onCreate reads the integer purpose first, and every later step
 * branches on it: which texts and icons show, which remote repository is queried as the user
 * types, and which pair of SharedPreferences keys holds the recent-search lists. Typing three or
 * more characters sends a query through the application's REST adapter, and the JSON array that
 * comes back replaces the contents of the shared suggestion adapter. Picking a suggestion or
 * specialist first records it in the recent-search lists and then finishes. Picking a recent,
 * popular or "nearby" entry finishes without recording it.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;

import app.booking.LastSearchAdapter;
import app.booking.SpecialtyAdapter;
import app.booking.SpecialistAdapter;
import app.callback.ItemClickListener;
import app.repository.PracticeRepository;
import app.repository.LocationRepository;
import app.repository.SpecialistRepository;
import app.core.ui.BottomSpacingDecoration;
import app.util.FontCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the buttons and as the item listener for both plain lists,
 * telling sources apart by view id in onClick and onItemClick.
 */
public class SearchLocationActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public TextView notifyText, locationNearbyText, clearAllText, lastSearchedText, popularSearchedText;
    public EditText locationEdit;
    public ImageView backImage, deleteImage, locationNearbyImage;
    public LinearLayout locationNearbyLayout, beforeSearchLayout;
    public RecyclerView suggestionRecycler, specialistRecycler;
    public ListView lastSearchedList, popularSearchedList;
    public ProgressBar busyProgress;

    /**
     * Created once in setupSuggestionList. It is filled by whichever of the three search methods
     * runs for the current purpose, so one RecyclerView serves every purpose.
     */
    public SpecialtyAdapter suggestionAdapter;
    /**
     * lastSearchedAdapter is rebuilt by every setupAdapters call. popularAdapter is assigned only
     * in the purpose 2 branch and the catch-all branch of setupAdapters.
     */
    public LastSearchAdapter lastSearchedAdapter, popularAdapter;
    public SpecialistAdapter specialistAdapter;

    // 1 = hospital, 2 = practice, 3 = package, 4 = specialist, 5 = health package
    public int purpose;
    /**
     * The "DalvotixPreference" file holds each recent-search list as a JSON array string. Names
     * and types sit under separate keys that are read and written in pairs.
     */
    public SharedPreferences preferences;
    public Typeface typeface;
    /**
     * Cached by setupViews so the status bar colour is only set on Lollipop or later.
     */
    public int sdkVersion;
    /**
     * Pixel gap handed to BottomSpacingDecoration for the suggestion rows.
     */
    public static int bottomSpacing = 30;

    /**
     * @param savedInstanceState {@link Bundle} If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     * null.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchlocation);

        // The preferences must be opened before setupAdapters, which reads the recent-search lists
        // from them.
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);
        DalvotixApplication application = (DalvotixApplication) getApplication();
        // readPurpose has to run before the setup calls, because setupViews, setupSuggestionList
        // and setupAdapters all branch on or pass along purpose. setupSuggestionList must run
        // after setupViews has bound suggestionRecycler.
        readPurpose();
        setupViews();
        setupSuggestionList();
        setupAdapters();
    }

    /**
     * Binds the views, applies the font and purpose specific texts, and registers the
     * listeners of the search field, buttons and lists.
     */
    public final void setupViews() {
        // Clears the translucent status flag so the solid colour set below shows.
        // Window.setStatusBarColor exists only from API 21, which is why the version check guards
        // it.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }

        notifyText = (TextView) findViewById(R.id.txtSearchNotify);
        locationNearbyText = (TextView) findViewById(R.id.txtLocationNearby);
        clearAllText = (TextView) findViewById(R.id.txtClearAll);
        lastSearchedText = (TextView) findViewById(R.id.txtLastSearched);
        popularSearchedText = (TextView) findViewById(R.id.txtPopularSearched);
        locationEdit = (EditText) findViewById(R.id.edtLocation);
        backImage = (ImageView) findViewById(R.id.imgBack);
        deleteImage = (ImageView) findViewById(R.id.imgDelete);
        locationNearbyImage = (ImageView) findViewById(R.id.imgLocationNearby);
        locationNearbyLayout = (LinearLayout) findViewById(R.id.linLocationNearby);
        beforeSearchLayout = (LinearLayout) findViewById(R.id.linBeforeSearch);
        suggestionRecycler = (RecyclerView) findViewById(R.id.recyclerSuggestion);
        specialistRecycler = (RecyclerView) findViewById(R.id.recyclerSpecialist);
        lastSearchedList = (ListView) findViewById(R.id.listLastSearched);
        popularSearchedList = (ListView) findViewById(R.id.listPopularSearched);
        busyProgress = (ProgressBar) findViewById(R.id.progressBusy);

        // Loaded through FontCache and applied to each text view and the search field. Views not
        // listed here keep the layout's font.
        typeface = FontCache.loadTypeface(this, "HelveticaNeue");
        notifyText.setTypeface(typeface);
        locationNearbyText.setTypeface(typeface);
        lastSearchedText.setTypeface(typeface);
        clearAllText.setTypeface(typeface);
        popularSearchedText.setTypeface(typeface);
        locationEdit.setTypeface(typeface);

        // Only purposes 1, 2, 4 and 5 change the nearby row. Purpose 3 keeps the layout defaults.
        // Purpose 4 also hides the whole recent-search section, since specialists are picked from
        // the grid that setupAdapters shows.
        if (purpose == 4) {
            locationNearbyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_stetoskop_black_24dp));
            locationNearbyText.setText(getResources().getString(R.string.all_doctors));
            locationEdit.setHint(getResources().getString(R.string.spesiality_doctor));
            lastSearchedText.setVisibility(View.GONE);
            clearAllText.setVisibility(View.GONE);
            lastSearchedList.setVisibility(View.GONE);
        } else if (purpose == 5) {
            locationNearbyImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_package_black_24dp));
            locationNearbyText.setText("All Packages");
            locationEdit.setHint(getResources().getString(R.string.health_packages));
        } else if (purpose == 2) {
            locationNearbyText.setText(getResources().getString(R.string.practice_nearby));
        } else if (purpose == 1) {
            locationNearbyText.setText(getResources().getString(R.string.hospital_nearby));
        }

        // Handles the keyboard's search key. It only reveals the delete icon and the progress bar,
        // because queries are already sent by the text watcher below.
        locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!v.getText().toString().equalsIgnoreCase("")) {
                        Log.i("searchapp", "editor action " + v.getText().toString().equalsIgnoreCase(""));
                        deleteImage.setVisibility(View.VISIBLE);
                        busyProgress.setVisibility(ProgressBar.VISIBLE);
                    }
                    // Returning true for IME_ACTION_SEARCH consumes the key even when the field is
                    // empty. Any other action returns false and falls through to the default
                    // handling.
                    return true;
                }

                return false;
            }
        });

        // Switches between two states on each edit: the "before search" panel with recent and
        // popular lists, or the notice text plus the suggestion list. It then starts a remote
        // query once the text is long enough.
        locationEdit.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    // The notice echoes the typed text in quotes after
                                                    // the all_search_about string. Clearing the field,
                                                    // whether by the delete icon, back, or by hand,
                                                    // takes the else branch and restores the
                                                    // before-search panel.
                                                    if (s.length() > 0) {
                                                        String info = getResources().getString(R.string.all_search_about) + "\"" + s + "\"";
                                                        deleteImage.setVisibility(View.VISIBLE);
                                                        notifyText.setText(info);
                                                        notifyText.setVisibility(View.VISIBLE);
                                                        suggestionRecycler.setVisibility(View.VISIBLE);
                                                        beforeSearchLayout.setVisibility(View.GONE);
                                                        busyProgress.setVisibility(ProgressBar.VISIBLE);
                                                    } else {
                                                        deleteImage.setVisibility(View.GONE);
                                                        notifyText.setVisibility(View.GONE);
                                                        suggestionRecycler.setVisibility(View.GONE);
                                                        beforeSearchLayout.setVisibility(View.VISIBLE);
                                                        busyProgress.setVisibility(ProgressBar.GONE);
                                                    }
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {
                                                    String keyword = locationEdit.getText().toString();
                                                    // Queries start at three characters: "Ja" sends
                                                    // nothing and "Jak" sends a request. Each further
                                                    // keystroke sends another request, and each success
                                                    // replaces the whole suggestion list. Purpose 2 goes
                                                    // to locations, 4 to specialists, and 1 or any other
                                                    // value except 3 and 5 goes to hospitals.
                                                    if (keyword.length() > 2) {
                                                        if (purpose == 2) {
                                                            searchLocationsFor(keyword);
                                                        } else if (purpose == 4) {
                                                            searchSpecialistsFor(keyword);
                                                        } else if (purpose != 3 && purpose != 5) {
                                                            // package purposes don't query suggestions
                                                            searchHospitalsFor(keyword);
                                                        }
                                                    }
                                                }
                                            }
        );

        // Every source shares this activity's onClick or onItemClick, so new views registered here
        // need a matching id case there.
        backImage.setOnClickListener(SearchLocationActivity.this);
        deleteImage.setOnClickListener(SearchLocationActivity.this);
        locationNearbyLayout.setOnClickListener(SearchLocationActivity.this);
        lastSearchedList.setOnItemClickListener(SearchLocationActivity.this);
        popularSearchedList.setOnItemClickListener(SearchLocationActivity.this);
        clearAllText.setOnClickListener(SearchLocationActivity.this);
    }

    /**
     * When the extras bundle is empty, purpose keeps its field default of 0. That value takes the
     * catch-all branches elsewhere, for example the hospital search and the
     * "LastSearchNama"/"LastSearchTipe" keys.
     */
    public final void readPurpose() {
        if (!getIntent().getExtras().isEmpty()) {
            // A non-empty bundle without a "purpose" entry yields 1.
            purpose = getIntent().getIntExtra("purpose", 1);
        }

    }

    /**
     * Fills the recent list from the pair of preference keys matching purpose. It is called again
     * after each saved selection, so it builds fresh adapters rather than updating the old ones.
     */
    public final void setupAdapters() {
        if (purpose == 2) {
            lastSearchedAdapter = new LastSearchAdapter(this, getLastSearchNamesDoctor(), getLastSearchTypesDoctor());
            lastSearchedList.setAdapter(lastSearchedAdapter);
            // The popular names and types are two resource arrays paired by index, so entry i of
            // one must describe entry i of the other.
            String[] popularNames = getResources().getStringArray(R.array.popular_location_name);
            String[] popularTypes = getResources().getStringArray(R.array.popular_location_type);
            popularAdapter = new LastSearchAdapter(this, new ArrayList<>(Arrays.asList(popularNames)), new ArrayList<String>(Arrays.asList(popularTypes)));
            popularSearchedList.setAdapter(popularAdapter);
        } else if (purpose == 3) {
            lastSearchedAdapter = new LastSearchAdapter(this, getLastSearchNamesPackage(), getLastSearchTypesPackage());
            lastSearchedList.setAdapter(lastSearchedAdapter);
        } else if (purpose == 4) {
            // For specialists the popular list is replaced by a grid built from the bundled raw
            // JSON resource.
            popularSearchedList.setVisibility(View.GONE);
            specialistRecycler.setVisibility(View.VISIBLE);
            lastSearchedAdapter = new LastSearchAdapter(this, getLastSearchNamesSpecialist(), getLastSearchTypesSpecialist());
            lastSearchedList.setAdapter(lastSearchedAdapter);
            InputStream is = getResources().openRawResource(R.raw.specialist);
            Writer writer = new StringWriter();

            // Copies the raw resource into the StringWriter 1024 chars at a time as UTF-8. read
            // returns -1 at end of stream, which ends the loop.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                is.close();
            } catch (IOException e) {
            }

            String jsonString = writer.toString();
            // If parsing fails, the empty array created here is what setupSpecialistList receives,
            // so the grid shows nothing.
            JSONArray jsonArray = new JSONArray();
            try {
                JSONObject object = new JSONObject(jsonString);
                // The resource is expected to be a JSON object whose "specialist" member holds the
                // array of grid items.
                jsonArray = object.optJSONArray("specialist");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setupSpecialistList(jsonArray);
        } else if (purpose == 5) {
            lastSearchedAdapter = new LastSearchAdapter(this, getLastSearchNamesPackageHealth(), getLastSearchTypesPackageHealth());
            lastSearchedList.setAdapter(lastSearchedAdapter);
        } else {
            lastSearchedAdapter = new LastSearchAdapter(this, getLastSearchNames(), getLastSearchTypes());
            lastSearchedList.setAdapter(lastSearchedAdapter);
            String[] popularNames = getResources().getStringArray(R.array.popular_location_name);
            String[] popularTypes = getResources().getStringArray(R.array.popular_location_type);
            popularAdapter = new LastSearchAdapter(this, new ArrayList<>(Arrays.asList(popularNames)), new ArrayList<String>(Arrays.asList(popularTypes)));
            popularSearchedList.setAdapter(popularAdapter);
        }
    }

    /**
     * Recent names for purpose 2. Like every getter of this kind, it returns a fresh empty list
     * both when the key is unset and when the stored text is not a JSON array.
     */
    public ArrayList<String> getLastSearchNamesDoctor() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchNamaDokter", "NOPREFSAVED");
        // "NOPREFSAVED" is the default passed to getString and also the value that clear-all
        // writes. Either way it means "no list". The pattern has no regex metacharacters, so
        // matches acts as a whole-string equality test.
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent types for purpose 2, index-paired with getLastSearchNamesDoctor.
     */
    public ArrayList<String> getLastSearchTypesDoctor() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchTipeDokter", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent specialist names (purpose 4), stored under "LastSearchNamaSpesialis".
     */
    public ArrayList<String> getLastSearchNamesSpecialist() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchNamaSpesialis", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent specialist types (purpose 4), index-paired with the names above.
     */
    public ArrayList<String> getLastSearchTypesSpecialist() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchTipeSpesialis", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent package names for purpose 3.
     */
    public ArrayList<String> getLastSearchNamesPackage() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchNamaPaket", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent health package names for purpose 5.
     */
    public ArrayList<String> getLastSearchNamesPackageHealth() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchNamaPaketHealth", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent package types for purpose 3, paired with getLastSearchNamesPackage.
     */
    public ArrayList<String> getLastSearchTypesPackage() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchTipePaket", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Recent health package types for purpose 5, paired with getLastSearchNamesPackageHealth.
     */
    public ArrayList<String> getLastSearchTypesPackageHealth() {
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchTipePaketHealth", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Handles clicks on the back, delete, nearby and clear-all views.
     *
     * @param v {@link View}
     */
    @Override
    public void onClick(View v) {
        // Each case that finishes the activity returns its answer through setResult. The delete
        // case only edits the field.
        switch (v.getId()) {
            case R.id.imgDelete:
                // Setting empty text triggers the text watcher's empty branch, which hides the
                // suggestions and shows the before-search panel again.
                locationEdit.setText("");
                break;
            // Returns a fixed entry instead of a searched one. Purpose 4 gives the all_doctors
            // text with type "all" and purpose 5 gives "All packages" with an empty type. Purpose
            // 1 gives hospital_nearby and every other purpose gives practice_nearby, both with
            // type "city".
            case R.id.linLocationNearby:
                if (purpose == 4) {
                    this.getIntent().putExtra("nama", getResources().getString(R.string.all_doctors));
                    this.getIntent().putExtra("tipe", "all");
                } else if (purpose == 5) {
                    this.getIntent().putExtra("nama", "All packages");
                    this.getIntent().putExtra("tipe", "");
                } else {
                    if (purpose == 1) {
                        this.getIntent().putExtra("nama", getResources().getString(R.string.hospital_nearby));
                    } else {
                        this.getIntent().putExtra("nama", getResources().getString(R.string.practice_nearby));
                    }
                    this.getIntent().putExtra("tipe", "city");
                }
                // The extras are written onto the intent that started this activity, and that same
                // intent is returned as the result data.
                this.setResult(RESULT_OK, this.getIntent());
                finish();
                break;
            case R.id.imgBack:
                // Back arrow cancels with no data, unlike the system back key, which first clears
                // any typed text.
                setResult(RESULT_CANCELED);
                finish();

                break;
            case R.id.txtClearAll:
                // Empties the list on screen. Writing the sentinel string back makes the matching
                // getters return empty lists until the next selection is saved.
                lastSearchedAdapter.clear();
                if (purpose == 2) {
                    preferences.edit().putString("LastSearchNamaDokter", "NOPREFSAVED").apply();
                    preferences.edit().putString("LastSearchTipeDokter", "NOPREFSAVED").apply();
                } else if (purpose == 3) {
                    preferences.edit().putString("LastSearchNamaPaket", "NOPREFSAVED").apply();
                    preferences.edit().putString("LastSearchTipePaket", "NOPREFSAVED").apply();
                } else if (purpose == 4) {
                    preferences.edit().putString("LastSearchNamaSpesialis", "NOPREFSAVED").apply();
                    preferences.edit().putString("LastSearchTipeSpesialis", "NOPREFSAVED").apply();
                } else if (purpose == 5) {
                    preferences.edit().putString("LastSearchNamaPaketHealth", "NOPREFSAVED").apply();
                    preferences.edit().putString("LastSearchTipePaketHealth", "NOPREFSAVED").apply();
                } else {
                    preferences.edit().putString("LastSearchNama", "NOPREFSAVED").apply();
                    preferences.edit().putString("LastSearchTipe", "NOPREFSAVED").apply();
                }
                break;
        }
    }

    /**
     * Method which is going to be invoked when the back button pressed.
     */
    @Override
    public void onBackPressed() {
        // The first back press on a non-empty field only clears it, which restores the
        // before-search panel through the text watcher. A second press with an empty field cancels
        // and closes.
        if (locationEdit.getText().toString().equalsIgnoreCase("")) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else {
            locationEdit.setText("");
        }
    }

    /**
     * @param parent   {@link AdapterView}
     * @param view     {@link View}
     * @param position Int
     * @param id       Long
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Recent and popular rows both return their stored name and category directly. Unlike
        // suggestion and specialist clicks, these picks are not saved again as recent searches.
        switch (parent.getId()) {
            case R.id.listLastSearched:
                this.getIntent().putExtra("nama", lastSearchedAdapter.getValueAt(position));
                this.getIntent().putExtra("tipe", lastSearchedAdapter.getCategoryAt(position));
                break;
            case R.id.listPopularSearched:
                this.getIntent().putExtra("nama", popularAdapter.getValueAt(position));
                this.getIntent().putExtra("tipe", popularAdapter.getCategoryAt(position));
                break;
        }

        // Reached for any parent id. A click from an id not listed above returns RESULT_OK with
        // whatever extras the intent already carries.
        this.setResult(RESULT_OK, this.getIntent());
        finish();
    }

    /**
     * Method which is going to be invoked to search specialists if there was a change in edit text
     *
     * @param query String
     */

    public final void searchSpecialistsFor(String query) {

        // Queries the SpecialistRepository created from the application's REST adapter. The
        // callback's success path replaces the suggestion list and hides the progress bar.
        busyProgress.setVisibility(ProgressBar.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(SpecialistRepository.class)
                .fetchSpecialists(query, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable t) {
                // Failures are only tagged to Localytics under "getSpesialis" with the exception
                // message. The suggestion list keeps its previous items.
                reportLocalyticsError("getSpesialis", t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                suggestionAdapter.setItems(response);
                busyProgress.setVisibility(ProgressBar.GONE);
            }


        });

    }

    /**
     * Builds the specialist grid, four cells per row, from the JSON array. A tap saves the pick as
     * a recent search and returns it as the result.
     */
    public final void setupSpecialistList(JSONArray data) {
        specialistAdapter = new SpecialistAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String name = specialistAdapter.getName(position);
                // An item named "all", in any letter case, is returned and saved under the
                // localized all_doctors text, while its type is passed through unchanged.
                if (specialistAdapter.getName(position).equalsIgnoreCase("all")) {
                    name = getResources().getString(R.string.all_doctors);
                }
                saveLastSearch(name, specialistAdapter.getType(position));
                // Rebuilds the adapters so the recent list reflects the pick just saved, right
                // before the activity finishes.
                setupAdapters();
                getIntent().putExtra("nama", name);
                getIntent().putExtra("tipe", specialistAdapter.getType(position));
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }, data, purpose);
        specialistRecycler.setAdapter(specialistAdapter);
        specialistRecycler.setHasFixedSize(true);
        specialistRecycler.setLayoutManager(new GridLayoutManager(this, 4));
    }

    /**
     * Method which is going to be invoked to search locations if there was a change in edit text
     *
     * @param query String
     */
    public final void searchLocationsFor(String query) {
        // Purpose 2 path. Queries PracticeRepository.getLocations and feeds the JSON array result
        // into the shared suggestion adapter.
        busyProgress.setVisibility(ProgressBar.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(PracticeRepository.class)
                .getLocations(query, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable t) {
                // Errors share the "getLokasi" tag with the hospital search, so the two are not
                // told apart in the tagged events.
                reportLocalyticsError("getLokasi", t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                suggestionAdapter.setItems(response);
                busyProgress.setVisibility(ProgressBar.GONE);
            }
        });
    }

    /**
     * Method which is going to be invoked to search hospitals if there was a change in edit text
     *
     * @param query String
     */
    public final void searchHospitalsFor(String query) {
        // Default path for purpose 1 and any unmatched purpose except 3 and 5. It queries
        // LocationRepository.fetchLocations and fills the same suggestion adapter.
        busyProgress.setVisibility(ProgressBar.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter()
                .createRepository(LocationRepository.class)
                .fetchLocations(query, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable t) {
                reportLocalyticsError("getLokasi", t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                suggestionAdapter.setItems(response);
                busyProgress.setVisibility(ProgressBar.GONE);
            }


        });
    }

    /**
     * Sends one "Response Error" event with Name and Message attributes. A null message is stored
     * as a null map value.
     */
    public final void reportLocalyticsError(String requestName, String message) {
        Map<String, String> values = new HashMap<>();
        values.put("Name", requestName);
        values.put("Message", message);
        Localytics.tagEvent("Response Error", values);
    }

    /**
     * Sets up the suggestion list that shows the search results while typing.
     */
    public final void setupSuggestionList() {
        // The adapter starts with an empty array and gets its data only from the search callbacks
        // through setItems.
        JSONArray data = new JSONArray();
        suggestionAdapter = new SpecialtyAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Saving comes first so the pick is stored before the intent is returned.
                // setupAdapters then reloads the recent list from preferences.
                saveLastSearch(suggestionAdapter.getName(position), suggestionAdapter.getType(position));
                setupAdapters();
                getIntent().putExtra("nama", suggestionAdapter.getName(position));
                getIntent().putExtra("tipe", suggestionAdapter.getType(position));
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }, data, purpose);
        suggestionRecycler.setAdapter(suggestionAdapter);
        suggestionRecycler.setHasFixedSize(true);
        // Rows stack vertically in normal order.
        suggestionRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // bottom spacing between the suggestion rows
        suggestionRecycler.addItemDecoration(new BottomSpacingDecoration(bottomSpacing));
        suggestionRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Loads the recent pair for the current purpose, drops an existing identical pair, trims to
     * keep the list bounded, appends the new pair, and writes both back as JSON strings.
     */
    public void saveLastSearch(String name, String type) {
        ArrayList<String> namas;
        ArrayList<String> tipes;

        // The key choice here must match the key choice further down and in onClick's clear-all
        // case. Otherwise lists are read from one pair of keys and written to another.
        if (purpose == 2) {
            namas = getLastSearchNamesDoctor();
            tipes = getLastSearchTypesDoctor();
        } else if (purpose == 3) {
            namas = getLastSearchNamesPackage();
            tipes = getLastSearchTypesPackage();
        } else if (purpose == 4) {
            namas = getLastSearchNamesSpecialist();
            tipes = getLastSearchTypesSpecialist();
        } else if (purpose == 5) {
            namas = getLastSearchNamesPackageHealth();
            tipes = getLastSearchTypesPackageHealth();
        } else {
            namas = getLastSearchNames();
            tipes = getLastSearchTypes();
        }

        // An earlier entry is dropped only when the same name and type already occur together at
        // one position. Both are removed at that position, so the lists stay paired. A repeat
        // thus moves to the end without trimming the oldest.
        for (int i = 0; i < namas.size() && i < tipes.size(); i++) {
            if (namas.get(i).equals(name) && tipes.get(i).equals(type)) {
                namas.remove(i);
                tipes.remove(i);
                break;
            }
        }

        // Caps the stored history at six. For example, names [a,b,c,d,e,f] plus a new "g" lose "a"
        // here, giving [b,c,d,e,f,g]. Names and types are trimmed separately, by their own sizes.
        if (namas.size() > 5) {
            namas.remove(0);
        }
        // Builds the JSON array from the remaining list, then appends the new name last, so the
        // newest entry sits at the highest index.
        JSONArray savedNames = new JSONArray(namas);
        savedNames.put(name);

        if (tipes.size() > 5) {
            tipes.remove(0);
        }
        JSONArray savedTypes = new JSONArray(tipes);
        savedTypes.put(type);

        SharedPreferences.Editor editor = preferences.edit();
        // These defaults cover purpose 1 and any other unmatched value, for which only the names
        // key needs an explicit remove in the else branch.
        String namesKey = "LastSearchNama";
        String typesKey = "LastSearchTipe";
        if (purpose == 2) {
            namesKey = "LastSearchNamaDokter";
            editor.remove("LastSearchNamaDokter");
            typesKey = "LastSearchTipeDokter";
        } else if (purpose == 3) {
            namesKey = "LastSearchNamaPaket";
            editor.remove("LastSearchNamaPaket");
            typesKey = "LastSearchTipePaket";
        } else if (purpose == 4) {
            namesKey = "LastSearchNamaSpesialis";
            editor.remove("LastSearchNamaSpesialis");
            typesKey = "LastSearchTipeSpesialis";
        } else if (purpose == 5) {
            namesKey = "LastSearchNamaPaketHealth";
            editor.remove("LastSearchNamaPaketHealth");
            typesKey = "LastSearchTipePaketHealth";
        } else {
            editor.remove("LastSearchNama");
        }
        editor.remove(typesKey);
        editor.putString(namesKey, savedNames.toString());
        editor.putString(typesKey, savedTypes.toString());
        // commit writes synchronously. The new lists are stored before setupAdapters reads them
        // and the activity finishes.
        editor.commit();
    }

    /**
     * Method which is going to be invoked to get last searched names stored on
     * Shared Preference
     *
     * @return ArrayList
     */
    public ArrayList<String> getLastSearchNames() {
        // Recent names for purpose 1 and any unmatched purpose. It has the same sentinel and
        // parse-failure rules as the other recent-search getters.
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchNama", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Method which is going to be invoked to get last searched types stored on
     * Shared Preference
     *
     * @return ArrayList
     */
    public ArrayList<String> getLastSearchTypes() {
        // Recent types for the default purposes, index-paired with getLastSearchNames.
        ArrayList<String> result = new ArrayList<>();
        String savedInfo = preferences.getString("LastSearchTipe", "NOPREFSAVED");
        if (savedInfo.matches("NOPREFSAVED")) {
            return new ArrayList<>();
        }

        try {
            JSONArray jsonArray = new JSONArray(savedInfo);
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }

        return result;
    }

    /**
     * Tags this screen with Localytics whenever the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The screen name is tagged on every resume, including a return from another app, not just
        // on the first launch.
        Localytics.tagScreen("Search Location");
    }
}
