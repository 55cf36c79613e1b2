/*
 * Checks the rules the doctor screens rest on, one at a time: how the filter screen turns its
 * check boxes into gender, day and time extras; what the list shows when the API URL cannot be
 * reached; what a logged-out detail screen hides; where the row divider draws; and how the
 * appointment schedule lists each day's slots and marks holidays. Each test builds its activity
 * straight from an Intent and skips the earlier screens, reusing DoctorsJobsTest.detail to wait
 * for the detail load.
 */
package com.dalvotix.patient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.booking.DoctorListAdapter;
import app.core.ui.DividerDecoration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rules, branches and error paths the doctor jobs rest on. */
public class DoctorsRulesTest extends BackendTestBase {

    /**
     * The filter screen reads its own extra keys ("Location Name", "hari", "waktu", "gender"),
     * which differ from the list's; all three times of day start out ticked.
     */
    static DoctorListFilterOptionActivity filter(String days, int gender) {
        Intent i = new Intent().putExtra("Location Name", "Bandung").putExtra("Location Type", "city")
                .putExtra("spesialisasi", "All Doctors").putExtra("spesialis_tipe", "spesialis")
                .putExtra("hari", days).putExtra("waktu", "pagi,siang,malam").putExtra("gender", gender);
        return Robolectric.buildActivity(DoctorListFilterOptionActivity.class, i).setup().get();
    }

    /**
     * Applying finishes the screen, and its result Intent holds every choice.
     */
    static Intent apply(DoctorListFilterOptionActivity f) {
        shadowOf(f).clickMenuItem(R.id.action_apply);
        return shadowOf(f).getResultIntent();
    }

    @Test
    public void filterGenderDaysAndEveryDay() {
        // Gender 1 ticks male only, and only the days passed in are ticked.
        DoctorListFilterOptionActivity f = filter("senin,rabu", 1);
        assertTrue(f.maleCheck.isChecked());
        assertFalse(f.femaleCheck.isChecked() || f.tuesdayCheck.isChecked());
        // With both gender boxes ticked, the gender is 0; unticking night drops "malam" from
        // "waktu".
        f.femaleCheck.performClick();
        f.nightCheck.performClick();
        Intent r = apply(f);
        assertEquals(0, r.getIntExtra("gender", -1)); // both boxes: either gender
        assertEquals("senin,rabu", r.getStringExtra("hari"));
        assertEquals("pagi,siang", r.getStringExtra("waktu"));
        assertEquals("Bandung", r.getStringExtra("Location Name"));

        DoctorListFilterOptionActivity every = filter("senin", 0);
        // Ticking every day from a single day sets all seven days, in week order.
        every.everydayCheck.performClick();
        assertEquals("senin,selasa,rabu,kamis,jumat,sabtu,minggu", apply(every).getStringExtra("hari"));
        DoctorListFilterOptionActivity none = filter("senin,selasa,rabu,kamis,jumat,sabtu,minggu", 0);
        // On a full week, ticking every day twice leaves no day ticked, so "hari" comes back
        // empty.
        none.everydayCheck.performClick();
        none.everydayCheck.performClick();
        assertEquals("", apply(none).getStringExtra("hari"));
    }

    @Test
    public void listShowsNoConnectionWhenTheServerCannotBeReached() {
        // Points the API URL the app reads at port 1 on the loopback address; BackendTestBase sets
        // it again before each test, so the change ends with this test.
        System.setProperty("api.url", "http://127.0.0.1:1/api");
        Intent i = new Intent().putExtra("nama", "Bandung").putExtra("tipe", "city")
                .putExtra("spesialisasi", "All Doctors").putExtra("spesialisasiTipe", "spesialis");
        DoctorListActivity a = Robolectric.buildActivity(DoctorListActivity.class, i).setup().get();
        waitFor(() -> a.linNoConnection.getVisibility() == View.VISIBLE);
        assertEquals(0, a.doctorListAdapter.getItemCount());
    }

