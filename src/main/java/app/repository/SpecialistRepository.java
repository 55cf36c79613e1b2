/*
 * Searches specialists by keyword through the GET method getSpesialis on the "Praktek" model. The
 * method wraps the keyword in a parameter map and invokes the remote method. It passes the untyped
 * result or the error to the caller before logging it. createContract adds the route to the
 * default contract.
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

public class SpecialistRepository extends ModelRepository<AppVersion> {
    public SpecialistRepository() {
        // The AppVersion type parameter only sets ModelRepository's model class. The call below
        // never builds AppVersion objects from the reply.
        super("Praktek", AppVersion.class);

    }

    public void fetchSpecialists(String keyword,final Adapter.JsonCallback callback) {
        Map<String, Object> options = new HashMap<>();
        options.put("keyword",keyword);
        // JsonCallback gives the parsed reply as a plain Object, so the caller must check whether
        // it is an array or an object.
        invokeStaticMethod("getSpesialis", options, new Adapter.JsonCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getSpesialis"+t.getMessage());
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("getSpesialis"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // The route name must match "getSpesialis" as used in invokeStaticMethod, or the call
        // finds no route.
        contract.addItem(new RestContractItem(prefix + "/getSpesialis", "GET"), getClassName() + ".getSpesialis");
        return contract;
    }
}
