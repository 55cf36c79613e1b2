// Stand-in for the LoopBack Android REST client: the remote calls of one model.
package com.strongloop.android.loopback;

import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.Map;

import org.json.JSONObject;

public class ModelRepository<T extends Model> {
    private final String className;
    private final Class<T> objectClass;
    private RestAdapter adapter;

    public ModelRepository(String className, Class<T> objectClass) {
        this.className = className;
        this.objectClass = objectClass;
    }

    public String getClassName() {
        return className;
    }

    /** The path segment of the model: its name plus "s", a rule the server follows too. */
    public String getNameForRestUrl() {
        // The name always gets a plain "s" appended, whereas LoopBack's client pluralizes the
        // model name by English rules.
        return className + "s";
    }

    public RestAdapter getRestAdapter() {
        return adapter;
    }

    void setAdapter(RestAdapter adapter) {
        this.adapter = adapter;
    }

    /** The generic routes every model has. */
    public RestContract createContract() {
        RestContract contract = new RestContract();
        String base = "/" + getNameForRestUrl();
        contract.addItem(new RestContractItem(base, "POST"), className + ".prototype.create");
        contract.addItem(new RestContractItem(base + "/:id", "PUT"), className + ".prototype.save");
        contract.addItem(new RestContractItem(base + "/:id", "GET"), className + ".findById");
        contract.addItem(new RestContractItem(base, "GET"), className + ".all");
        return contract;
    }

    public T createObject(Map<String, ? extends Object> values) {
        try {
            T object = objectClass.newInstance();
            object.setRepository(this);
            if (values != null) {
                object.putAll(values);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    T createObject(JSONObject json) {
        T object = createObject((Map<String, Object>) null);
        if (json != null) {
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, json.opt(key));
            }
        }
        return object;
    }

    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters,
                                   Adapter.Callback callback) {
        adapter.invoke(className + "." + method, parameters, callback);
    }
}
