/*
 * Shows a patient's list of medical resume records fetched page by page from a remote repository,
 * with pull-to-refresh, a retry button and "not found" or "no connection" panels. onCreate binds
 * the views, builds the RecyclerView with its adapter and scroll listener, then calls
 * loadResumeList, which requests the scroll listener's current page. Its callback replaces the
 * adapter's items on page 0 and appends them on later pages. The refreshing and loadingMore flags
 * are shared between the listeners and that callback, and decide which busy indicator is hidden
 * and whether items are cleared or appended. Adapter clicks open the detail screen for the clicked
 * record's id.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.booking.ResumeMedicAdapter;
import app.callback.ItemClickListener;
import app.repository.PasienRepository;
import app.core.ui.DividerDecoration;
import app.core.ui.EndlessScrollListener;
import app.core.ui.TextHolder;
import app.core.ui.ValuePair;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.squareup.otto.Subscribe;

import org.json.JSONArray;

public class ResumeMedicListActivity extends AppCompatActivity implements View.OnClickListener  {
    public Typeface regularTypeface;
    public Typeface boldTypeface;
    public String selectedRecordId;
    public TextView txtTitleNoConnection;
    public TextView txtInfoNoConnection;
    public TextView txtTipsNoConnection;
    public TextView txtTitleNotFound;
    public TextView txtInfoNotFound;
    public RecyclerView recyclerDoctorList;
    public SwipeRefreshLayout swipeContainer;
    public LinearLayout linNoConnection;
    public LinearLayout linNotFound;
    public Button btnNoConnection;
    public ProgressBar progressBusy;

    public ResumeMedicAdapter adapter;
    public EndlessScrollListener scrollListener;
    public SharedPreferences preferences;
    /**
     * Set by onLoadMore and cleared only when onSuccess appends a page other than 0.
     */
    public boolean loadingMore = false;
    /**
     * True only while a swipe refresh is in flight. It makes loadResumeList skip the full-screen
     * progress bar and makes onSuccess clear the adapter and stop the swipe indicator.
     */
    public boolean refreshing = false;
    public String patientTocId;

    /**
     * Runs at the start of every load so the panel from the previous outcome does not stay on
     * screen.
     */
    public final void hideEmptyStates() {
        linNotFound.setVisibility(View.GONE);
        linNoConnection.setVisibility(View.GONE);
    }

    public final void setupRecyclerView() {
        final JSONArray initialItems = new JSONArray();
        // The adapter starts with an empty array and is filled only by loadResumeList.
        adapter = new ResumeMedicAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter maps the clicked position to a record id, which is kept in a field
                // and sent to the detail screen under the extra key "id".
                selectedRecordId = adapter.getId(position);
                Intent intent = new Intent(ResumeMedicListActivity.this, ResumeMedicDetailActivity.class);
                intent.putExtra("id", selectedRecordId);
                startActivity(intent);
            }
        }, initialItems);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerDoctorList.setAdapter(adapter);
        recyclerDoctorList.addItemDecoration(new DividerDecoration(this, R.drawable.divider));
        recyclerDoctorList.setHasFixedSize(true);
        recyclerDoctorList.setLayoutManager(layoutManager);
        recyclerDoctorList.setItemAnimator(new DefaultItemAnimator());

        // setup endless scroll
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Sets only the flag, which onSuccess clears after a later page is appended.
                if (!loadingMore) loadingMore = true;
            }
        };
        recyclerDoctorList.addOnScrollListener(scrollListener);
        // Starting at page 0 makes the first response replace the list rather than append to it.
        scrollListener.setCurrentPage(0);
    }

    @Subscribe
    public void notify(ValuePair valuePair) {

    }

    @Subscribe
    public void notify(TextHolder textHolder) {
        // An empty text hides the whole list area and any other text shows it. For example, ""
        // gives GONE and "abc" gives VISIBLE.
        swipeContainer.setVisibility(textHolder.getText().equalsIgnoreCase("") ? View.GONE: View.VISIBLE);
        textHolder.getText();
    }

    public final void bindViews() {
        txtTitleNoConnection = (TextView) findViewById(R.id.txtTitleNoConnection);
        txtInfoNoConnection = (TextView) findViewById(R.id.txtInfoNoConnection);
        txtTipsNoConnection = (TextView) findViewById(R.id.txtTipsNoConnection);
        txtTitleNotFound = (TextView) findViewById(R.id.txtTitleNotFound);
        txtInfoNotFound = (TextView) findViewById(R.id.txtInfoNotFound);
        ImageView imgNoConnection = (ImageView) findViewById(R.id.imgNoConnection);
        ImageView imgNotFound = (ImageView) findViewById(R.id.imgNotFound);
        linNoConnection = (LinearLayout) findViewById(R.id.linNoConnection);
        linNotFound = (LinearLayout) findViewById(R.id.linNotFound);
        btnNoConnection = (Button) findViewById(R.id.btnNoConnection);
        recyclerDoctorList = (RecyclerView) findViewById(R.id.recyclerDoctorList);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        progressBusy = (ProgressBar) findViewById(R.id.progressBusy);
        // Replaces the layout's text for the not-found message with the appointment prompt.
        txtInfoNotFound.setText(getResources().getString(R.string.lets_appointment_the_doctor));

        regularTypeface = FontCache.loadTypeface(this, "HelveticaNeue");
        boldTypeface = FontCache.loadTypeface(this, "HelveticaNeueBold");
        txtTitleNoConnection.setTypeface(boldTypeface);
        txtInfoNoConnection.setTypeface(regularTypeface);
        txtTipsNoConnection.setTypeface(regularTypeface);
        txtTitleNotFound.setTypeface(boldTypeface);
        txtInfoNotFound.setTypeface(regularTypeface);

        // Routes the retry button to this activity's onClick.
        btnNoConnection.setOnClickListener(this);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The flag is set before loading so the full-screen progress bar stays hidden. The
                // page is reset to 0 so the response replaces the list.
                refreshing = true;
                scrollListener.setCurrentPage(0);
                loadResumeList();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @Override
    public void onClick(View view) {
        // Only the no-connection retry button is handled; any other view is ignored.
        switch (view.getId()) {
            case R.id.btnNoConnection:
                loadResumeList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resumemediclist);
        // The same private preference file supplies "pasienTocId" and "patientConnected", which
        // loadResumeList reads.
        preferences = getSharedPreferences("DalvotixPreference", MODE_PRIVATE);

        bindViews();
        // bindViews must run first because it sets recyclerDoctorList. loadResumeList needs
        // scrollListener and adapter from setupRecyclerView.
        setupRecyclerView();
        loadResumeList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button closes the screen. The method returns true for every item, so each
            // selection counts as handled.
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, limits the @Subscribe methods
        // to events that arrive while the screen is in the foreground.
        MainThreadPoster.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainThreadPoster.getInstance().register(this);
    }

    public final void loadResumeList() {
        hideEmptyStates();
        // A swipe refresh shows its own indicator, so the progress bar appears only for the first
        // load and for retries. The patient id defaults to "" when it is not stored.
        if (!refreshing) progressBusy.setVisibility(View.VISIBLE);
        ((DalvotixApplication) getApplication()).getRestAdapter().createRepository(PasienRepository.class)
                .fetchResumeMedicList(preferences.getString("pasienTocId", ""), scrollListener.getCurrentPage(), new Adapter.JsonArrayCallback() {
                    @Override
                    public void onError(Throwable t) {
                        // The callback may arrive after the activity has started finishing. In
                        // that case no views are touched.
                        if (!isFinishing()) {
                            // On failure the list is emptied and the no-connection panel is shown.
                            // The refresh state is also reset so a later swipe starts cleanly.
                            adapter.clear();
                            linNoConnection.setVisibility(View.VISIBLE);
                            progressBusy.setVisibility(View.GONE);
                            swipeContainer.setRefreshing(false);
                            refreshing = false;
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray data) {
                        // An empty page 0 shows the not-found panel inside a visible list area
                        // when the patient is marked connected, and hides the list area otherwise.
                        // An empty later page only appends nothing.
                        if (data.length() == 0) {

                            if ((scrollListener.getCurrentPage() == 0)) {
                                if (preferences.getBoolean("patientConnected", false) == true) {
                                    patientTocId = preferences.getString("pasienTocId", "");
                                    swipeContainer.setVisibility(View.VISIBLE);
                                    linNotFound.setVisibility(View.VISIBLE);
                                } else {
                                    swipeContainer.setVisibility(View.GONE);
                                }
                            }
                        }

                        // During a refresh, old items are cleared before the new data is set
                        // below.
                        if (!refreshing) {
                            progressBusy.setVisibility(View.GONE);
                        } else {
                            adapter.clear();
                            swipeContainer.setRefreshing(false);
                            refreshing = false;
                        }

                        // For example, page 0 goes to setItems and replaces everything, while page
                        // 2 goes to appendItems and then releases loadingMore.
                        if (scrollListener.getCurrentPage() == 0) {
                            adapter.setItems(data);
                        } else {
                            adapter.appendItems(data);
                            loadingMore = false;
                        }

                        // Hides the progress bar after every success, whichever branch ran above.
                        progressBusy.setVisibility(View.GONE);
                    }
                });
    }
}
