/*
 * Drives the FAQ list, the terms and privacy pages and the location and specialist picker
 * (SearchLocationActivity) through their own activities built by Robolectric, using prefs(),
 * http() and waitFor() inherited from BackendTestBase. Each test builds a fresh activity, types
 * into or clicks its views, and then asserts on adapter contents, the URL a WebView loaded, or the
 * result the picker finished with. Preferences such as "language" are committed before an activity
 * is built, so they are in place when the screen sets up. Recent picks outlive a picker instance
 * through the parallel LastSearchNama and LastSearchTipe preferences.
 */
package com.dalvotix.patient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;


/** Jobs of the home area, through its own screens, against the server stand-in. */
public class HomeJobsTest extends BackendTestBase {

    /**
     * A RecyclerView only creates view holders after it is measured and laid out, so the list is
     * given a fixed 1080x1920 size first. Without this, findViewHolderForAdapterPosition returns
     * null for the row and the click throws.
     */
    static void clickRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The picker's answer: it finishes with RESULT_OK and nama/tipe on its intent. */
    static Intent pickIn(SearchLocationActivity picker) {
        // The picker reports its choice by setting a result and finishing; the shadow keeps the
        // result code and intent so they can still be read after finish().
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /**
     * Asks the adapter for a new row view (no convertView) instead of reading on-screen children,
     * so no layout pass is needed; id names the TextView inside that row.
     */
    static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void faqsLoadSearchClearAndExpand() {
        FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class).setup().get();
        ListView list = faqs.findViewById(R.id.listFaqs);
        // The four FAQ rows arrive asynchronously, so the test waits for them before reading row
        // 0.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("How do I make a doctor appointment?", rowText(list, 0, R.id.txtAsk));

        EditText keyword = faqs.findViewById(R.id.edtKeyword);
        keyword.setText("ap");
        // Right after typing "ap" the list still holds all four rows; only the longer keyword is
        // then waited on to shrink it.
        assertEquals(4, list.getAdapter().getCount());
        keyword.setText("appointment");
        waitFor(() -> list.getAdapter().getCount() < 4);
        assertTrue(rowText(list, 0, R.id.txtAsk).toLowerCase().contains("appointment"));

        // The delete icon clears the keyword, and the full set of four rows comes back.
        faqs.findViewById(R.id.imgDelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 4);

        // Answers start collapsed. After row 1 is clicked, a newly created row view shows the
        // answer, so the expanded state is kept by the adapter and not by a discarded view.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtAnswer).getVisibility());
        list.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.txtAnswer).getVisibility());
    }

    @Test
    public void faqsFollowTheChosenLanguage() {
        // The stored language "id" switches the FAQ text, so row 0 holds the Indonesian form of
        // the English question checked above.
        prefs().edit().putString("language", "id").commit();
        FaqsActivity faqs = Robolectric.buildActivity(FaqsActivity.class).setup().get();
        ListView list = faqs.findViewById(R.id.listFaqs);
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Bagaimana cara membuat janji dengan dokter?", rowText(list, 0, R.id.txtAsk));
    }

    @Test
    public void termsAndPrivacyLoadThePageOfTheLanguage() {
        HTMLWindowActivity terms = Robolectric.buildActivity(HTMLWindowActivity.class,
                new Intent().putExtra("Purpose", "terms_condition")).setup().get();
        // With no language stored, the terms page loads its /en path.
        assertEquals("https://api.health-portal.example/terms/en",
                shadowOf((android.webkit.WebView) terms.findViewById(R.id.webPage)).getLastLoadedUrl());

        // After switching to "id", the privacy page loads its /id path, so both the Purpose extra
        // and the language pick the URL.
        prefs().edit().putString("language", "id").commit();
        HTMLWindowActivity privacy = Robolectric.buildActivity(HTMLWindowActivity.class,
                new Intent().putExtra("Purpose", "privacy_policy")).setup().get();
        assertEquals("https://api.health-portal.example/privacy/id",
                shadowOf((android.webkit.WebView) privacy.findViewById(R.id.webPage)).getLastLoadedUrl());
    }

    @Test
    public void pickAPracticeLocationByTypeAheadAndKeepItAsRecent() {
        // Purpose 2 is the mode the home screen opens for the doctor location; typing into
        // edtLocation fills recyclerSuggestion from the backend.
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 2)).setup().get();
        RecyclerView suggestions = picker.findViewById(R.id.recyclerSuggestion);
        ((EditText) picker.findViewById(R.id.edtLocation)).setText("Bandung");
        waitFor(() -> suggestions.getAdapter().getItemCount() > 0);
        clickRow(suggestions, 0);
        Intent location = pickIn(picker);
        assertEquals("Bandung", location.getStringExtra("nama"));

        // A second picker of the same purpose shows the earlier pick as its only recent entry, so
        // the choice was saved when it was made.
        picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 2)).setup().get();
        ListView recent = picker.findViewById(R.id.listLastSearched);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("Bandung", recent.getAdapter().getItem(0));
        // In purpose 2 the linLocationNearby row answers with the practice_nearby label and tipe
        // "city".
        picker.findViewById(R.id.linLocationNearby).performClick();
        Intent nearby = pickIn(picker);
        assertEquals(picker.getString(R.string.practice_nearby), nearby.getStringExtra("nama"));
        assertEquals("city", nearby.getStringExtra("tipe"));
    }

    @Test
    public void specialistTypeAheadStartsAtThreeCharactersAndAllDoctorsIsOffered() throws Exception {
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 4)).setup().get();
        RecyclerView suggestions = picker.findViewById(R.id.recyclerSuggestion);
        ((EditText) picker.findViewById(R.id.edtLocation)).setText("An");
        // Thirty rounds of idling the looper and sleeping give any search started by "An" time to
        // deliver. The adapter must still be empty because two characters are below the
        // three-character threshold of purpose 4.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(0, suggestions.getAdapter().getItemCount());
        ((EditText) picker.findViewById(R.id.edtLocation)).setText("Ana");
        waitFor(() -> suggestions.getAdapter().getItemCount() > 0);

        picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 4)).setup().get();
        // In purpose 4 the same row offers all doctors and answers with tipe "all".
        picker.findViewById(R.id.linLocationNearby).performClick();
        Intent all = pickIn(picker);
        assertEquals(picker.getString(R.string.all_doctors), all.getStringExtra("nama"));
        assertEquals("all", all.getStringExtra("tipe"));
    }

    @Test
    public void aRepeatedPickKeepsEachRecentNameWithItsType() {
        // Seeds three recent names and their types as JSON arrays that are parallel by index.
        prefs().edit().putString("LastSearchNama", "[\"Bandung\",\"RS Medika Utama\",\"Jakarta\"]")
                .putString("LastSearchTipe", "[\"city\",\"hospital\",\"city\"]").commit();
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 1)).setup().get();
        // "Jakarta" is already the last entry with type "city". Whether it is skipped or moved to
        // the end, both arrays must read exactly as before, with no duplicate and no name
        // separated from its type.
        picker.saveLastSearch("Jakarta", "city");
        assertEquals("[\"Bandung\",\"RS Medika Utama\",\"Jakarta\"]", prefs().getString("LastSearchNama", ""));
        assertEquals("[\"city\",\"hospital\",\"city\"]", prefs().getString("LastSearchTipe", ""));
    }

    @Test
    public void clearAllEmptiesTheRecentSearches() {
        prefs().edit().putString("LastSearchNama", "[\"Bandung\"]").putString("LastSearchTipe", "[\"city\"]").commit();
        SearchLocationActivity picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 1)).setup().get();
        ListView recent = picker.findViewById(R.id.listLastSearched);
        assertEquals(1, recent.getAdapter().getCount());
        // Clear all empties the visible list at once. The new picker built next shows that the
        // stored list was emptied too.
        picker.findViewById(R.id.txtClearAll).performClick();
        assertEquals(0, recent.getAdapter().getCount());
        picker = Robolectric.buildActivity(SearchLocationActivity.class, new Intent().putExtra("purpose", 1)).setup().get();
        assertEquals(0, ((ListView) picker.findViewById(R.id.listLastSearched)).getAdapter().getCount());
    }
}
