/*
 * Submits a recommendation for a hospital id on behalf of a uid through the PUT method
 * inputRekomendasi on the "Rumahsakit" model. The method fills a parameter map and invokes the
 * remote method. It passes the raw reply or the error to the caller, then logs it. createContract
 * registers the PUT route the call needs.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import app.model.Clinic;
import app.util.Logger;

public class RecommendationRepository extends ModelRepository<Clinic> {

    public RecommendationRepository(){
        super("Rumahsakit",Clinic.class);
    }

    public void submitRecommendation(String id, String uid, final Adapter.Callback callback){

        Map<String, Object> options = new HashMap<>();
        // Both id and uid are strings taken as given. A null goes into the map as a null value.
        options.put("id",id);
        options.put("uid",uid);

        // Adapter.Callback gives the reply as an unparsed String, so any JSON parsing is left to
        // the caller.
        invokeStaticMethod("inputRekomendasi", options, new Adapter.Callback() {
            @Override
            public void onError(Throwable t) {
                // The caller is notified before logging, so a throw there leaves the error
                // unlogged.
                callback.onError(t);
                Logger.error("inputRekomendasi"+t.getMessage());
            }

            @Override
            public void onSuccess(String response) {
                callback.onSuccess(response);
                Logger.info("inputRekomendasi"+response);

            }
        });
    }

    /**
     * This route uses PUT, not GET. Its name must equal the "inputRekomendasi" string passed to
     * invokeStaticMethod.
     */
    @Override
    
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(prefix + "/inputRekomendasi", "PUT"), getClassName() + ".inputRekomendasi");
        return contract;
    }
}
