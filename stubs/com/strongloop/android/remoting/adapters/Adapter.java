// Stand-in for the LoopBack Android REST client (not served by any registry): the callback types.
package com.strongloop.android.remoting.adapters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Only the callback types are kept here, whereas the library's Adapter also declares the
 * connection and invokeStaticMethod/invokeInstanceMethod members, which this stub leaves out.
 */
public class Adapter {

    /** Receives the raw response body. */
    public abstract static class Callback {
        public abstract void onSuccess(String response);

        public abstract void onError(Throwable t);
    }

    /** Receives the body parsed as a JSON value ("null" gives null). */
    public abstract static class JsonCallback extends Callback {
        public abstract void onSuccess(Object response);

        @Override
        public void onSuccess(String response) {
            Object value;
            try {
                value = response == null || response.trim().isEmpty()
                        ? null : new JSONTokener(response).nextValue();
            } catch (Exception e) {
                onError(e);
                return;
            }
            onSuccess(value == JSONObject.NULL ? null : value);
        }
    }

    public abstract static class JsonObjectCallback extends JsonCallback {
        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(Object response) {
            if (response == null || response instanceof JSONObject) {
                onSuccess((JSONObject) response);
            } else {
                onError(new IllegalArgumentException("Expected a JSON object: " + response));
            }
        }
    }

    public abstract static class JsonArrayCallback extends JsonCallback {
        public abstract void onSuccess(JSONArray response);

        @Override
        public void onSuccess(Object response) {
            if (response == null || response instanceof JSONArray) {
                onSuccess((JSONArray) response);
            } else {
                onError(new IllegalArgumentException("Expected a JSON array: " + response));
            }
        }
    }
}
