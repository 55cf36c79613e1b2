package app.repository;

import app.model.Citizen;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import f.k.a.a.f.a.e_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls updateData on the Masyarakat model, the same model CitizenRepository uses for login.
 */
public class CitizenDataRepository extends ModelRepository<Citizen> {

    public CitizenDataRepository() {
        super("Masyarakat", Citizen.class);
    }

    /**
     * reff is sent under the intent key and userId under uid; data goes as given.
     */
    public void updateData (final String userId,
                             final String reff,
                             final String data,
                             final e_2 callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userId);
        params.put("intent", reff);
        params.put("data", data);

        invokeStaticMethod("updateData",
                params, new e_2() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("updateData" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("updateData" + t.getMessage());
                    }
                });
    }

    @Override
    public f.k.a.a.f.c createContract () {
        f.k.a.a.f.c c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        // The name after the dot must match the string passed to invokeStaticMethod.
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/updateData", "PUT"),
                getClassName() + ".updateData");
        return c;
    }
}
