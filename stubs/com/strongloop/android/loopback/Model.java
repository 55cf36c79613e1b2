// Stand-in for the LoopBack Android REST client: a model instance, its properties kept by name.
package com.strongloop.android.loopback;

import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.adapters.Adapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Model {

    /** The callback that save takes. */
    public interface Callback extends VoidCallback {
    }

    private final Map<String, Object> properties = new HashMap<>();
    private ModelRepository<?> repository;

    public Object getId() {
        return properties.get("id");
    }

    public Object get(String name) {
        return properties.get(name);
    }

    public void put(String name, Object value) {
        properties.put(name, value);
        if ("id".equals(name)) {
            // Subclasses that keep the id in a public field (Citizen, Patient) get it there too.
            try {
                getClass().getField("id").set(this, value == null ? null : String.valueOf(value));
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    public void putAll(Map<String, ? extends Object> values) {
        for (Map.Entry<String, ? extends Object> entry : values.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public Map<String, Object> toMap() {
        return new HashMap<>(properties);
    }

    void setRepository(ModelRepository<?> repository) {
        this.repository = repository;
    }

    /** Creates the model on the server when it has no id yet, else updates it. */
    public void save(final VoidCallback callback) {
        repository.invokeStaticMethod(getId() == null ? "prototype.create" : "prototype.save", toMap(),
                new Adapter.JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (response != null && response.has("id")) {
                            put("id", response.opt("id"));
                        }
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                    }
                });
    }
}
