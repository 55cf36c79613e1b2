/*
 * Fetches a booking's ticket from the Booking model's getTicket remote method over GET and relays
 * the JSON reply to the caller. It uses the same model name as BookingRepository. It registers
 * only the getTicket route on top of the base contract, so cancelBook is not reachable through
 * this repository.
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

public class BookingTicketRepository extends ModelRepository<Appointment> {

    public BookingTicketRepository() {
        super("Booking", Appointment.class);
    }

    public void fetchTicket (final String bookingId,
                             final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The booking id is sent under the key id, the only parameter of the call.
        params.put("id", bookingId);

        invokeStaticMethod("getTicket",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The caller's callback runs before logging, so if it throws, the log line
                        // is skipped.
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
