/*
 * Changes the password of the "Masyarakat" model from inside the app through the PUT method
 * changePasswordInsideNew. The caller builds a JSONObject of password fields. This class wraps it
 * in a parameter map, logs the keys only, and invokes the remote method. The result or error goes
 * to the caller between two log calls. createContract registers the PUT route.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Citizen;
import app.util.Logger;

public class PasswordChangeInsideRepository extends ModelRepository<Citizen> {

    public PasswordChangeInsideRepository(){
        super("Masyarakat",Citizen.class);
    }

    public void changePasswordInside(JSONObject passwords, final Adapter.JsonObjectCallback callback){
        Map<String, Object> options = new HashMap<>();
        // The whole JSONObject travels as one nested value under "password". Its inner keys are
        // whatever the caller put in, and nothing here reads or checks them.
        options.put("password",passwords);

        // only the keys are logged, the values hold the passwords
        Logger.info("changepass params "+options.keySet());
        invokeStaticMethod("changePasswordInsideNew", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                // Errors are logged twice: at info level before the caller is told and at error
                // level after. If the caller's handler throws, only the first log line remains.
                Logger.info("changepass error "+t.getMessage());
                callback.onError(t);
                Logger.error("changePasswordInsideNew"+t.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The full response is logged both before and after the caller's handler runs.
                Logger.info("changepass response "+response);
                callback.onSuccess(response);
                Logger.info("changePasswordInsideNew"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // Unlike the GET routes elsewhere, this route uses PUT. The route name must equal
        // "changePasswordInsideNew".
        contract.addItem(new RestContractItem(prefix + "/changePasswordInsideNew", "PUT"), getClassName() + ".changePasswordInsideNew");
        return contract;
    }
}
