/*
 * Checks whether a room is free on a date by calling a custom GET route on the remote "Kamar"
 * model with the room id and a date string, and returns the raw JSON object. createContract
 * registers checkRoomAvailable under the class name, and the method invokes that same name.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Appointment;
import app.util.Logger;

public class RoomRepository extends ModelRepository<Appointment>{

    public RoomRepository(){
        super("Kamar",Appointment.class);
    }

    public void checkRoomAvailable( String id, String tanggal, final Adapter.JsonObjectCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id  );
        // The date goes out under "tanggal" exactly as the caller gives it; nothing here parses or
        // checks its format, so the caller must supply the format the server expects.
        params.put("tanggal", tanggal) ;
        invokeStaticMethod("checkRoomAvailable",params,new Adapter.JsonObjectCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("checkRoomAvailable"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("checkRoomAvailable"+response);
            }
        });

    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/checkRoomAvailable","GET"), getClassName() + ".checkRoomAvailable");
        return contract;
    }

}
