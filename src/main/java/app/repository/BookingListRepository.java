/*
 * Loads one page of a user's bookings from the remote "Booking" model through a custom GET route
 * and returns the raw JSON array. createContract registers getBooList under the class name, and
 * getBooList invokes that same name, so the two strings must stay in step.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContractItem;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Appointment;
import app.util.Logger;

public class BookingListRepository extends ModelRepository<Appointment>{

    public BookingListRepository(){

        super("Booking",Appointment.class);

    }

    /**
     * uid is the user id, sent under the key "uid".
     */
    public void getBooList( String uid, int page, final Adapter.JsonArrayCallback callback){

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid );
        // The int page is turned into text because every value in this map is a String, so page 3
        // goes out as "3". No bounds are checked here, so zero or negative pages reach the server
        // unchanged.
        params.put("page", String.valueOf(page) );
        invokeStaticMethod("getBooList",params,new Adapter.JsonArrayCallback(){
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                Logger.error("getBooList"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getBooList"+response);
            }
        });

    }



    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String baseUrl = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(baseUrl + "/getBooList","GET"), getClassName() + ".getBooList");
        return contract;
    }
}
