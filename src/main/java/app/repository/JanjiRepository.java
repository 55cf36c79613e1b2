/*
 * Reads Janji data for a user through two GET remote methods. getJanjiListByUid returns a paged
 * list as a JSON array, and getUnreadCounter returns its reply as a raw string. Each method builds
 * its parameter map and resolves its route by ClassName.method from createContract. Each passes
 * the reply or error to the caller before logging it.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Appointment;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.Callback;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class JanjiRepository extends ModelRepository<Appointment> {

    public JanjiRepository() {
        super("Janji", Appointment.class);
    }

    public void listJanjiByUid (final String userId,
                                final int page,
                                String milis,
                                final JsonArrayCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", userId);
        // The page number is sent as a String, so page 2 becomes "2"; PasienRepository sends its
        // page as an int instead.
        params.put("page", String.valueOf(page));
        // An empty milis leaves the key out of the request. milis must not be null, because
        // equalsIgnoreCase is called on it and a null would throw NullPointerException.
        if(!milis.equalsIgnoreCase("")) {
            params.put("milis", milis);
        }

        invokeStaticMethod("getJanjiListByUid",
                params, new JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        callback.onSuccess(response);
                        Logger.info("getJanjiListByUid"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getJanjiListByUid"+t.getMessage());
                    }
                });
    }

    public void fetchUnreadCounter (final String userId,
                                     final Callback callback) {
        Map<String, Object> params = new HashMap<>();
        // Here the user id goes under id_user, while the list call sends it under uid.
        params.put("id_user", userId);

        // A plain Callback hands the reply through as an unparsed String, so the caller must parse
        // the counter itself.
        invokeStaticMethod("getUnreadCounter",
                params, new Callback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess(response);
                        Logger.info("getUnreadCounter"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getUnreadCounter"+t.getMessage());

                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/getJanjiListByUid", "GET"),
                getClassName() + ".getJanjiListByUid");
        c.addItem(new RestContractItem(nameForRestUrl + "/getUnreadCounter", "GET"),
                getClassName() + ".getUnreadCounter");
        return c;
    }
}
