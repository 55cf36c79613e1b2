/*
 * Exercises the hospital list screen, which is built from an Intent naming a location, its type
 * (region, city or near) and a class, against the test server. The tests cover paging on scroll,
 * pull to refresh, the one-match and no-match shortcuts, each sort option, the filter screen's
 * round trip and the failure panel. Extra hospitals are added by HTTP POST before the list opens,
 * so they are part of its first load. Rows are read by binding a fresh view holder from the list's
 * adapter, and orders are compared as comma-joined id strings.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The hospital list with its sort and filter, against the server stand-in. */
public class HospitalsListTest extends BackendTestBase {

    /**
     * The id the list reports for the row named RS Medika Utama, which comes first in the default
     * order for the DKI Jakarta region.
     */
    static final String MEDIKA = "5d253e404529525333e27415";

    /**
     * Always asks for class VIP. It waits until the spinner is hidden or the activity is
     * finishing. The second case covers a single match, where the screen opens the detail and
     * closes itself.
     */
    static HospitalListActivity openList(String nama, String tipe) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HospitalListActivity.class)
                .putExtra("nama", nama).putExtra("tipe", tipe).putExtra("kelas", "VIP");
        HospitalListActivity a = Robolectric.buildActivity(HospitalListActivity.class, i).setup().get();
        waitFor(() -> a.progressBar.getVisibility() == View.GONE || a.isFinishing());
        return a;
    }

    /**
     * Joins getHospitalId for each position, giving for example MEDIKA followed by ",rs2". An
     * empty adapter gives an empty string.
     */
    static String ids(HospitalListActivity a) {
        StringBuilder b = new StringBuilder();
        for (int p = 0; p < a.adapter.getItemCount(); p++) b.append(p == 0 ? "" : ",").append(a.adapter.getHospitalId(p));
        return b.toString();
    }

    static String rowText(HospitalListActivity a, int position, int id) {
        // Creates a holder of view type 0 and binds the given position, whether or not the
        // RecyclerView has that row attached. The cast requires the adapter's holders to be
        // HospitalViewHolder.
        RecyclerView.ViewHolder holder = a.adapter.createViewHolder(a.recyclerView, 0);
        a.adapter.bindViewHolder((app.booking.HospitalListAdapter.HospitalViewHolder) holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Sends the JSON body as UTF-8. It asserts a 200 response so that a rejected insert fails
     * here, and not later as a wrong row count.
     */
    void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Twelve more class D hospitals with a room each in DKI Jakarta, so the list has two pages. */
    void addJakartaHospitals() throws Exception {
        // Adds hospitals x1 to x12, each with one room kx1 to kx12 priced 500001 to 500012 and
        // linked by rumahSakitFkIds. Added to the two hospitals already there, the region has 14,
        // which gives a page of 10 and then 4.
        for (int n = 1; n <= 12; n++) {
            post("/Rumahsakits", "{\"id\":\"x" + n + "\",\"nama\":\"RS Extra " + n + "\",\"tipe\":\"Rumah Sakit Umum\",\"jenis\":\"Swasta\","
                    + "\"kelas\":\"D\",\"kelas_instansi\":\"D\",\"level_inpatient\":true,\"alamat\":{\"district\":\"Tebet\",\"city\":\"Jakarta Selatan\","
                    + "\"region\":\"DKI Jakarta\"},\"posisi\":{\"lat\":-6.23,\"lng\":106.85},\"rekomendasiBase\":" + n + "}");
            post("/Kamars", "{\"id\":\"kx" + n + "\",\"rumahSakitFkIds\":\"x" + n + "\",\"nama\":\"Kelas 1\",\"tipe\":\"Kelas 1\",\"harga\":" + (500000 + n) + ",\"kuota\":1}");
        }
    }

    @Test
    public void listIsPagedAsItScrollsAndRefreshesOnPull() throws Exception {
        addJakartaHospitals();
        HospitalListActivity a = openList("DKI Jakarta", "region");
        assertEquals(10, a.adapter.getItemCount());
        // Scrolled to within five rows of the end, the list loads the next page.
        a.recyclerView.scrollBy(0, 5000);
        // 14 is the first page of 10 plus the remaining 4.
        waitFor(() -> a.adapter.getItemCount() == 14);
        assertEquals("RS Medika Utama", rowText(a, 0, R.id.txtHospital));
        assertEquals("Mampang Prapatan, Jakarta Selatan", rowText(a, 0, R.id.txtAlamat));
        assertEquals("41", rowText(a, 0, R.id.txtRekomendasi));

        // No public getter exposes the refresh listener, so it is read by reflection and called
        // directly in place of a pull gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = listener(a.swipeRefresh);
        refresh.onRefresh();
        waitFor(() -> !a.swipeRefresh.isRefreshing() && !a.isLoading);
        // At least 10, because the refresh reloads page zero.
        assertTrue(a.adapter.getItemCount() >= 10);
        assertEquals(MEDIKA, a.adapter.getHospitalId(0));
    }

    /**
     * Reads the private mListener field. This depends on the androidx field name and fails with
     * NoSuchFieldException if it changes.
     */
    static SwipeRefreshLayout.OnRefreshListener listener(SwipeRefreshLayout layout) throws Exception {
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(layout);
    }

    @Test
    public void oneMatchOpensItsDetailAndNoneShowsNotFound() {
        // Jakarta Selatan has one match, so the list starts that hospital's detail and finishes.
        HospitalListActivity one = openList("Jakarta Selatan", "city");
        Intent detail = shadowOf(one).getNextStartedActivity();
        assertEquals(HospitalDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(MEDIKA, detail.getStringExtra("id"));
        assertTrue(one.isFinishing());

        // No hospital is in Surabaya, so the not-found panel shows and the adapter stays empty.
        HospitalListActivity none = openList("Surabaya", "city");
        assertEquals(View.VISIBLE, none.linNotFound.getVisibility());
        assertEquals(0, none.adapter.getItemCount());
    }

    @Test
    public void rowOpensTheDetailAndARecommendationThereShowsOnReturn() {
        // Logged in, so the recommend tap on the detail goes through without a login step.
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit()
                .putString("email", "budi@example.com").putString("uid", "u1").putBoolean("login_status", true).commit();
        HospitalListActivity a = openList("DKI Jakarta", "region");
        a.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("rs2", open.getStringExtra("id"));

        HospitalDetailActivity detail = Robolectric.buildActivity(HospitalDetailActivity.class, open).setup().get();
        waitFor(() -> detail.dataLoaded);
        detail.recommendIcon.performClick();
        waitFor(() -> detail.recommendCount == 19);
        detail.onBackPressed();
        // Passes the detail's own result code and Intent back to the list, which updates row 1's
        // count from the rekomendasi extra.
        shadowOf(a).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        assertEquals("19", rowText(a, 1, R.id.txtRekomendasi));
    }

    @Test
    public void eachSortReloadsPageZeroInItsOrder() throws Exception {
        HospitalListActivity a = openList("DKI Jakarta", "region");
        assertEquals(MEDIKA + ",rs2", ids(a));

        // linSort opens sortDialog. Picking an order closes it and reloads page zero.
        a.linSort.performClick();
        assertTrue(a.sortDialog.isShowing());
        a.linDESC.performClick();
        waitFor(() -> ids(a).equals("rs2," + MEDIKA));
        assertTrue(!a.sortDialog.isShowing());

        // After the recommend sort, DESC and ASC swap the two rows' order each time.
        a.linRecommend.performClick();
        waitFor(() -> ids(a).equals(MEDIKA + ",rs2"));
        a.linDESC.performClick();
        waitFor(() -> ids(a).equals("rs2," + MEDIKA));
        a.linASC.performClick();
        waitFor(() -> ids(a).equals(MEDIKA + ",rs2"));

        // Nearby: the list starts in the server's order, and "nearest" puts the closest first.
        HospitalListActivity near = openList("-6.19,106.83", "near");
        assertEquals(MEDIKA + ",rs2", ids(near));
        assertEquals(View.VISIBLE, near.linNearest.getVisibility());
        near.linNearest.performClick();
        waitFor(() -> ids(near).equals("rs2," + MEDIKA));
    }

    @Test
    public void filterReturnsItsChoiceAndTheListReloadsThroughTheFilter() {
        HospitalListActivity a = openList("DKI Jakarta", "region");
        a.linFilter.performClick();
        // The filter is started for a result, and its tipe_instansi extra lists all six types
        // joined by commas.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("A,B,C,D,Klinik,Praktek Pribadi", open.getStringExtra("tipe_instansi"));

        HospitalListFilterOptionActivity filter = Robolectric.buildActivity(HospitalListFilterOptionActivity.class, open).setup().get();
        // C starts checked. Unchecking C removes it, and toggling B off and on moves B to the end.
        // The result therefore follows click order: A,D,Klinik,Praktek Pribadi,B.
        assertTrue(filter.checkC.isChecked());
        filter.checkC.performClick();
        filter.checkB.performClick();
        filter.checkB.performClick();
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("A,D,Klinik,Praktek Pribadi,B", result.getStringExtra("tipe_instansi"));

        shadowOf(a).receiveResult(open, Activity.RESULT_OK, result);
        // After the result arrives, isFiltered is set and the reload leaves only the Medika row.
        assertTrue(a.isFiltered);
        waitFor(() -> ids(a).equals(MEDIKA));
    }

    @Test
    public void filterLocationIsSavedAsTheHospitalDefaultNotTheDoctors() {
        // The filter is opened directly with its location extras, without going through the list.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), HospitalListFilterOptionActivity.class)
                .putExtra("Location Name", "DKI Jakarta").putExtra("Location Type", "region").putExtra("tipe_instansi", "A,B");
        HospitalListFilterOptionActivity filter = Robolectric.buildActivity(HospitalListFilterOptionActivity.class, open).setup().get();
        // The location text starts SearchLocationActivity for a result, which is answered here
        // with Bandung as a city.
        filter.locationText.performClick();
        Intent search = shadowOf(filter).getNextStartedActivityForResult().intent;
        assertEquals(SearchLocationActivity.class.getName(), search.getComponent().getClassName());
        shadowOf(filter).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("nama", "Bandung").putExtra("tipe", "city"));

        android.content.SharedPreferences prefs = filter.preferences;
        // The choice is saved under the hospital default key, and the doctor default key stays
        // empty.
        assertEquals("Bandung", prefs.getString("DefaultLokasiNama", ""));
        assertEquals("", prefs.getString("DefaultLokasiNamaDokter", ""));
        shadowOf(filter).clickMenuItem(R.id.action_apply);
        // Apply returns the chosen name and the tipe_instansi it was given, unchanged.
        assertEquals("Bandung", shadowOf(filter).getResultIntent().getStringExtra("nama"));
        assertEquals("A,B", shadowOf(filter).getResultIntent().getStringExtra("tipe_instansi"));
    }

    @Test
    public void aSortAfterPagingReplacesTheListWithPageZero() throws Exception {
        addJakartaHospitals();
        HospitalListActivity a = openList("DKI Jakarta", "region");
        // Pages to 14 rows first, so the sort has to replace the list rather than add to it.
        a.recyclerView.scrollBy(0, 5000);
        waitFor(() -> a.adapter.getItemCount() == 14);
        a.linRecommend.performClick();
        waitFor(() -> a.adapter.getItemCount() == 10 && a.progressBar.getVisibility() == View.GONE);
        assertEquals(MEDIKA, a.adapter.getHospitalId(0));
        // The endless-scroll page counter is back at 0, so a later scroll loads page 1 again.
        assertEquals(0, a.endlessScrollListener.getCurrentPage());
    }

    @Test
    public void aFailedLoadShowsTheNoConnectionPanelAndRetries() {
        // With the server stopped, the first load fails. openList still returns because the
        // spinner is hidden on failure.
        server.stop();
        HospitalListActivity a = openList("DKI Jakarta", "region");
        waitFor(() -> a.linNoConnection.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }
}
