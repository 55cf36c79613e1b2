/*
 * Calls a custom startTick PUT route on the remote "Booking" model for one booking id and returns
 * the raw JSON object to the caller. createContract registers the route as ClassName.startTick,
 * matching the name that startTick passes to invokeStaticMethod.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Appointment;
import app.util.Logger;

public class BookingTickRepository extends ModelRepository<Appointment>{

    public BookingTickRepository(){

        super("Booking",Appointment.class);

    }


    public void startTick( String id,  final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id",id  );
        invokeStaticMethod("startTick",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("startTick"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {

                // Unlike the other repositories, success is logged before the caller is notified,
                // so the log line is written even if the caller's onSuccess throws; errors still
                // reach the caller first.
                Logger.info("startTick"+response);
                callback.onSuccess(response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/startTick","PUT"), getClassName() + ".startTick");
        return contract;
    }
}
