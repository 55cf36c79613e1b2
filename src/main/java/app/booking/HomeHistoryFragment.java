/*
 * Shows the user's appointment history as a paged list fetched from a remote repository by the
 * stored uid, with pull-to-refresh and load-more on scroll. onCreateView binds the views, builds
 * the adapter and scroll listener, then makes the first request. fetchHistory is reused by the
 * swipe refresh, the scroll listener, the retry button and the setup button. These paths share the
 * refreshing and loadingMore flags and the page counter held in pageListener, which the response
 * callback reads to decide whether to replace or append rows. A stored patientConnected flag, and
 * text events received while resumed, switch between a top-up card and the list.
 */
package app.booking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.callback.ItemClickListener;
import app.core.ui.DividerDecoration;
import app.core.ui.EndlessScrollListener;
import app.core.ui.LogEntry;
import app.core.ui.TextHolder;
import app.core.ui.ValuePair;
import app.repository.JanjiRepository;
import app.util.FontCache;
import app.util.MainThreadPoster;

import com.dalvotix.patient.BookingDataPasienActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.dalvotix.patient.R;
import com.dalvotix.patient.TicketDoctorActivity;

import com.squareup.otto.Subscribe;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;

import org.json.JSONArray;

public class HomeHistoryFragment extends Fragment implements View.OnClickListener{

	private TextView titleNoConnection, infoNoConnection, tipsNoConnection,
			titleNotFound, infoNotFound, noticeText;
	private Typeface regularFont, boldFont;

	private HistoryAdapter historyAdapter;
	private LinearLayout noConnectionLayout, notFoundLayout;
	private Button retryButton, setupButton;
	private CardView topUpCard;
	private SwipeRefreshLayout refreshLayout;

	private RecyclerView historyList;
	private EndlessScrollListener pageListener;
    private ProgressBar busyProgress;
    /**
     * refreshing marks a swipe refresh, so fetchHistory skips the centre progress bar and a
     * successful reply clears the adapter and stops the swipe indicator.
     */
    private boolean loadingMore = false, refreshing = false;

    /**
     * Request code for the patient-data screen; onActivityResult reacts only when this code comes
     * back with RESULT_OK.
     */
    static int bookingRequestCode = 1;
	private SharedPreferences prefs;
	private Activity activity;
	private Handler mainHandler;

	private String ticketId, pasienId;


	public HomeHistoryFragment() {
		// Required empty public constructor
	}

	public static HomeHistoryFragment newInstance() {

		return new HomeHistoryFragment();
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

		// Kept because onCreate reads preferences through this reference and later callbacks use
		// it as their Context.
		this.activity = activity;

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = activity.getSharedPreferences("DalvotixPreference",
				Context.MODE_PRIVATE);
		// Bound to the main looper so the delayed post in onActivityResult runs on the UI thread.
		mainHandler = new Handler(Looper.getMainLooper());


	}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			View view = inflater
					.inflate(R.layout.fragment_home_history, container, false);


			// The order matters: setupList needs historyList from bindViews, and fetchHistory
			// reads the page from the pageListener that setupList creates.
			bindViews(view);
            setupList();
			fetchHistory();


