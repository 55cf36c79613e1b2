package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.booking.FaqAdapter;

/** Jobs of the home area, through its own screens, against the server stand-in. */
public class HomeJobsTest extends BackendTestBase {

    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void faqsLoadSearchClearAndExpand() {
        FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class).setup().get();
        ListView list = faqs.findViewById(R.id.listFaqs);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("How do I make a doctor appointment?", rowText(list, 0, R.id.txtAsk));

        EditText keyword = faqs.findViewById(R.id.edtKeyword);
        keyword.setText("ap");
        assertEquals(4, list.getAdapter().getCount());
        keyword.setText("appointment");
        waitFor(() -> list.getAdapter().getCount() < 4);
        assertTrue(rowText(list, 0, R.id.txtAsk).toLowerCase().contains("appointment"));

        faqs.findViewById(R.id.imgDelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);

        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtAnswer).getVisibility());
        list.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtAnswer).getVisibility());
    }

    @Test
    public void faqsFollowTheChosenLanguage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE)
                .edit().putString("language", "id").commit();
        FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class).setup().get();
        ListView list = faqs.findViewById(R.id.listFaqs);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Bagaimana cara membuat janji dengan dokter?", rowText(list, 0, R.id.txtAsk));
    }

    @Test
    public void termsAndPrivacyLoadThePageOfTheLanguage() {
        HTMLWindowActivity terms = Robolectric.buildActivity(HTMLWindowActivity.class,
                new Intent().putExtra("Purpose", "terms_condition")).setup().get();
        assertEquals("https://api.health-portal.example/terms/en",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webPage)).getLastLoadedUrl());

        RuntimeEnvironment.getApplication().getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE)
                .edit().putString("language", "id").commit();
        HTMLWindowActivity privacy = Robolectric.buildActivity(HTMLWindowActivity.class,
                new Intent().putExtra("Purpose", "privacy_policy")).setup().get();
        assertEquals("https://api.health-portal.example/privacy/id",
                shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webPage)).getLastLoadedUrl());
    }
}
