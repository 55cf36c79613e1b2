// Stand-in for the LoopBack Android REST client: a model's calls plus login, logout and the current user.
package com.strongloop.android.loopback;

import android.content.SharedPreferences;

import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserRepository<U extends User> extends ModelRepository<U> {
    private static final String CURRENT_USER_ID = "currentUserId";

    public interface LoginCallback<U> {
        void onSuccess(AccessToken token, U currentUser);

        void onError(Throwable t);
    }

    public UserRepository(String className, Class<U> userClass) {
        super(className, userClass);
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String base = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(base + "/login?include=user", "POST"), getClassName() + ".login");
        contract.addItem(new RestContractItem(base + "/logout", "POST"), getClassName() + ".logout");
        return contract;
    }

    public U createUser(String email, String password, Map<String, ? extends Object> parameters) {
        U user = createObject(parameters);
        user.put("email", email);
        user.put("password", password);
        return user;
    }

    public void loginUser(String email, String password, final LoginCallback<U> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AccessToken token = new AccessToken();
                token.put("id", response.opt("id"));
                token.put("userId", response.opt("userId"));
                U user = createObject(response.optJSONObject("user"));
                getRestAdapter().setAccessToken(String.valueOf(response.opt("id")));
                setCurrentUserId(response.opt("userId"));
                callback.onSuccess(token, user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void logout(final VoidCallback callback) {
        invokeStaticMethod("logout", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                getRestAdapter().clearAccessToken();
                setCurrentUserId(null);
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /** Fetches the user whose id was stored at login, or hands on null when none was. */
    public void findCurrentUser(final ObjectCallback<U> callback) {
        // Every call here goes back to the server, whereas the library's UserRepository also keeps
        // the user it found for getCachedCurrentUser, which this stub does not offer.
        Object id = getCurrentUserId();
        if (id == null) {
            callback.onSuccess(null);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        invokeStaticMethod("findById", params, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess(createObject(response));
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /** The id is kept as a one-element JSON array. */
    public Object getCurrentUserId() {
        String stored = getRestAdapter().preferences().getString(CURRENT_USER_ID, null);
        try {
            Object id = stored == null ? null : new JSONArray(stored).opt(0);
            return id == null || id == JSONObject.NULL || "".equals(id) ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    private void setCurrentUserId(Object id) {
        SharedPreferences.Editor editor = getRestAdapter().preferences().edit();
        if (id == null) {
            editor.remove(CURRENT_USER_ID);
        } else {
            editor.putString(CURRENT_USER_ID, new JSONArray().put(id).toString());
        }
        editor.apply();
    }
}
