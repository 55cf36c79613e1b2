/*
 * Updates fields of a booking on the remote "Booking" model through a custom PUT route. updateBook
 * flattens chosen entries of the given JSON object into string parameters, invokes the name that
 * createContract registers, and hands the server's JSON object back.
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

public class BookingUpdateRepository extends ModelRepository<Appointment>{

    public BookingUpdateRepository(){

        super("Booking",Appointment.class);

    }


    public void updateBook( JSONObject data,  final Adapter.JsonObjectCallback callback){

        // Only the five keys below are copied and any other entries in data are dropped. optString
        // returns an empty string for a missing key, so an absent bookId is sent as "" rather than
        // left out, and a numeric value such as 42 is sent as "42". A null data throws before any
        // request.
        Map<String, String> params = new HashMap<String, String>();
        params.put("namaPe", data.optString("namaPe")  );
        params.put("emailPe",data.optString("emailPe")  );
        params.put("hpPe",data.optString("hpPe")  );
        params.put("bookId", data.optString("bookId")  );
        params.put("id_patient",data.optString("id_patient")  );
        invokeStaticMethod("updateBook",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("updateBook"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("updateBook"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/updateBook","PUT"), getClassName() + ".updateBook");
        return contract;
    }
}
