package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dalvotix.patient.utensil.LoopViewPager;

/** The hospitals area's jobs, through its screens, against the server stand-in. */
public class HospitalsJobsTest extends BackendTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void language(String lang) {
        app().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE).edit().putString("language", lang).commit();
    }

    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void facilityAndPaymentListsShowTheHospitalsEntriesInTheChosenLanguage() {
        language("en");
        Intent i = new Intent(app(), HospitalDetailFacilityActivity.class).putExtra("id", "rs2");
        HospitalDetailFacilityActivity facilities = Robolectric.buildActivity(HospitalDetailFacilityActivity.class, i).setup().get();
        waitFor(() -> facilities.adapter.getCount() == 4);
        assertEquals("24h Emergency", rowText(facilities.listView, 0, R.id.txtFasilitas));
        assertEquals(View.GONE, facilities.progressBar.getVisibility());

        language("id");
        HospitalDetailFacilityActivity facilitiesId = Robolectric.buildActivity(HospitalDetailFacilityActivity.class, i).setup().get();
        waitFor(() -> facilitiesId.adapter.getCount() == 4);
        assertEquals("IGD 24 Jam", rowText(facilitiesId.listView, 0, R.id.txtFasilitas));

        Intent p = new Intent(app(), HospitalDetailPaymentActivity.class).putExtra("id", "rs2");
        HospitalDetailPaymentActivity payments = Robolectric.buildActivity(HospitalDetailPaymentActivity.class, p).setup().get();
        waitFor(() -> payments.adapter.getCount() == 3);
        assertEquals("Asuransi Swasta", rowText(payments.listView, 2, R.id.txtNama));
        assertEquals("Asuransi", rowText(payments.listView, 2, R.id.txtTipe));
    }

    @Test
    public void photoGalleryLoopsWithItsCounterAndCaptions() {
        String gambar = "[{\"nama\":\"a.jpg\",\"deskripsi_id\":\"Gedung utama\"},{\"nama\":\"b.jpg\",\"deskripsi_id\":\"Lobi\"}]";
        Intent i = new Intent(app(), PhotoViewerActivity.class).putExtra("gambar", gambar);
        PhotoViewerActivity a = Robolectric.buildActivity(PhotoViewerActivity.class, i).setup().get();
        LoopViewPager pager = a.viewPager;
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pageShows(pager, "1/2", "Gedung utama"));

        // Past the last photo comes the first again, and before the first the last.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(pageShows(pager, "2/2", "Lobi"));
    }

    static boolean pageShows(LoopViewPager pager, String counter, String caption) {
        shadowOf(Looper.getMainLooper()).idle();
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        for (int c = 0; c < pager.getChildCount(); c++) {
            android.view.ViewGroup page = (android.view.ViewGroup) pager.getChildAt(c);
            if (page.getLeft() != pager.getScrollX()) continue;
            return ((TextView) page.getChildAt(1)).getText().toString().equals(counter)
                    && ((TextView) page.getChildAt(2)).getText().toString().equals(caption);
        }
        return false;
    }

    @Test
    public void descriptionScreenShowsTheHtmlDescription() {
        Intent i = new Intent(app(), HospitalDetailDescriptionActivity.class).putExtra("deskripsi", "<p>Rumah sakit <b>umum</b></p>");
        HospitalDetailDescriptionActivity a = Robolectric.buildActivity(HospitalDetailDescriptionActivity.class, i).setup().get();
        assertEquals("Rumah sakit umum", a.policyView.getText().toString().trim());
        assertEquals(a.getString(R.string.hospitals_description), a.getSupportActionBar().getTitle().toString());
    }
}
