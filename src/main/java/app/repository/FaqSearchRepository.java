/*
 * Searches FAQ entries on the remote "Faqs" model by keyword with a GET remote method. searchFaqs
 * sends the keyword and hands the JSON array result to the caller before logging. createContract
 * registers the "searchFAQs" route the call resolves to.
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

public class FaqSearchRepository extends ModelRepository<Appointment> {

    public FaqSearchRepository(){
        super("Faqs", Appointment.class);
    }

    /**
     * The keyword is sent unchanged, null included; the result arrives as a JSONArray of matches.
     */
    public void searchFaqs(String keyword, final JsonArrayCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("keyword", keyword);

        invokeStaticMethod("searchFAQs", payload, new JsonArrayCallback() {
            // Forwards the error first and then logs its message, so the caller sees the failure
            // even if logging fails.
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("searchFAQs" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("searchFAQs" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // The name after getClassName() must equal "searchFAQs" as passed to invokeStaticMethod.
        contract.addItem(new RestContractItem(urlBase + "/searchFAQs", "GET"), getClassName() + ".searchFAQs");

        return contract;
    }
}
