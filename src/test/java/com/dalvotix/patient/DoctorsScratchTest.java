package com.dalvotix.patient;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DoctorsScratchTest {
    @Test
    public void maps() {
        Intent i = new Intent().putExtra("nama", "RS A").putExtra("latitude", Double.valueOf(-6.2)).putExtra("longitude", Double.valueOf(106.8));
        HospitalMapsActivity a = Robolectric.buildActivity(HospitalMapsActivity.class, i).setup().get();
        assertEquals("RS A", a.getSupportActionBar().getTitle().toString());
        assertEquals(-6.2, a.latitude, 0.001);
    }

    @Test
    public void schedule() {
        String w = "[{\"date\":\"2026-12-16\",\"day\":\"Rabu\",\"halangan\":false,\"time\":[{\"mulai\":\"0800\",\"selesai\":\"1000\"},{\"mulai\":\"1300\",\"selesai\":\"1500\"}]},{\"date\":\"2026-12-17\",\"day\":\"Kamis\",\"halangan\":true,\"time\":[]}]";
        AppointmentSchedulleActivity a = Robolectric.buildActivity(AppointmentSchedulleActivity.class, new Intent().putExtra("waktu", w)).setup().get();
        ShadowLooper.idleMainLooper();
        RadioGroup g = (RadioGroup) a.layoutTime.getChildAt(0);
        assertEquals(2, g.getChildCount());
        assertEquals("08:00-10:00", ((TextView) g.getChildAt(0)).getText().toString());
    }
}
