/*
 * Looks up locations by keyword on the remote "Praktek" model through the "getLokasi" GET remote
 * method. getLocations sends the keyword, then forwards the parsed response or the error to the
 * caller before logging. createContract registers the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import app.model.AppVersion;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonCallback;

public class PracticeRepository extends ModelRepository<AppVersion> {

    public PracticeRepository(){
        super("Praktek", AppVersion.class);
    }

    /**
     * JsonCallback delivers the response as Object, so the caller must cast it to the JSON type
     * the server returns. The keyword is sent unchanged.
     */
    public void getLocations(String keyword, final JsonCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("keyword",keyword);

        invokeStaticMethod("getLokasi", payload, new JsonCallback() {
            @Override public void onError(Throwable e) {
                // The caller's callback runs before the log line.
                callback.onError(e);
                Logger.error("getLokasi" + e.getMessage());
            }
            @Override public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("getLokasi" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The suffix must equal "getLokasi", the string passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/getLokasi", "GET"), getClassName() + ".getLokasi");

        return contract;
    }
}
