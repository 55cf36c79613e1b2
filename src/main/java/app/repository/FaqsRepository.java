/*
 * Lists FAQ entries from the remote "Faqs" model through the "getFAQs" GET remote method. getFaqs
 * sends the keyword in the payload and relays the JSON array to the caller before logging.
 * createContract registers the route for that name.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.model.Appointment;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;

public class FaqsRepository extends ModelRepository<Appointment> {

    public FaqsRepository(){
        super("Faqs", Appointment.class);
    }

    /**
     * Sends the same "keyword" parameter as FaqSearchRepository but calls the separate getFAQs
     * remote method.
     */
    public void getFaqs(String keyword, final JsonArrayCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("keyword", keyword);

        invokeStaticMethod("getFAQs", payload, new JsonArrayCallback() {
            // The caller's callback runs before logging, so an exception in it skips the log.
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("getFAQs" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getFAQs" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The entry name must equal "getFAQs", the string given to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/getFAQs", "GET"), getClassName() + ".getFAQs");

        return contract;
    }
}
