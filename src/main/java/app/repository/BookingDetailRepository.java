/*
 * Fetches one booking's details from the remote "Booking" model through a custom GET route and
 * passes the raw JSON object back without turning it into an Appointment. createContract registers
 * the route under the name ClassName.getBookingDetail, and getBookingDetail calls
 * invokeStaticMethod with that same method name, so the two strings must match for the call to
 * find its route.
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

public class BookingDetailRepository extends ModelRepository<Appointment>{

    public BookingDetailRepository(){

        super("Booking",Appointment.class);

    }


    public void getBookingDetail( String id,  final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id );
        invokeStaticMethod("getBookingDetail",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                // The caller is notified before the error is logged, so if the caller's onError
                // throws, the error line is never written.
                callback.onError(t);
                Logger.error("getBookingDetail"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("getBookingDetail"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getBookingDetail","GET"), getClassName() + ".getBookingDetail");
        return contract;
    }
}
