/*
 * Asks the remote "Kamar" model whether a room can still be booked through the
 * "checkBookRoomAvailable" GET remote method. checkRoomAvailable sends the room id and relays the
 * JSON object answer or the error to the caller before logging it. createContract registers the
 * route for that name.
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

public class RoomRepository2 extends ModelRepository<Appointment> {

    public RoomRepository2(){
        super("Kamar", Appointment.class);
    }

    /**
     * The room id goes out under the key "id". The availability answer is whatever JSON object the
     * server returns, passed through unchanged.
     */
    public void checkRoomAvailable(String roomId, final JsonObjectCallback callback) {

        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", roomId);

        // Start the HTTP request
        invokeStaticMethod("checkBookRoomAvailable", payload, new JsonObjectCallback() {
            @Override public void onError(Throwable e) {
                // The caller hears of the failure before the message is logged.
                callback.onError(e);
                Logger.error("checkBookRoomAvailable" + e.getMessage());
            }
            @Override public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("checkBookRoomAvailable" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // Must equal the name given to invokeStaticMethod; GET is used because the check only
        // reads.
        contract.addItem(new RestContractItem(urlBase + "/checkBookRoomAvailable", "GET"), getClassName() + ".checkBookRoomAvailable");

        return contract;
    }
}
