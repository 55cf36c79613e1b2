/*
 * Shows one doctor appointment ticket: it reads a ticket id from the launching intent, fetches
 * that ticket through a REST repository and fills the screen according to the ticket's status.
 * onCreate runs readTicketId, bindViews, setupToolbar and loadTicket in that order; setupToolbar
 * needs the toolbar field that bindViews sets, and loadTicket needs ticketId. The fetch callback
 * stores the status, doctor title, ids and weekly schedules in fields that onClick later reads to
 * confirm, cancel, reschedule through AppointmentActivity, dial, open a map or open QR check-in. A
 * successful confirm or cancel finishes with RESULT_OK.
 */
package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.localytics.android.Localytics;

import app.repository.JanjiCancelRepository;
import app.repository.JanjiConfirmRepository;
import app.repository.JanjiTicketRepository;
import app.util.AppUtils;
import app.util.FontCache;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the six views registered in bindViews and dispatches on view id
 * in onClick.
 */
public class TicketDoctorActivity extends AppCompatActivity implements View.OnClickListener {

	private Typeface typeface;

	private TextView hospitalView;

	private TextView doctorView;

	private TextView statusView;

	private TextView estimateInfoView;

	private TextView estimateView;

	private TextView queueInfoView;

	private TextView queueView;

	private TextView estimateDetailView;

	private TextView doctorNameView;

	private TextView dateView;

	private TextView hospitalNameView;

	private TextView patientNameView;

	private TextView mrView;

	private TextView genderView;

	private TextView birthDateView;

	private TextView confirmingView;

	private TextView confirmView;

	private TextView cancelView;

	private TextView cancelBookView;

	private TextView bookIdView;

	private LinearLayout confirmingLayout;

	private RelativeLayout confirmLayout;

	private RelativeLayout cancelLayout;

	private RelativeLayout mapLayout;

	private RelativeLayout callLayout;

	private RelativeLayout qrLayout;

	private View divider;

	private ProgressBar busyProgress;

	private ProgressBar confirmProgress;

	private ProgressBar cancelProgress;

	private Toolbar toolbar;

	/**
	 * Set once in onCreate and checked in bindViews before the status bar colour is applied.
	 */
	private int sdkVersion;

	/**
	 * Taken from the "id" extra; sent to the fetch, confirm and cancel repositories and forwarded
	 * as "last_id" when rescheduling.
	 */
	private String ticketId;

	private String hospital;

	private String city;

	private String doctor;

	/**
	 * Arrives as a template and becomes the full doctor display name once bindTicket replaces its
	 * "*" marker.
	 */
	private String doctorTitle;

	private String estimate;

	private String date;

	private String patientName;

	private String patientMr;

	private String patientGender;

	private String patientBirth;

	/**
	 * Stays null until the fetch succeeds, which is why onClick checks it before the confirm
	 * branch compares it.
	 */
	private String status;

	private String latitude;

	private String longitude;

	private String phone;

	private String startTime;

	private String endTime;

	private String profileImage;

	private String slug;

	private String patientId;

	private String hospitalId;

	private String doctorId;

	/**
	 * Seven schedule arrays are filled only by a successful fetch and are forwarded as strings by
	 * openAppointment; optJSONArray yields null for a missing key.
	 */
	private JSONArray mondaySchedule;

	private JSONArray tuesdaySchedule;

	private JSONArray wednesdaySchedule;

	private JSONArray thursdaySchedule;

	private JSONArray fridaySchedule;

	private JSONArray saturdaySchedule;

	private JSONArray sundaySchedule;

	private boolean confirmed;

	/**
	 * bindTicket overwrites this with -1 when the key is absent, and only a value above zero
	 * reveals the queue views.
	 */
	private int queueNumber = 0;

