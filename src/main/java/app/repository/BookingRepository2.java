/*
 * Sends room bookings and promo codes to the remote "Booking" model through LoopBack remote static
 * methods. Each public method copies chosen fields from the caller's JSONObject into a flat map
 * and invokes a named remote method. It then passes the result or error to the caller's callback
 * before logging it. createContract registers the two routes those names resolve to, so each name
 * string and its contract entry must stay in step.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Appointment;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

public class BookingRepository2 extends ModelRepository<Appointment> {

    public BookingRepository2(){
        super("Booking", Appointment.class);
    }

    /**
     * Missing keys in booking become empty strings through optString, so every listed key is
     * always sent. The only renamed key is the room: an input under "Kamar" goes out under
     * "kamar".
     */
    public void bookRoom(final JSONObject booking, final JsonObjectCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
            payload.put("namaPe", booking.optString("namaPe"));
            payload.put("emailPe", booking.optString("emailPe"));
            payload.put("hpPe", booking.optString("hpPe"));
            payload.put("uid", booking.optString("uid"));
            payload.put("tanggal", booking.optString("tanggal"));
            payload.put("id_patient", booking.optString("id_patient"));
            payload.put("rs", booking.optString("rs"));
            payload.put("Kamar".toLowerCase(), booking.optString("Kamar"));
            payload.put("harga", booking.optString("harga"));
            payload.put("rsId", booking.optString("rsId"));
            payload.put("kamarId", booking.optString("kamarId"));
            // Sent as the string "true", not as a boolean.
            payload.put("is_dalvotix",String.valueOf(true));
        invokeStaticMethod("book", payload, new JsonObjectCallback() {
            // The caller's callback runs before the log line, so an exception thrown from it skips
            // the log.
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("book" + e.getMessage());
            }
            @Override public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("book" + response);
            }
        });
    }

    /**
     * Applies a promo code to an existing booking. Both values come from optString, so absent keys
     * are sent as empty strings.
     */
    public void applyPromo(final JSONObject booking, final JsonObjectCallback callback){
        Map<String, Object> payload = new HashMap<>();
        payload.put("book_id", booking.optString("book_id"));
        payload.put("promo_code", booking.optString("promo_code"));
        invokeStaticMethod("promo", payload, new JsonObjectCallback() {
            @Override
            public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("promo" + e.getMessage());
            }
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("promo" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // invokeStaticMethod("book") is looked up under getClassName() plus ".book", so renaming
        // one side without the other leaves the call with no route. book is a POST and promo a
        // PUT.
        contract.addItem(new RestContractItem(urlBase + "/book", "POST"), getClassName() + ".book");
        contract.addItem(new RestContractItem(urlBase + "/promo", "PUT"), getClassName() + ".promo");

        return contract;
    }
}
