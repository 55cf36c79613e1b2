package com.dalvotix.patient;
import com.strongloop.android.remoting.adapters.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.booking.DoctorListAdapter2;
import app.repository.HospitalDoctorRepository;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Dokter" tab of HospitalDetailActivity: the hospital's doctors, each row opening the doctor's
 * detail.
 */
public class HospitalDetailDoctorFragment extends Fragment {

    public ListView listView;
    public ProgressBar progressBar;
    public DoctorListAdapter2 adapter;
    public String hospitalId, hospitalName;
    public boolean isVerified;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hospital_detail_doctor, container, false);

        listView = (ListView) view.findViewById(R.id.listDokter);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBusy);
        adapter = new DoctorListAdapter2(getActivity(), new JSONArray());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Rows are practices: the doctor, the practice and the hospital each have an id.
                JSONObject doctor = adapter.doctors.optJSONObject(position);
                Intent intent = new Intent(getActivity(), DoctorDetailActivity.class);
                intent.putExtra("id", doctor.optString("dokterFkIds"));
                intent.putExtra("pid", doctor.optString("id"));
                intent.putExtra("hid", doctor.optString("rumahSakitId"));
                startActivity(intent);
            }
        });

        // Views are ready, so the host may hand over the hospital now (tab 2).
        ((HospitalDetailActivity) getActivity()).setCurrentPage(2);

        return view;
    }

    /**
     * Takes "id", "nama" and "isVerified" from the host. Before the views exist it only keeps them;
     * onCreateView asks the host again.
     */
    public void restoreFromBundle(Bundle bundle) {
        hospitalId = bundle.getString("id");
        hospitalName = bundle.getString("nama");
        isVerified = bundle.getBoolean("isVerified");

        if (listView == null)
            return;

        progressBar.setVisibility(View.VISIBLE);
        HospitalDoctorRepository repository = ((DalvotixApplication) getActivity().getApplication()).getRestAdapter().createRepository(HospitalDoctorRepository.class);
        repository.getHospitalDoctors(hospitalId, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(JSONArray response) {
                progressBar.setVisibility(View.GONE);
                adapter.setDoctors(response);
            }
        });
    }
}
