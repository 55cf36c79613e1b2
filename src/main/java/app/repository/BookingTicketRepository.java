package app.repository;

import app.model.Appointment;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import f.k.a.a.f.a.e_2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Same getTicket method name as the Janji ticket repository, but on the Booking model, so the
 * paths differ.
 */
public class BookingTicketRepository extends ModelRepository<Appointment> {

    public BookingTicketRepository() {
        super("Booking", Appointment.class);
    }

    /**
     * bookingId goes under the id key; the callback is told before logging.
     */
    public void fetchTicket (final String bookingId,
                             final e_2 callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", bookingId);

        invokeStaticMethod("getTicket",
                params, new e_2() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("getTicket" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        // A null error message appears in the log as null.
                        Logger.error("getTicket" + t.getMessage());
                    }
                });
    }

    @Override
    public f.k.a.a.f.c createContract () {
        f.k.a.a.f.c c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.a(new f.k.a.a.f.d_2(nameForRestUrl + "/getTicket", "GET"),
                getClassName() + ".getTicket");
        return c;
    }
}
