/*
 * Reads a practice's weekly availability and posts appointments to the remote "Janji" model
 * through two remote static methods. getPracticeWeekAvailability sends a nested filter object and
 * returns a JSON array. postAppointment maps the caller's JSONObject into the server's parameter
 * names and returns a JSON object. In both methods the caller's callback runs before the result is
 * logged, and createContract registers the GET and POST routes the two names resolve to.
 */
package app.repository;

import com.strongloop.android.loopback.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Appointment;
import app.util.Logger;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;
import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

public class JanjiRepository2 extends ModelRepository<Appointment> {

    public JanjiRepository2(){
        super("Janji", Appointment.class);
    }

    /**
     * The practice id is renamed from praktekId to practiceId and nested inside a "filter" object
     * rather than sent as a top-level parameter; for "9" the payload is
     * {filter={"practiceId":"9"}}.
     */
    public void getPracticeWeekAvailability(String praktekId, final JsonArrayCallback callback) {

        // Create the parameters (aka payload) for the request
        JSONObject filter = new JSONObject();
        // JSONObject.put declares the checked JSONException, so it must be caught; if it is
        // thrown, the trace is printed and the request still goes out with whatever filter holds.
        try {
            filter.put("practiceId", praktekId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("filter", filter);

        invokeStaticMethod("getPracticeWeekAvailable", payload, new JsonArrayCallback() {
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("getPracticeWeekAvailable" + e.getMessage());
            }
            @Override public void onSuccess(JSONArray response) {
                callback.onSuccess(response);
                Logger.info("getPracticeWeekAvailable" + response);
            }
        });
    }

    /**
     * Renames one input key on the way out: "id_patient" is sent as "pasienTocId". String fields
     * from optString become empty strings when absent. payment_image from optJSONArray is null
     * when the key is missing or not an array, and isMassive from optBoolean is false when absent.
     */
    public void postAppointment(JSONObject janji, final JsonObjectCallback callback) {
        // Create the parameters (aka payload) for the request
        Map<String, Object> payload = new HashMap<>();
        payload.put("pasienTocId", janji.optString("id_patient"));
        payload.put("uid", janji.optString("uid"));
        payload.put("praktekFkId", janji.optString("praktekFkId"));
        payload.put("rumahSakitId", janji.optString("rumahSakitId"));
        // A Boolean true, set here rather than read from janji.
        payload.put("is_dalvotix", true);
        payload.put("day", janji.optString("day"));
        payload.put("date", janji.optString("date"));
        payload.put("estimateTime", janji.optString("estimateTime"));
        payload.put("consultPlanDuration", janji.optString("consultPlanDuration"));
        payload.put("hp", janji.optString("hp"));
        payload.put("promo_code", janji.optString("promo_code"));
        payload.put("payment_method", janji.optString("payment_method"));
        payload.put("paymentMethodName", janji.optString("paymentMethodName"));
        payload.put("package", janji.optString("package"));
        payload.put("payment_image", janji.optJSONArray("payment_image"));
        payload.put("last_id", janji.optString("last_id"));
        payload.put("complaint", janji.optString("complaint"));
        // Read as a string, so a JSON boolean true in isProbableCovid is sent as "true", while
        // isMassive stays a real boolean.
        payload.put("isProbableCovid", janji.optString("isProbableCovid"));
        payload.put("isMassive", janji.optBoolean("isMassive"));

        // Logs the whole payload, phone number and complaint text included, before the request
        // goes out.
        Logger.info("appoint " + payload.toString());
        invokeStaticMethod("postMdcbAppointment", payload, new JsonObjectCallback() {
            @Override public void onError(Throwable e) {
                callback.onError(e);
                Logger.error("postMdcbAppointment" + e.getMessage());
            }
            @Override public void onSuccess(JSONObject response) {
                callback.onSuccess(response);
                Logger.info("postMdcbAppointment" + response);
            }
        });
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        final String urlBase = "/" + getNameForRestUrl();

        // Each name must equal the string passed to invokeStaticMethod; posting is POST and the
        // availability read is GET.
        contract.addItem(new RestContractItem(urlBase + "/postMdcbAppointment", "POST"), getClassName() + ".postMdcbAppointment");
        contract.addItem(new RestContractItem(urlBase + "/getPracticeWeekAvailable", "GET"), getClassName() + ".getPracticeWeekAvailable");

        return contract;
    }
}