    @Test
    public void detailHidesPriceAndPhoneLoggedOutAndFollowsTheLanguage() {
        // With the language set to "in", the specialty shows as "Anak".
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit()
                .putString("language", "in").commit();
        // No login keys are written, so the price and phone stay hidden and a log-in hint replaces
        // them.
        DoctorDetailActivity d = DoctorsJobsTest.detail(new Intent().putExtra("id", "d2").putExtra("pid", "p3").putExtra("hid", "rs2"));
        assertEquals("Anak", d.specialtyView.getText().toString());
        assertEquals(View.GONE, d.priceValue.getVisibility());
        assertEquals(View.GONE, d.phoneContainer.getVisibility());
        assertEquals(d.getString(R.string.login_to_see_price), d.pleaseLoginView.getText().toString());
        assertEquals("RS Bunda Kasih", d.hospitalNameView.getText().toString());
        assertEquals(1, d.otherPracticeList.getAdapter().getCount());
    }

    @Test
    public void dividerDrawsBetweenRowsOnly() {
        DoctorListActivity host = Robolectric.buildActivity(DoctorListActivity.class, new Intent().putExtra("nama", "Surabaya")
                .putExtra("tipe", "city").putExtra("spesialisasi", "All Doctors").putExtra("spesialisasiTipe", "spesialis")).setup().get();
        // A separate RecyclerView is built; the activity serves only as its context.
        RecyclerView rv = new RecyclerView(host);
        rv.setLayoutManager(new LinearLayoutManager(host));
        DividerDecoration divider = new DividerDecoration(host, R.drawable.ic_marker_blue2_24dp);
        final int[] draws = {0};
        // Replaces the drawable with one that reports a height of 3 and counts how often it is
        // drawn.
        divider.divider = new ColorDrawable(0xff000000) {
            @Override public int getIntrinsicHeight() { return 3; }
            @Override public void draw(Canvas c) { draws[0]++; }
        };
        rv.addItemDecoration(divider);
        DoctorListAdapter adapter = new DoctorListAdapter(host, (v, p) -> { }, new JSONArray());
        rv.setAdapter(adapter);
        try {
            JSONArray rows = new JSONArray();
            for (int n = 0; n < 3; n++)
                rows.put(new org.json.JSONObject("{\"nama\":\"N\",\"alamat\":{},\"Dokters\":{}}"));
            adapter.setDoctors(rows);
        } catch (org.json.JSONException e) { throw new AssertionError(e); }
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        assertEquals(3, rv.getChildCount());
        // The gap between two rows equals the divider's height.
        assertEquals(3, rv.getChildAt(1).getTop() - rv.getChildAt(0).getBottom());
        rv.draw(new Canvas(Bitmap.createBitmap(480, 2000, Bitmap.Config.ARGB_8888)));
        // Three rows get two dividers: one between each pair and none after the last.
        assertEquals(2, draws[0]);
        assertEquals(LinearLayoutManager.VERTICAL, divider.orientation);
    }

    @Test
    public void scheduleShowsEachDaysSlotsAndMarksHolidays() {
        // Two days of schedule; the second is marked with "halangan" true, with one slot.
        String week = "[{\"date\":\"2026-12-16\",\"day\":\"Rabu\",\"halangan\":false,\"time\":[{\"mulai\":\"0800\",\"selesai\":\"1000\"},{\"mulai\":\"1300\",\"selesai\":\"1530\"}]},"
                + "{\"date\":\"2026-12-17\",\"day\":\"Kamis\",\"halangan\":true,\"time\":[{\"mulai\":\"0900\",\"selesai\":\"1100\"}]}]";
        AppointmentSchedulleActivity a = Robolectric.buildActivity(AppointmentSchedulleActivity.class, new Intent().putExtra("waktu", week)).setup().get();
        // The first child of layoutTime is the radio group for the selected day, which starts as
        // the first day with its two slots.
        RadioGroup slots = (RadioGroup) a.layoutTime.getChildAt(0);
        assertEquals(2, slots.getChildCount());
        // Times such as "1300" and "1530" are shown as "13:00-15:30".
        assertEquals("13:00-15:30", ((TextView) slots.getChildAt(1)).getText().toString());
        assertTrue(a._waktu[1].startsWith("Kamis, "));

        // The dropdown shows the holiday day in the red2 color.
        TextView holiday = (TextView) a.spinDay.getAdapter().getDropDownView(1, null, a.spinDay);
        assertEquals(a.getResources().getColor(R.color.red2), holiday.getCurrentTextColor());
        a.spinDay.setSelection(1);
        // Runs the posted selection callback, which rebuilds the slots for the second day.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("09:00-11:00", ((TextView) ((RadioGroup) a.layoutTime.getChildAt(0)).getChildAt(0)).getText().toString());
    }
}
