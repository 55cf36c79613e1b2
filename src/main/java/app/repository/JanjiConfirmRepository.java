/*
 * Calls two PUT remote methods on the Janji model: confirmedStatus for a given id, and checkin for
 * a user id plus a scanned hospital code. Both methods build a parameter map and resolve their
 * route by ClassName.method from createContract. Each forwards the JSON reply or error to the
 * caller before logging it. createContract must register both names, or the matching call has no
 * route.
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

public class JanjiConfirmRepository extends ModelRepository<Appointment> {

    public JanjiConfirmRepository() {
        super("Janji", Appointment.class);
    }

    public void confirmStatus (final String janjiId,
                                  final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", janjiId);
        // is_user is sent as the boolean true on every call; the caller has no parameter that
        // changes it.
        params.put("is_user", true);

        invokeStaticMethod("confirmedStatus",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("confirmedStatus"+response);

                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("confirmedStatus"+t.getMessage());
                    }
                });
    }

    /**
     * Checks the user in for today's appointment at the hospital whose code was scanned.
     */
    public void checkin (final String userId,
                         final String hospitalCode,
                         final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userId);
        // The scanned code is sent under the key receiverId, beside the user id under uid.
        params.put("receiverId", hospitalCode);

        invokeStaticMethod("checkin",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("checkin"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("checkin"+t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        // Both items use the repository's REST name and the PUT verb and differ only in the method
        // segment.
        c.addItem(new RestContractItem(nameForRestUrl + "/confirmedStatus", "PUT"),
                getClassName() + ".confirmedStatus");
        c.addItem(new RestContractItem(nameForRestUrl + "/checkin", "PUT"),
                getClassName() + ".checkin");
        return c;
    }
}
