/*
 * Confirms a citizen's email with a token through the Masyarakat user model's confirm remote
 * method over GET. It extends UserRepository, so this contract adds confirm to the base user
 * contract. The raw string reply is logged but not passed on: through the VoidCallback, the caller
 * learns only of success or failure.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Citizen;
import app.util.Logger;

import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import com.strongloop.android.remoting.adapters.Adapter.Callback;

import java.util.HashMap;
import java.util.Map;

public class CitizenConfirmRepository extends UserRepository<Citizen> {

    public CitizenConfirmRepository() {
        super("Masyarakat", Citizen.class);
    }

    public void confirmEmail (final String email,
                              final String token,
                              final VoidCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("token", token);

        // A plain Callback is used because the reply arrives as a raw String, and that String goes
        // only into the log.
        invokeStaticMethod("confirm",
                params, new Callback() {
                    @Override
                    public void onSuccess(String response) {
                        callback.onSuccess();
                        Logger.info("confirm" + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("confirm" + t.getMessage());
                    }
                });
    }

    @Override
    public RestContract createContract () {
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/confirm", "GET"),
                getClassName() + ".confirm");
        return c;
    }
}