		return view;
	}


    private void bindViews(View view) {
		titleNoConnection = (TextView) view
				.findViewById(R.id.txtTitleNoConnection);

		infoNoConnection = (TextView) view.findViewById(R.id.txtInfoNoConnection);

		tipsNoConnection = (TextView) view.findViewById(R.id.txtTipsNoConnection);

		titleNotFound = (TextView) view.findViewById(R.id.txtTitleNotFound);
		infoNotFound = (TextView) view.findViewById(R.id.txtInfoNotFound);
		noticeText = (TextView) view.findViewById(R.id.txtNotice);
		ImageView noCOnnectionImage = (ImageView)view
				.findViewById(R.id.imgNoConnection);
		ImageView iconNotFound = (ImageView) view
				.findViewById(R.id.imgNotFound);


		noConnectionLayout = (LinearLayout) view
				.findViewById(R.id.linNoConnection);

		notFoundLayout = (LinearLayout) view
				.findViewById(R.id.linNotFound);

        topUpCard = (CardView)view.findViewById(R.id.cardTopUp);
		retryButton = (Button) view
				.findViewById(R.id.btnNoConnection);

		setupButton = (Button)view.findViewById(R.id.btnSettingUp);

		historyList = (RecyclerView) view
				.findViewById(R.id.recyclerHistory);
		refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);

		busyProgress = (ProgressBar) view
				.findViewById(R.id.progressBusy);


		infoNotFound.setText(getResources().getString(R.string.lets_appointment_the_doctor));

		regularFont = FontCache.loadTypeface(activity, "HelveticaNeue");
		boldFont = FontCache.loadTypeface(activity, "HelveticaNeueBold");
		titleNoConnection.setTypeface(boldFont);
		noticeText.setTypeface(boldFont);
		infoNoConnection.setTypeface(regularFont);
		tipsNoConnection.setTypeface(regularFont);
		titleNotFound.setTypeface(boldFont);
		infoNotFound.setTypeface(regularFont);
		setupButton.setTypeface(boldFont);

		retryButton.setOnClickListener(this);
		setupButton.setOnClickListener(this);


		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The page is reset to 0 so the reply replaces the list instead of appending to
				// it.
				refreshing = true;
				pageListener.setCurrentPage(0);
				fetchHistory();
			}
		});

		// Configure the refreshing colors

		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light,android.R.color.holo_red_light);

		// A missing preference counts as false, so the top-up card shows and the list stays
		// hidden.
		if (!prefs.getBoolean("patientConnected",false))
		{
            topUpCard.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.GONE);

		}
		else
		{


			String tocId = prefs.getString("pasienTocId", "");


           topUpCard.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);

		}

	}


	/**
	 * Runs at the start of every fetch so an earlier not-found or no-connection panel is not left
	 * showing while the new request is in flight.
	 */
	private void hideEmptyStates(){
		notFoundLayout.setVisibility(View.GONE);
		noConnectionLayout.setVisibility(View.GONE);
	}

    private void setupList(){

        JSONArray items = new JSONArray();
        historyAdapter = new HistoryAdapter(activity, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped row's id is passed to the ticket screen as the "id" extra.
                ticketId = historyAdapter.getItemIdAt(position);

                Intent ticketIntent = new Intent(activity, TicketDoctorActivity.class);
                ticketIntent.putExtra("id", ticketId);
                startActivity(ticketIntent);
            }
        },items);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        historyList.setAdapter(historyAdapter);
        historyList.addItemDecoration(new DividerDecoration(activity , R.drawable.divider));
        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(layoutManager);
        historyList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        pageListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
				// This flag stops a second page request while one is still running. It is cleared
				// when a later page succeeds or a request fails.
				if (!loadingMore)
				{
					// The spinner is shown only outside a layout pass, but the fetch is made
					// either way.
					if (!historyList.isComputingLayout())
						busyProgress.setVisibility(View.VISIBLE);

					fetchHistory();
					loadingMore = true;
				}

            }
        };
        historyList.addOnScrollListener(pageListener);

		// Starts paging at 0 so the first fetch from onCreateView asks for the first page.
		pageListener.setCurrentPage(0);
    }

	private void fetchHistory()
	{
	hideEmptyStates();
	if (!refreshing)
		busyProgress.setVisibility(View.VISIBLE);

		DalvotixApplication application = (DalvotixApplication)activity.getApplication();
		// The uid falls back to an empty string when it is not stored. The page comes from
		// pageListener, so callers set the page before calling this. The reply arrives through the
		// callback below.
		application.getRestAdapter().createRepository(JanjiRepository.class).listJanjiByUid(prefs.getString("uid", ""),pageListener.getCurrentPage(),"", new JsonArrayCallback() {
			@Override
			public void onSuccess(JSONArray array) {

				// An empty reply counts as having no history only on page 0. An empty later page
				// just appends nothing. On page 0, an unconnected user gets the top-up card, and a
				// connected user gets the list with the not-found panel.
				if (array.length() == 0)
				{
					if (pageListener.getCurrentPage() == 0)
					{
						if (!prefs.getBoolean("patientConnected", false))
						{
							topUpCard.setVisibility(View.VISIBLE);
							refreshLayout.setVisibility(View.GONE);

						}
						else
						{

							pasienId = prefs.getString("pasienTocId","");
							topUpCard.setVisibility(View.GONE);
							refreshLayout.setVisibility(View.VISIBLE);
							notFoundLayout.setVisibility(View.VISIBLE);

						}

					}
				}



				// On a refresh the adapter is cleared first. Because the swipe reset the page to
				// 0, the next step then fills the cleared list with the new rows.
				if (!refreshing)
					busyProgress.setVisibility(View.GONE);
				else
				{
					historyAdapter.clearItems();
					refreshLayout.setRefreshing(false);
					refreshing = false;
				}

				// For example, after a scroll has moved the listener to page 2, those rows are
				// appended below the existing ones and the next scroll can ask for more. A page-0
				// reply instead replaces everything.
				if (pageListener.getCurrentPage() == 0)
					historyAdapter.replaceItems(array);
				else
				{
					historyAdapter.appendItems(array);
					loadingMore = false;
				}
				// The progress bar is hidden on every success, whichever branch ran above.
				busyProgress.setVisibility(View.GONE);
			}

			@Override
			public void onError(Throwable error) {
				// Views are touched only while the host activity is still alive. The paging flag
				// below is reset in every case so scrolling can request again.
				if (!activity.isFinishing())
				{
					// On failure the list is emptied and the no-connection panel is shown. Its
					// retry button starts again from page 0.
					historyAdapter.clearItems();
					topUpCard.setVisibility(View.GONE);
					noConnectionLayout.setVisibility(View.VISIBLE);
					busyProgress.setVisibility(View.GONE);
					refreshLayout.setRefreshing(false);
					refreshing = false;
				}
				loadingMore = false;

			}
		});
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled by returning true. Only the home item acts, by closing
		// the host activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			break;
		}
		return true;
	}
	@Override
	public void onPause() {
		super.onPause();

		// Registration lasts only from onResume to onPause, so the @Subscribe methods get nothing while
		// the fragment is paused.
		MainThreadPoster.getInstance().unregister(this);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause limits event delivery to the resumed
		// period.
		MainThreadPoster.getInstance().register(this);
	}


	@Subscribe
	public void notify(ValuePair value)
	{

	}

	@Subscribe
	public void notify(TextHolder value)
	{



		String id = value.getText();

		// Empty text shows the top-up card and hides the list. Any other text does the reverse. No
		// fetch is made here, so the list keeps its current rows.
		if (id.equalsIgnoreCase(""))
		{
            topUpCard.setVisibility(View.VISIBLE);
			refreshLayout.setVisibility(View.GONE);

		}
		else
		{
            topUpCard.setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // When the patient-data screen returns success, a LogEntry event is posted on the bus
        // after 500 ms through the main-thread handler.
        if (requestCode == bookingRequestCode && resultCode == Activity.RESULT_OK)
        {

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogEntry entry= new LogEntry("yeheey");
                    MainThreadPoster.getInstance().post(entry);
                }
            },500);
        }

		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.btnNoConnection:
				// Retry resets to page 0 so the list reloads from the start.
				pageListener.setCurrentPage(0);
				fetchHistory();
				break;
			case R.id.btnSettingUp:
				// A user who is not connected is sent to the patient-data screen for a result. A
				// connected user gets a fetch at whatever page the listener currently holds, since
				// the page is not reset here.
				if (!prefs.getBoolean("patientConnected",false))
					startActivityForResult(new Intent(activity, BookingDataPasienActivity.class), bookingRequestCode);
				else
					fetchHistory();
				break;
		}
	}
}
