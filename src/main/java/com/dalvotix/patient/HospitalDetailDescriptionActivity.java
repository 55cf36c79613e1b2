package com.dalvotix.patient;

import android.os.Bundle;

/**
 * Shows a hospital's HTML description from the "deskripsi" extra, on the policy screen's layout.
 */
public class HospitalDetailDescriptionActivity extends HospitalDetailPolicyActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The policy screen shows its "aturan" extra, so the description goes in under that key.
        getIntent().putExtra("aturan", getIntent().getStringExtra("deskripsi"));
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.hospitals_description);
    }
}
