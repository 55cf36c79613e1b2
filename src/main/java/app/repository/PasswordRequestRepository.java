/*
 * Asks the "Masyarakat" user model to start a password change for an email address through the
 * POST method changePasswordRequest. The method puts the email into a parameter map and invokes
 * the remote method. It forwards the JSON object result or the error to the caller, then logs it.
 * createContract adds the POST route to the inherited UserRepository contract.
 */
package app.repository;

import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.model.Citizen;
import app.util.Logger;

public class PasswordRequestRepository extends UserRepository<Citizen> {

    public PasswordRequestRepository(){
        super("Masyarakat",Citizen.class);
    }

    public void requestPasswordChange(String email, final Adapter.JsonObjectCallback callback){
        Map<String, Object> options = new HashMap<>();
        options.put("email",email);

        invokeStaticMethod("changePasswordRequest", options, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
                // toString includes the exception class name, so this line shows more than the
                // message alone, even when the message is null.
                Logger.error("changePasswordRequest"+t.toString());
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The caller's callback runs before logging. A throw there skips the info line.
                callback.onSuccess(response);
                Logger.info("changePasswordRequest"+response);

            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String prefix = "/" + getNameForRestUrl();
        // The route name must equal "changePasswordRequest" as used in invokeStaticMethod.
        contract.addItem(new RestContractItem(prefix + "/changePasswordRequest", "POST"), getClassName() + ".changePasswordRequest");
        return contract;
    }
}
