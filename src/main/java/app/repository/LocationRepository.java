/*
 * Looks up locations matching a keyword through the GET method getLokasi on the "Rumahsakit"
 * model. The fetch method wraps the keyword in a parameter map and invokes the remote method. It
 * passes the untyped result or the error to the caller first and then logs it. createContract adds
 * the route that the invocation needs.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import app.model.AppVersion;
import app.util.Logger;

public class LocationRepository extends ModelRepository<AppVersion> {
    public LocationRepository(){
        super("Rumahsakit",AppVersion.class);
    }

    public void fetchLocations(String keyword,final Adapter.JsonCallback callback){
        Map<String, Object> options = new HashMap<>();
        options.put("keyword",keyword);
        // JsonCallback hands over the parsed reply as a plain Object, so the caller must check
        // whether it is an array or an object. The AppVersion type parameter plays no part in this
        // call.
        invokeStaticMethod("getLokasi", options, new Adapter.JsonCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getLokasi"+t.getMessage());
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("getLokasi"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // The route key must match "getLokasi" as passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(prefix + "/getLokasi", "GET"), getClassName() + ".getLokasi");
        return contract;
    }
}
