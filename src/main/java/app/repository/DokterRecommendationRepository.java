/*
 * Submits a doctor recommendation for a user to the remote "Dokter" model. submitRecommendation
 * packs the doctor id and uid into a map and invokes "inputRekomendasi". It forwards the raw
 * response or the error to the caller before logging. createContract registers the PUT route that
 * name resolves to.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import app.model.Clinic;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.Callback;

public class DokterRecommendationRepository extends ModelRepository<Clinic> {

    public DokterRecommendationRepository(){
        super("Dokter", Clinic.class);
    }

    /**
     * Uses the plain Callback, so success delivers the response body as a String rather than
     * parsed JSON. Both arguments are put into the map as given, null included.
     */
    public void submitRecommendation(String doctorId, String uid, final Callback callback) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", doctorId);
        payload.put("uid", uid);

        invokeStaticMethod("inputRekomendasi", payload, new Callback() {
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("inputRekomendasi" + e.getMessage());
            }
            @Override public void onSuccess(String response) {
                callback.onSuccess(response);
                Logger.info("inputRekomendasi" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The part after getClassName() must equal the name passed to invokeStaticMethod above, or
        // the call has no route.
        contract.addItem(new RestContractItem(urlBase + "/inputRekomendasi", "PUT"), getClassName() + ".inputRekomendasi");

        return contract;
    }
}
