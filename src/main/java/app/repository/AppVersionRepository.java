/*
 * Calls two custom remote methods on the AppVersion model, getLatestVersion and getConfidential,
 * and relays each JSON reply to the caller's callback. createContract maps both method names to
 * GET routes under the repository's REST name. Each fetch method finds its route by the key
 * ClassName.methodName through invokeStaticMethod, so a new call needs both a contract item and a
 * matching invoke name. Each reply goes to the caller before it is logged, so the caller's
 * callback always runs first.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Appointment;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppVersionRepository extends ModelRepository<Appointment> {

    public AppVersionRepository() {
        super("AppVersion", Appointment.class);
    }

    public void fetchLatestVersion (final String platform,
                                     final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("platform", platform);

        // The name must equal the suffix of the key registered in createContract, or the call has
        // no route to use.
        invokeStaticMethod("getLatestVersion",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The caller's callback runs before logging, so if it throws, the log line
                        // is skipped.
                        callback.onSuccess(response);
                        Logger.info("getLatestVersion" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getLatestVersion" + t.getMessage());
                    }
                });
    }

    public void fetchConfidential (final JsonObjectCallback callback)
    {
        Map<String, Object> params = new HashMap<>();
        // The platform value is fixed here and not passed in, unlike in fetchLatestVersion.
        params.put("platform", "a");

        invokeStaticMethod("getConfidential",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        // the response holds confidential values, so it is not logged
                        Logger.info("getConfidential");
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);

                        Logger.error("getConfidential" + t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        // Each item pairs a path and verb with the ClassName.method key that invokeStaticMethod
        // looks up; a typo in either string breaks the match when the call is made.
        c.addItem(new RestContractItem(nameForRestUrl + "/getLatestVersion", "GET"),
                getClassName() + ".getLatestVersion");
        c.addItem(new RestContractItem(nameForRestUrl + "/getConfidential", "GET"),
                getClassName() + ".getConfidential");
        return c;
    }
}
