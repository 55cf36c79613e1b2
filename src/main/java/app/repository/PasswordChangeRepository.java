/*
 * Sets a new password for the "Masyarakat" user model through the POST method changePassword,
 * using a token and the new password. It extends UserRepository, so the inherited user routes stay
 * in the contract next to the added one. The method builds the parameter map, invokes the remote
 * method, and passes the result to the caller before logging it.
 */
package app.repository;

import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import app.model.Citizen;
import app.util.Logger;

public class PasswordChangeRepository extends UserRepository<Citizen> {

    public PasswordChangeRepository(){
        super("Masyarakat",Citizen.class);
    }

    public void changePassword(String token,String newPassword,final Adapter.JsonCallback callback){
        Map<String, Object> options = new HashMap<>();
        // The token and the new password are sent as given. A null in either is stored in the map,
        // and neither is checked here.
        options.put("token",token);
        options.put("password",newPassword);

        // JsonCallback gives the parsed reply as an untyped Object, unlike the JSON-object
        // callbacks in the other password calls.
        invokeStaticMethod("changePassword", options, new Adapter.JsonCallback() {

            @Override
            public void onError(Throwable t) {

                callback.onError(t);
                Logger.error("changePassword"+t.getMessage());
            }

            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
                Logger.info("changePassword"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // The route is registered as POST, and its name must match the "changePassword" string
        // used above.
        contract.addItem(new RestContractItem(prefix + "/changePassword", "POST"), getClassName() + ".changePassword");
        return contract;
    }
}
