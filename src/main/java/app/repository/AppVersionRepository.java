package app.repository;

import app.model.Appointment;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import f.k.a.a.f.a.e_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the getLatestVersion and getConfidential remote methods on the AppVersion model; each must
 * also be added in createContract.
 */
public class AppVersionRepository extends ModelRepository<Appointment> {

    public AppVersionRepository() {
        super("AppVersion", Appointment.class);
    }

    /**
     * The argument is sent as the platform parameter, not under an id key.
     */
    public void fetchLatestVersion (final String latestVersionId,
                                     final e_2 callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("platform", latestVersionId);

        invokeStaticMethod("getLatestVersion",
                params, new e_2() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The caller is notified before logging, so an exception thrown by the
                        // callback skips the log line.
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

    public void fetchConfidential (final e_2 callback)
    {
        Map<String, Object> params = new HashMap<>();
        // A fixed platform value is sent; this method takes no argument to vary it.
        params.put("platform", "a");

        invokeStaticMethod("getConfidential",
                params, new e_2() {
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
    public f.k.a.a.f.c createContract () {
        f.k.a.a.f.c c = super.createContract();
        // Each name after the dot must match the string given to invokeStaticMethod.
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/getLatestVersion", "GET"),
                getClassName() + ".getLatestVersion");
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/getConfidential", "GET"),
                getClassName() + ".getConfidential");
        return c;
    }
}
