package app.repository;

import app.model.Citizen;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import f.k.a.a.f.a.e_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls updateNotifSubscribe on the Masyarakat model via PUT with the uid and the notif flag.
 */
public class CitizenNotifRepository extends ModelRepository<Citizen> {
    public CitizenNotifRepository() {
        super("Masyarakat", Citizen.class);
    }

    public void setNotifSubscribe(final String uid,
                                  final boolean enable,
                                  final e_2 callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        // The flag is sent as the string true or false, not as a JSON boolean.
        params.put("notif", "" + enable);

        invokeStaticMethod("updateNotifSubscribe",
                params, new e_2() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The callback runs before logging, so its exception leaves the log line
                        // unwritten.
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
    public f.k.a.a.f.c createContract () {
        f.k.a.a.f.c c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/updateNotifSubscribe", "PUT"),
                getClassName() + ".updateNotifSubscribe");
        return c;
    }
}
