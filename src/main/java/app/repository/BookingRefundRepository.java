/*
 * Marks a booking's refund as requested by calling a custom PUT route on the remote "Booking"
 * model, identified only by the booking id. createContract registers refundRequestedStatus under
 * the class name, and the method of the same name invokes it, so the route and the call must share
 * that name.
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

public class BookingRefundRepository extends ModelRepository<Appointment>{

    public BookingRefundRepository(){

        super("Booking",Appointment.class);

    }

    /**
     * The response goes back as a raw JSON object; the wrapper callback adds only logging on both
     * paths. A null id is put into the map as null rather than rejected here.
     */
    public void refundRequestedStatus( String id, final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id  );
        invokeStaticMethod("refundRequestedStatus",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("refundRequestedStatus"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("refundRequestedStatus"+response);
            }
        });

    }


    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/refundRequestedStatus","PUT"), getClassName() + ".refundRequestedStatus");
        return contract;
    }
}
