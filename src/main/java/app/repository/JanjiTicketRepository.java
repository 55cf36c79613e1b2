/*
 * Fetches a ticket from the Janji model's getTicket remote method over GET and relays the JSON
 * reply or error to the caller before logging it. It matches BookingTicketRepository except that
 * it targets the Janji model, so the same method name reaches a different route.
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

public class JanjiTicketRepository extends ModelRepository<Appointment> {

    public JanjiTicketRepository() {
        super("Janji", Appointment.class);
    }

    public void fetchTicket (final String ticketId,
                                 final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", ticketId);

        // invokeStaticMethod looks up getClassName() + ".getTicket", which createContract
        // registers under this repository's Janji REST name.
        invokeStaticMethod("getTicket",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("getTicket" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getTicket" + t.getMessage());

                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/getTicket", "GET"),
                getClassName() + ".getTicket");
        return c;
    }
}
