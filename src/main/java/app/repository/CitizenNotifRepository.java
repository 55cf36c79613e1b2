package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Citizen;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a citizen's notification subscription flag on or off through the Masyarakat model's
 * updateNotifSubscribe remote method over PUT. It relays the JSON reply or error to the caller
 * before logging it.
 */
public class CitizenNotifRepository extends ModelRepository<Citizen> {
    public CitizenNotifRepository() {
        super("Masyarakat", Citizen.class);
    }

    public void setNotifSubscribe(final String uid,
                                  final boolean enable,
                                  final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        // The flag is sent as text: concatenating with an empty string turns true into "true" and
        // false into "false", not a JSON boolean.
        params.put("notif", "" + enable);

        // The name must match the key getClassName() + ".updateNotifSubscribe" added in
        // createContract below.
        invokeStaticMethod("updateNotifSubscribe",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("updateNotifSubscribe" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("updateNotifSubscribe" + t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/updateNotifSubscribe", "PUT"),
                getClassName() + ".updateNotifSubscribe");
        return c;
    }
}
