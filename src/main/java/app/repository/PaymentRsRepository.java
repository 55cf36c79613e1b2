/*
 * Fetches payment data for one hospital id from the "Rumahsakit" model through the GET method
 * getPaymentRs. The reply is handled as a JSON array. The method logs the parameter map, invokes
 * the remote method, and relays the array or error to the caller before logging it. createContract
 * adds the route.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Clinic;
import app.util.Logger;

public class PaymentRsRepository extends ModelRepository<Clinic> {

    public PaymentRsRepository(){
        super("Rumahsakit",Clinic.class);
    }

    public void fetchPaymentRs(String id, final Adapter.JsonArrayCallback callback){
        Map<String, Object> options = new HashMap<>();
        options.put("id",id);
        // The map is logged before the request, so the id appears in the log even when the call
        // fails.
        Logger.info(options.toString());
        // JsonArrayCallback expects the reply body to be a JSON array. The result is handed on as
        // that array, unchanged.
        invokeStaticMethod("getPaymentRs", options, new Adapter.JsonArrayCallback() {
            @Override
            public void onError(Throwable t) {
                // The caller hears of the error before it is logged. An exception thrown by the
                // caller's handler skips the log.
                callback.onError(t);
                Logger.error("getPaymentRs"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getPaymentRs"+response);

            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // The route name must match "getPaymentRs" for invokeStaticMethod to resolve it.
        contract.addItem(new RestContractItem(prefix + "/getPaymentRs", "GET"), getClassName() + ".getPaymentRs");
        return contract;
    }


}