	/**
	 * Starts empty; bindTicket reads it before onSuccess stores the server's value, so the failed
	 * text is rebuilt afterwards.
	 */
	private String failedMessage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_doctor);
		getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
		// Lets bindViews skip setStatusBarColor on releases before Lollipop, where the method does
		// not exist.
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.readTicketId();
		this.bindViews();
		this.setupToolbar();
		this.loadTicket();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from a child activity tags the screen again.
		Localytics.tagScreen("Ticket Doctor");
	}

	private void setupToolbar() {
		setSupportActionBar(this.toolbar);
		// The up arrow is shown but the home button itself is disabled; onOptionsItemSelected
		// handles android.R.id.home by finishing.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Only home does anything, yet every item is reported as handled because true is returned
		// in all cases.
		if (itemId == android.R.id.home) {
			finish();
		}
		return true;
	}

	private void readTicketId() {
		// ticketId stays null when the launching intent carries an empty extras bundle.
		if (!getIntent().getExtras().isEmpty()) {
			this.ticketId = getIntent().getStringExtra("id");
		}
	}

	private void bindViews() {
		hospitalView = (TextView) findViewById(R.id.txtHospital);
		doctorView = (TextView) findViewById(R.id.txtDoctor);
		statusView = (TextView) findViewById(R.id.txtStatus);
		estimateInfoView = (TextView) findViewById(R.id.txtEstimateInfo);
		estimateView = (TextView) findViewById(R.id.txtEstimate);
		estimateDetailView = (TextView) findViewById(R.id.txtEstimateDetail);
		doctorNameView = (TextView) findViewById(R.id.txtDoctorName);
		dateView = (TextView) findViewById(R.id.txtDate);
		hospitalNameView = (TextView) findViewById(R.id.txtHospitalName);
		patientNameView = (TextView) findViewById(R.id.txtPatientName);
		mrView = (TextView) findViewById(R.id.txtMrPasien);
		genderView = (TextView) findViewById(R.id.txtGender);
		birthDateView = (TextView) findViewById(R.id.txtBirthDate);
		confirmingView = (TextView) findViewById(R.id.txtConfirming);
		confirmView = (TextView) findViewById(R.id.txtConfirm);
		cancelView = (TextView) findViewById(R.id.txtCancel);
		cancelBookView = (TextView) findViewById(R.id.txtCancelBook);
		bookIdView = (TextView) findViewById(R.id.txtBookId);
		queueInfoView = (TextView) findViewById(R.id.txtQueueInfo);
		queueView = (TextView) findViewById(R.id.txtQueue);

		LinearLayout searchInfoLayout = (LinearLayout) findViewById(R.id.linSearchInfo);
		LinearLayout noticeLayout = (LinearLayout) findViewById(R.id.linNotice);
		LinearLayout actionLayout = (LinearLayout) findViewById(R.id.linAction);
		confirmingLayout = (LinearLayout) findViewById(R.id.linConfirming);

		confirmLayout = (RelativeLayout) findViewById(R.id.relConfirm);
		cancelLayout = (RelativeLayout) findViewById(R.id.relCancel);
		mapLayout = (RelativeLayout) findViewById(R.id.relMap);
		callLayout = (RelativeLayout) findViewById(R.id.relCall);
		qrLayout = (RelativeLayout) findViewById(R.id.relQR);

		divider = findViewById(R.id.line3);
		busyProgress = (ProgressBar) findViewById(R.id.progressBusy);
		confirmProgress = (ProgressBar) findViewById(R.id.progressBusyConfirm);
		cancelProgress = (ProgressBar) findViewById(R.id.progressBusyCancel);
		toolbar = (Toolbar) findViewById(R.id.toolbarTicketDoctor);

		// One typeface instance is shared by every text view below; bold is applied per view where
		// needed.
		this.typeface = FontCache.loadTypeface(this, "HelveticaNeue");

		hospitalView.setTypeface(typeface);
		doctorView.setTypeface(typeface);
		statusView.setTypeface(typeface);
		estimateInfoView.setTypeface(typeface);
		estimateView.setTypeface(typeface, Typeface.BOLD);
		queueInfoView.setTypeface(typeface);
		queueView.setTypeface(typeface, Typeface.BOLD);
		estimateDetailView.setTypeface(typeface);
		doctorNameView.setTypeface(typeface);
		dateView.setTypeface(typeface);
		hospitalNameView.setTypeface(typeface, Typeface.BOLD);
		patientNameView.setTypeface(typeface);
		mrView.setTypeface(typeface, Typeface.BOLD);
		genderView.setTypeface(typeface);
		birthDateView.setTypeface(typeface);
		confirmingView.setTypeface(typeface);
		confirmView.setTypeface(typeface);
		cancelView.setTypeface(typeface);
		cancelBookView.setTypeface(typeface);
		bookIdView.setTypeface(typeface);

		// Each registration here matches a case in onClick; confirmingLayout and the other layouts
		// get no listener.
		mapLayout.setOnClickListener(this);
		callLayout.setOnClickListener(this);
		qrLayout.setOnClickListener(this);
		confirmLayout.setOnClickListener(this);
		cancelLayout.setOnClickListener(this);
		cancelBookView.setOnClickListener(this);

		Window window = this.getWindow();
		// Clearing the translucent flag lets the solid colour set next take effect on the status
		// bar.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.blue2));
		}
	}

	private void loadTicket() {
		// The spinner is hidden again in both callbacks; on error nothing else changes, so status
		// stays null and the layout keeps its defaults.
		busyProgress.setVisibility(View.VISIBLE);
		((DalvotixApplication) getApplication()).getRestAdapter()
				.createRepository(JanjiTicketRepository.class)
				.fetchTicket(this.ticketId, new Adapter.JsonObjectCallback() {

					@Override
					public void onError(Throwable error) {
						busyProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject result) {
						busyProgress.setVisibility(View.GONE);
						// Runs before the remaining fields are read, so bindTicket sees the
						// earlier failedMessage and the schedules are not yet stored.
						bindTicket(result);
						profileImage = result.optString("gambar_profil");
						patientId = result.optString("pid");
						hospitalId = result.optString("hid");
						doctorId = result.optString("dId");
						failedMessage = result.optString("failed_message");
						slug = result.optString("slug_rs");
						mondaySchedule = result.optJSONArray("senin");
						tuesdaySchedule = result.optJSONArray("selasa");
						wednesdaySchedule = result.optJSONArray("rabu");
						thursdaySchedule = result.optJSONArray("kamis");
						fridaySchedule = result.optJSONArray("jumat");
						saturdaySchedule = result.optJSONArray("sabtu");
						sundaySchedule = result.optJSONArray("minggu");
						// The failed message is only known after binding, so refresh the notice text
						if (status.equalsIgnoreCase("failed")) {
							// Replaces the text bindTicket set for a failed ticket, now that
							// failedMessage holds the server's value.
							confirmingView.setText(getResources().getString(R.string.your_appointment_has_been_failed, doctorTitle, failedMessage));
						}
					}
				});
	}

	/**
	 * Copies the ticket JSON into fields, normalises dates, times and gender, fills the views,
	 * then styles the status badge and shows or hides controls by status.
	 */
	private void bindTicket(JSONObject obj) {
		this.hospital = obj.optString("hospital");
		this.city = obj.optString("city");
		this.doctor = obj.optString("doctor");
		this.doctorTitle = obj.optString("gelar");
		this.estimate = obj.optString("estimate");
		this.date = obj.optString("date");
		this.patientName = obj.optString("patientName");
		this.patientMr = obj.optString("patientMr");
		this.patientGender = obj.optString("patientGender");
		this.patientBirth = obj.optString("patientBirth");
		this.status = obj.optString("status");
		this.phone = obj.optString("telepon");
		// Latitude and longitude stay strings because openMap only concatenates them into the
		// directions URL.
		this.latitude = obj.optJSONObject("posisi").optString("lat");
		this.longitude = obj.optJSONObject("posisi").optString("lng");
		this.startTime = obj.optString("mulai");
		this.endTime = obj.optString("selesai");
		// The resource label is followed directly by the "idExt" value; this combined text is what
		// gets struck through below.
		String bookingIdLabel = getResources().getString(R.string.booking_id)
				+ obj.optString("idExt");
		// Both defaults keep the screen in its unconfirmed, no-queue state when a key is missing.
		this.confirmed = obj.optBoolean("confirmed", false);
		obj.optBoolean("isAvailable", false);
		this.queueNumber = obj.optInt("queue_number", -1);
		// Padding with spaces puts a space on each side of the name once it is substituted for
		// "*"; for example template "dr.*" with doctor "X" becomes "dr. X ".
		this.doctor = " " + this.doctor + " ";

		// The title template marks the doctor's name with "*"
		this.doctorTitle = this.doctorTitle.replace("*", this.doctor);

		// Only "1" maps to male; every other value, including an empty string, is shown as female.
		if (this.patientGender.equalsIgnoreCase("1")) {
			this.patientGender = getResources().getString(R.string.male);
		} else {
			this.patientGender = getResources().getString(R.string.female);
		}

		// Keeps the leading yyyy-MM-dd part of each timestamp, so both strings must be at least 10
		// characters long.
		this.date = this.date.substring(0, 10);
		this.patientBirth = this.patientBirth.substring(0, 10);

		// A three-digit time gains a leading zero, so "930" becomes "0930"; other lengths pass
		// through unchanged.
		this.startTime = this.startTime.length() == 3 ? "0" + this.startTime
				: this.startTime;
		this.endTime = this.endTime.length() == 3 ? "0" + this.endTime
				: this.endTime;

		String[] patientBirthArray = this.patientBirth.split("-");
		String[] dateArray = this.date.split("-");
		// The month part is passed minus one, as a zero-based month, so a month part of 03 is sent
		// as 2.
		String patientBirthText = AppUtils.formatDate(
				Integer.valueOf(patientBirthArray[0]),
				Integer.valueOf(patientBirthArray[1]) - 1,
				Integer.valueOf(patientBirthArray[2]));
		// The weekday name comes from the trimmed date string and precedes the formatted date.
		String dateText = AppUtils.getDayName(this.date)
				+ ", "
				+ AppUtils.formatDate(
						Integer.valueOf(dateArray[0]),
						Integer.valueOf(dateArray[1]) - 1,
						Integer.valueOf(dateArray[2]));

		hospitalView.setText(hospital);
		hospitalNameView.setText(hospital + ", " + city);
		doctorView.setText(doctorTitle);
		statusView.setText(getResources().getString(R.string.ticket_issued));
		doctorNameView.setText(doctorTitle);
		dateView.setText(dateText);
		patientNameView.setText(patientName);
		mrView.setText(patientMr);
		genderView.setText(patientGender);
		birthDateView.setText(patientBirthText);
		// Written even when the value is -1; the queue views only become visible below for a
		// positive number.
		queueView.setText(this.queueNumber + "");

		// An empty medical record number hides its view instead of showing a blank field.
		if(this.patientMr.equalsIgnoreCase("")){
			mrView.setVisibility(View.GONE);
		}

		// Inactive appointments show the booking id struck through
		StrikethroughSpan strikeSpan = new StrikethroughSpan();
		SpannableString struckBookingId = new SpannableString(bookingIdLabel);
		// Only the last 18 characters of the label are struck through, so bookingIdLabel (the label
		// text plus "idExt") must be at least 18 characters long.
		struckBookingId.setSpan(strikeSpan, bookingIdLabel.length() - 18,
				bookingIdLabel.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// Canceled, failed and not-responded tickets get the struck booking id; any other status
		// shows the plain label.
		if (status.equalsIgnoreCase("canceled") || status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("notresponded")) {
			bookIdView.setText(struckBookingId);
		} else {
			bookIdView.setText(bookingIdLabel);
		}

		// Only a booked, confirmed ticket shows the single estimated time; every other case shows
		// the practice window start and end.
		if (status.equalsIgnoreCase("booked") && confirmed) {
			estimate = AppUtils.formatTime(estimate);
			estimateView.setText(estimate);
		} else {
			Logger.info("logdata2 " + this.startTime + " " + this.endTime);
			estimateView.setText(AppUtils.formatTime(this.startTime) + " - "
					+ AppUtils.formatTime(this.endTime));
		}

		// Each branch below overrides the default "ticket issued" text from above; a status
		// matching none of them keeps that default text and styling.
		if (this.status.equalsIgnoreCase("booked")) {
			cancelBookView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.GONE);
			statusView.setBackgroundResource(R.drawable.border_green_bg_white);
			statusView.setTextColor(getResources().getColor(R.color.green1));

			// A booked ticket is marked as confirmed or as still awaiting the doctor's
			// confirmation, depending on the confirmed flag.
			if (confirmed) {
				statusView.setText(getResources().getString(
						R.string.doctor_has_confirmed));
			} else {
				statusView.setText(getResources().getString(
						R.string.doctor_in_confirmation));
			}
			// The queue views appear only for a queue number above zero, which also hides them for
			// the -1 missing-key default.
			if (this.queueNumber > 0) {
				queueInfoView.setVisibility(View.VISIBLE);
				queueView.setVisibility(View.VISIBLE);
			}
		} else if (this.status.equalsIgnoreCase("notresponded")) {
			confirmingView.setVisibility(View.VISIBLE);
			confirmingLayout.setVisibility(View.VISIBLE);
			statusView.setText(getResources().getString(
					R.string.confirm_appointment_now));
			statusView.setBackgroundResource(R.drawable.border_blue2_bg_white);
			statusView.setTextColor(getResources().getColor(R.color.blue2));
		} else if (this.status.equalsIgnoreCase("succeed")) {
			divider.setVisibility(View.GONE);
			statusView.setText(getResources().getString(
					R.string.appointment_succeed));
			statusView.setBackgroundResource(R.drawable.border_green_bg_white);
			statusView.setTextColor(getResources().getColor(R.color.green1));
			if (queueNumber > 0) {
				queueInfoView.setVisibility(View.VISIBLE);
				queueView.setVisibility(View.VISIBLE);
			}

			// A completed appointment hides the QR check-in entry.
			qrLayout.setVisibility(View.GONE);
		} else if (this.status.equalsIgnoreCase("canceled")) {
			confirmingView.setVisibility(View.VISIBLE);
			confirmingLayout.setVisibility(View.VISIBLE);
			confirmingView.setText(getResources().getString(
					R.string.your_appointment_has_been_cancelled, doctorTitle));
			// Cancel is hidden and the confirm button is relabelled to reschedule, which onClick
			// handles by opening AppointmentActivity.
			cancelLayout.setVisibility(View.GONE);
			confirmView.setText(getResources().getString(R.string.reschedulle));
			statusView.setText(getResources().getString(
					R.string.appointment_cancelled));
			statusView.setBackgroundResource(R.drawable.border_red1_bg_white);
			statusView.setTextColor(getResources().getColor(R.color.red1));
		} else if (this.status.equalsIgnoreCase("failed")) {
			confirmingView.setVisibility(View.VISIBLE);
			confirmingLayout.setVisibility(View.VISIBLE);
			confirmingView.setText(getResources().getString(
					R.string.your_appointment_has_been_failed, doctorTitle, failedMessage));
			// Same layout as canceled, but the notice also carries failedMessage, which onSuccess
			// refreshes after binding.
			cancelLayout.setVisibility(View.GONE);
			confirmView.setText(getResources().getString(R.string.reschedulle));
			statusView.setText(getResources().getString(
					R.string.appointment_failed));
			statusView.setBackgroundResource(R.drawable.border_red1_bg_white);
			statusView.setTextColor(getResources().getColor(R.color.red1));
		}
		Logger.info("ticket doctor 4");
	}

	@Override
	public void onClick(View v) {
		// Ids come from the listeners set in bindViews; relCancel and txtCancelBook open the same
		// confirmation dialog.
		switch (v.getId()) {
		case R.id.relMap:
			openMap();
			break;
		case R.id.relCall:
			callDoctor();
			break;
		case R.id.relQR:
			openQrCheckIn();
			break;
		case R.id.relConfirm:
			// A tap before the fetch succeeds does nothing, because status is still null.
			if (status == null) {
				break;
			}
			// Canceled and failed tickets reschedule, not-responded tickets confirm, and booked or
			// succeeded tickets do nothing here.
			if (status.equalsIgnoreCase("canceled")) {
				openAppointment();
			} else if (status.equalsIgnoreCase("notresponded")) {
				confirmBooking();
			} else if(status.equalsIgnoreCase("failed")) {
				openAppointment();
			}
			break;
		case R.id.relCancel:
			String cancelMessage = getResources().getString(
					R.string.this_appointment_will_be_expire);
			String cancelNoLabel = getResources().getString(R.string.no);
			String cancelYesLabel = getResources().getString(R.string.yes);

			DialogInterface.OnClickListener cancelDismissListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener cancelConfirmListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelBooking();
				}
			};

			// Arguments run message, negative label, positive label, then their listeners; "no"
			// just dismisses and "yes" starts cancelBooking.
			AppUtils.showTwoButtonDialog(this, cancelMessage, cancelNoLabel,
					cancelYesLabel, cancelDismissListener, cancelConfirmListener);

			break;
		case R.id.txtCancelBook:
			String cancelBookMessage = getResources().getString(
					R.string.this_appointment_will_be_expire);
			String cancelBookNoLabel = getResources().getString(R.string.no);
			String cancelBookYesLabel = getResources().getString(R.string.yes);

			DialogInterface.OnClickListener cancelBookDismissListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener cancelBookConfirmListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelBooking();
				}
			};

			// Shows the same prompt as the relCancel case, with the same outcome.
			AppUtils.showTwoButtonDialog(this, cancelBookMessage, cancelBookNoLabel,
					cancelBookYesLabel, cancelBookDismissListener, cancelBookConfirmListener);

			break;
		}
	}

	/**
	 * Opens the dialer with the number filled in but not called; any exception, such as a null
	 * phone, is caught and ignored so the screen stays open.
	 */
	private void callDoctor() {
		try {
			String phoneNumber = "tel:" + phone.trim();
			Intent dialIntent = new Intent(Intent.ACTION_DIAL);
			dialIntent.setData(Uri.parse(phoneNumber));
			startActivity(dialIntent);
		} catch (Exception ex) {
		}
	}

	private void openMap() {
		// Builds a directions URL from the current location to the hospital's latitude,longitude
		// pair taken from the ticket.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr="
						+ "Current+Location" + "&daddr=" + latitude + ","
						+ longitude));
		startActivity(intent);
	}

	private void openQrCheckIn(){
		// Starts QR check-in with no extras, so nothing about this ticket is passed along.
		Intent intent = new Intent(this, QRCheckInActivity.class);
		startActivity(intent);
	}

	/**
	 * Sends the ticket id to the cancel endpoint; on success it returns RESULT_OK and closes, and
	 * on error it only hides the spinner, leaving the screen open.
	 */
	private void cancelBooking() {
		cancelProgress.setVisibility(View.VISIBLE);
		((DalvotixApplication) getApplication()).getRestAdapter()
				.createRepository(JanjiCancelRepository.class)
				.cancelStatus(this.ticketId, new Adapter.JsonObjectCallback() {

					@Override
					public void onError(Throwable error) {
						cancelProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject result) {
						cancelProgress.setVisibility(View.GONE);
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
	}

	/**
	 * Works like cancelBooking against the confirm endpoint; on success it returns RESULT_OK and
	 * finishes so the caller can refresh.
	 */
	private void confirmBooking() {
		confirmProgress.setVisibility(View.VISIBLE);
		((DalvotixApplication) getApplication()).getRestAdapter()
				.createRepository(JanjiConfirmRepository.class)
				.confirmStatus(this.ticketId, new Adapter.JsonObjectCallback() {

					@Override
					public void onError(Throwable error) {
						confirmProgress.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(JSONObject result) {
						confirmProgress.setVisibility(View.GONE);
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
	}

	/**
	 * Forwards the loaded ticket's hospital, doctor, ids and all seven schedules so
	 * AppointmentActivity can book again; it relies on a completed fetch, since the schedules are
	 * converted with toString.
	 */
	private void openAppointment() {
		Intent intent = new Intent(this, AppointmentActivity.class);
		intent.putExtra("rs", hospital);
		intent.putExtra("gambar_profil", profileImage);
		intent.putExtra("nama", doctorTitle);
		intent.putExtra("id", patientId);
		intent.putExtra("dId", doctorId);
		intent.putExtra("hid", hospitalId);
		intent.putExtra("senin", mondaySchedule.toString());
		intent.putExtra("selasa", tuesdaySchedule.toString());
		intent.putExtra("rabu", wednesdaySchedule.toString());
		intent.putExtra("kamis", thursdaySchedule.toString());
		intent.putExtra("jumat", fridaySchedule.toString());
		intent.putExtra("sabtu", saturdaySchedule.toString());
		intent.putExtra("minggu", sundaySchedule.toString());
		intent.putExtra("last_id", ticketId);
		intent.putExtra("slug", slug);
		startActivity(intent);
	}
}
