package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Appointment;
import app.util.Logger;

/**
 * Uses the "Praktek" model name but is typed on Appointment, while the other Praktek repositories
 * are typed on Clinic.
 */
public class PracticeAvailabilityRepository extends ModelRepository<Appointment> {

    public PracticeAvailabilityRepository(){

        super("Praktek", Appointment.class);

    }

    public void getThisWeekAvailability( String id, final f.k.a.a.f.a.c callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        // The response is handled as a JSONArray and reaches the caller before the log line is
        // written.
        invokeStaticMethod("getThisWeekAvailability",params,new f.k.a.a.f.a.c(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getThisWeekAvailability"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getThisWeekAvailability"+response);
            }
        });

    }

    @Override
    public f.k.a.a.f.c createContract() {
        f.k.a.a.f.c contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        // GET route. Its suffix must stay identical to "getThisWeekAvailability" as passed to
        // invokeStaticMethod.
        contract.a(new f.k.a.a.f.d_2(baseUrl + "/getThisWeekAvailability","GET"), getClassName() + ".getThisWeekAvailability");
        return contract;
    }
}
