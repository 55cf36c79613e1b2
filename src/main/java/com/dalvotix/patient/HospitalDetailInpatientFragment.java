package com.dalvotix.patient;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.booking.BaseFragment;

/**
 * The inpatient tab of HospitalDetailActivity: when the hospital takes inpatients, a button opens
 * its room list.
 */
public class HospitalDetailInpatientFragment extends BaseFragment {

    public TextView inpatientText;
    public Button roomButton;
    public Bundle arguments;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hospital_detail_inpatient, container, false);

        inpatientText = (TextView) view.findViewById(R.id.txtInpatient);
        roomButton = (Button) view.findViewById(R.id.btnRoom);
        roomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RoomListActivity reads exactly these three extras.
                Intent intent = new Intent(getActivity(), RoomListActivity.class);
                intent.putExtra("id", arguments.getString("id"));
                intent.putExtra("nama", arguments.getString("nama"));
                intent.putExtra("level_inpatient", arguments.getBoolean("level_inpatient"));
                startActivity(intent);
            }
        });

        // Views are ready, so the host may hand over the hospital now (tab 3).
        ((HospitalDetailActivity) getActivity()).setCurrentPage(3);

        return view;
    }

    /**
     * Takes "id", "nama" and "level_inpatient" from the host. Before the views exist it only keeps
     * them; onCreateView asks the host again.
     */
    @Override
    public void loadArguments(Bundle args) {
        arguments = args;

        if (roomButton == null)
            return;

        boolean inpatient = args.getBoolean("level_inpatient");
        roomButton.setVisibility(inpatient ? View.VISIBLE : View.GONE);
        inpatientText.setText(inpatient ? R.string.lets_book_the_inpatient_room : R.string.hospitals_no_inpatient);
    }
}
