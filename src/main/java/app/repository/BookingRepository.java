/*
 * Cancels a booking through the Booking model's cancelBook remote method, which createContract
 * maps to a PUT route under the repository's REST name. cancelBooking sends only the booking id.
 * It passes the server's JSON reply, or the failure, to the caller before logging it.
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

public class BookingRepository extends ModelRepository<Appointment> {

    public BookingRepository() {
        super("Booking", Appointment.class);
    }

    public void cancelBooking (String id, final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        // The name must equal the suffix of the key registered in createContract, or the call has
        // no route to use.
        invokeStaticMethod("cancelBook",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("cancelBook"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("cancelBook"+t.getMessage());

                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/cancelBook", "PUT"),
                getClassName() + ".cancelBook");
        return c;
    }
}
