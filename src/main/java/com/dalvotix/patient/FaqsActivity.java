/*
 * Shows a list of FAQs fetched from the app's REST repositories and lets the user filter it by
 * keyword. onCreate binds the views and keyword listeners, attaches an empty FaqAdapter and starts
 * loading the full list; each response replaces the adapter data. Typing three or more characters
 * runs a search request, clearing the field reloads the full list, and tapping a row toggles its
 * answer. Searches, row expansions and request errors are reported to Localytics as events.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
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

import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import androidx.appcompat.app.AppCompatActivity;

import app.booking.FaqAdapter;
import app.repository.FaqSearchRepository;
import app.repository.FaqsRepository;
import app.util.CustomTypefaceSpan;
import app.util.FontCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class FaqsActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public EditText keywordField;
    public ImageView deleteButton, searchButton;
    public ProgressBar progressBar;
    public ListView faqsList;
    public Toolbar toolbar;
    public FaqAdapter faqsAdapter;
    public Typeface regularFont;
    public int sdkVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faqs);

        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
        sdkVersion = Build.VERSION.SDK_INT;

        // setupAdapter must run before loadFaqs so the response callback has an adapter to update.
        setupViews();
        setupToolbar();
        setupAdapter();
        loadFaqs();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tagged on every resume, not only when it is created.
        Localytics.tagScreen("FAQs");
    }

    @Override
    public void onClick(View touchView) {
        switch (touchView.getId()) {
            case R.id.imgDelete:
                // Clearing the field fires the text watcher, which hides the delete icon and
                // progress bar, shows the search icon again and reloads all FAQs.
                keywordField.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // The adapter expands or collapses the row, and the same event is logged in both cases.
        faqsAdapter.toggleAnswer(position);
        trackSearchEvent("Item Expand", faqsAdapter.getQuestion(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, but only Home closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public final void setupViews() {
        int apiVersion = 21;

        keywordField = findViewById(R.id.edtKeyword);
        deleteButton = findViewById(R.id.imgDelete);
        searchButton = findViewById(R.id.imgSearch);
        LinearLayout faqsItem = findViewById(R.id.linFaqs);
        faqsList = findViewById(R.id.listFaqs);
        progressBar = findViewById(R.id.progressBusy);
        toolbar = findViewById(R.id.toolbarFaqs);
        regularFont = FontCache.loadTypeface(this, "HelveticaNeue");
        FontCache.loadTypeface(this, "HelveticaNeueBold");

        keywordField.setTypeface(regularFont);

        deleteButton.setOnClickListener(this);
        faqsList.setOnItemClickListener(this);

        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // API 21 is the first level with Window.setStatusBarColor; older devices keep their
        // default colour.
        if (sdkVersion >= apiVersion) {
            window.setStatusBarColor(getResources().getColor(R.color.blue2));
        }

        keywordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key only logs a HardSearch event for non-empty text and is
                // then consumed; the results themselves come from the text watcher.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!v.getText().toString().equalsIgnoreCase("")) {
                        Log.i("dalvotix", "editor action " + v.getText().toString().equalsIgnoreCase(""));
                        trackSearchEvent("HardSearch", v.getText().toString());
                    }
                    return true;
                }
                return false;
            }

        });

        keywordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence searchKeyword, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence searchKeyword, int start, int before, int count) {

                // Any text swaps the search icon for the delete icon and shows the busy indicator
                // until a search response hides it.
                if (searchKeyword.length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    searchButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable searchKeyword) {

                String keyword = keywordField.getText().toString();
                // Example: typing "abc" (3 characters) sends a search, while 1 or 2 characters
                // send nothing and 0 reloads the full list. Each character typed after the second
                // sends its own request.
                if (keyword.length() > 2) {
                    trackSearchEvent("Input", keyword);
                    fetchSearchResults(keyword);
                } else if (keyword.length() == 0) {
                    loadFaqs();
                }

            }
        });

    }

    public final void setupAdapter() {
        // Starts empty so the list has an adapter before any data arrives.
        JSONArray faqArray = new JSONArray();
        faqsAdapter = new FaqAdapter(this, faqArray);
        faqsList.setAdapter(faqsAdapter);
    }

    public final void loadFaqs() {
        FaqsRepository faqsRepo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(FaqsRepository.class);

        // An empty query asks the FAQ repository for the full list.
        faqsRepo.getFaqs("", new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                // One 0 per returned FAQ, so four items give [0, 0, 0, 0], which is passed to
                // updateData together with the data.
                ArrayList<Integer> activeList = new ArrayList(Collections.nCopies(response.length(), 0));
                faqsAdapter.updateData(response, activeList);
            }

            @Override
            public void onError(Throwable error) {
                trackErrorEvent("getFAQs", error.getMessage());
            }

        });
    }

    public final void fetchSearchResults(String searchKeyword) {
        FaqSearchRepository faqsRepo = ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(FaqSearchRepository.class);

        faqsRepo.searchFaqs(searchKeyword, new Adapter.JsonArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                ArrayList<Integer> activeList = new ArrayList(Collections.nCopies(response.length(), 0));

                // Hides the busy indicator that the text watcher showed, once the results arrive.
                progressBar.setVisibility(View.GONE);
                faqsAdapter.updateData(response, activeList);
            }

            @Override
            public void onError(Throwable error) {
                trackErrorEvent("searchFAQs", error.getMessage());
            }
        });
    }

    public final void setupToolbar() {
        SpannableString s = new SpannableString(getResources().getString(R.string.faqs));
        s.setSpan(new CustomTypefaceSpan(this, "HelveticaNeue"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(s);
    }


    public final void trackSearchEvent(String searchCase, String searchWord) {
        // Each event carries the action kind (Input, HardSearch or Item Expand) along with the
        // typed word or the tapped question.
        Map<String, String> attributes = new HashMap();
        attributes.put("Action", searchCase);
        attributes.put("Word", searchWord);
        Localytics.tagEvent("Faqs Search", attributes);
    }

    public final void trackErrorEvent(String errorCase, String errorMessage) {
        Map<String, String> attributes = new HashMap();
        attributes.put("Name", errorCase);
        attributes.put("Message", errorMessage);
        Localytics.tagEvent("Response Error", attributes);
    }

}
