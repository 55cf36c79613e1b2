/*
 * Asks the remote "Praktek" model for this week's availability of one entry through a custom GET
 * route and returns the raw JSON array. createContract registers getThisWeekAvailability under the
 * class name, and the method of the same name invokes it, so both strings must be kept equal.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Appointment;
import app.util.Logger;

public class PracticeAvailabilityRepository extends ModelRepository<Appointment> {

    public PracticeAvailabilityRepository(){

        super("Praktek", Appointment.class);

    }

    public void getThisWeekAvailability( String id, final Adapter.JsonArrayCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        // Only the id is sent, with no date or week range. Errors are forwarded to the caller
        // first, then logged.
        invokeStaticMethod("getThisWeekAvailability",params,new Adapter.JsonArrayCallback(){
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
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getThisWeekAvailability","GET"), getClassName() + ".getThisWeekAvailability");
        return contract;
    }
}
