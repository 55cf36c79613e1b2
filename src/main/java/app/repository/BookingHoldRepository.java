/*
 * Sends a hold request for one booking to the remote "Booking" model over a custom PUT route,
 * carrying the booking id and a payment method, and returns the server's raw JSON object.
 * createContract adds the PUT holdRoom item, and holdRoom invokes that same name, so renaming one
 * without the other breaks the call.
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

public class BookingHoldRepository extends ModelRepository<Appointment>{

    public BookingHoldRepository(){

        super("Booking",Appointment.class);

    }



    public void holdRoom( String id,  String metode, final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        // The caller's method string goes out unchanged under the key "metodeBayar".
        params.put("metodeBayar", metode);
        invokeStaticMethod("holdRoom",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                // The log text has no separator between name and message: a message of "timeout"
                // prints as "holdRoomtimeout", and a null message prints as "holdRoomnull".
                Logger.error("holdRoom"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("holdRoom"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/holdRoom","PUT"), getClassName() + ".holdRoom");
        return contract;
    }
}
