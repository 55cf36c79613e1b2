// Stand-in for the LoopBack Android REST client: the routes, each under "Model.method".
package com.strongloop.android.remoting.adapters;

import java.util.HashMap;
import java.util.Map;

public class RestContract {
    private final Map<String, RestContractItem> items = new HashMap<>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public void addItemsFromContract(RestContract contract) {
        items.putAll(contract.items);
    }

    public RestContractItem getItem(String method) {
        return items.get(method);
    }
}
