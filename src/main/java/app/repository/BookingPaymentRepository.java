/*
 * Confirms payment for one booking by calling a custom PUT route on the remote "Booking" model and
 * passes the server's JSON object straight to the caller. No model object is built from the
 * response. createContract registers the route as ClassName.confirmPayment, the same name
 * confirmPayment invokes, so the two must match.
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

public class BookingPaymentRepository extends ModelRepository<Appointment>{

    public BookingPaymentRepository(){

        super("Booking",Appointment.class);

    }


    public void confirmPayment(String id, final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id );
        invokeStaticMethod("confirmPayment",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                // Results reach the caller first and are logged second, so a caller callback that
                // throws leaves the log line unwritten.
                callback.onError(t);
                Logger.error("confirmPayment"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("confirmPayment"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/confirmPayment","PUT"), getClassName() + ".confirmPayment");
        return contract;
    }
}
