/*
 * Reads and writes PasienToc model data through seven remote calls: five lists and lookups over
 * GET, a create over POST and an update over PUT on the /:id path. Each public method builds a
 * parameter map and calls invokeStaticMethod with a name whose key createContract registers. Each
 * forwards the JSON object or array reply, or the error, to the caller before logging. The two
 * detail writers copy a fixed set of keys out of the caller's JSONObject, so any other field in it
 * is dropped.
 */
package app.repository;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import app.model.Patient;
import app.util.Logger;

import com.strongloop.android.loopback.ModelRepository;

import com.strongloop.android.remoting.adapters.Adapter.JsonArrayCallback;
import com.strongloop.android.remoting.adapters.Adapter.JsonObjectCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PasienRepository extends ModelRepository<Patient> {

    public PasienRepository() {
        super("PasienToc", Patient.class);
    }


    /**
     * Asks getResumeMedicList for one page of a PasienToc record's list, chosen by pasienTocId,
     * and hands back the JSON array as received.
     */
    public void fetchResumeMedicList (final String pasienTocId,
                                      final int page,
                                      final JsonArrayCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("pasienTocId", pasienTocId);
        // Here the page travels as an int, not as a String as in JanjiRepository.
        params.put("page", page);
        invokeStaticMethod("getResumeMedicList",
                params, new JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        // The caller's callback runs before logging, so if it throws, the reply is
                        // not logged.
                        callback.onSuccess(response);
                        Logger.info("getResumeMedicList"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getResumeMedicList"+t.getMessage());

                    }
                });
    }

    public void fetchPasienListByUid (final String userId,
                                      final JsonArrayCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The user id goes under id_users, the same key putPasienDetail copies from its JSON
        // input.
        params.put("id_users", userId);
        invokeStaticMethod("getPasienListByUid",
                params, new JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        callback.onSuccess(response);
                        Logger.info("getPasienListByUid"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getPasienListByUid"+t.getMessage());

                    }
                });
    }

    public void fetchPasienByAccount (final String userId, final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The user id is sent under the key id, the same key the detail lookups use for their own
        // ids.
        params.put("id", userId);

        invokeStaticMethod("getPasienByAccount",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("getPasienByAccount"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getPasienByAccount"+t.getMessage());

                    }
                });
    }

    /**
     * Copies thirteen known keys from json, plus the id, into the parameter map. The opt getters
     * give "" for missing strings, 0 for a missing gender, and null for missing ph or address, so
     * even a partial json sends every key.
     */
    public void putPasienDetail (String id, JSONObject json, JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("ph", json.optJSONArray("ph"));
        params.put("religion", json.optString("religion"));
        params.put("birth_place", json.optString("birth_place"));
        params.put("address_domicile", json.optString("address_domicile"));
        params.put("nama", json.optString("nama"));
        // gender is read with optInt, so a missing or non-numeric value is sent as 0.
        params.put("gender", json.optInt("gender"));
        params.put("tanggalLahir", json.optString("tanggalLahir"));
        params.put("address", json.optJSONObject("address"));
        params.put("job", json.optString("job"));
        params.put("ktp_no", json.optString("ktp_no"));
        params.put("blood_type", json.optString("blood_type"));
        params.put("phone", json.optString("phone"));
        params.put("id_users", json.optString("id_users"));
        Logger.info("putPasienDetail" + params);
        // The id entry in params fills the :id segment of the PUT route registered for this empty
        // name.
        invokeStaticMethod("", //o.iD diharuskan ada
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("putPasienDetail"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("putPasienDetail"+t.getMessage());

                    }
                });
    }

    /**
     * Builds a create request from json with the same profile keys as putPasienDetail, minus ph
     * and id_users. The json's uid is copied under accountId, and missing keys become "", 0 or
     * null through the opt getters.
     */
    public void postDetail (JSONObject json, JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("nama", json.optString("nama"));
        params.put("gender", json.optInt("gender"));
        params.put("tanggalLahir", json.optString("tanggalLahir"));
        params.put("religion", json.optString("religion"));
        params.put("birth_place", json.optString("birth_place"));
        params.put("address_domicile", json.optString("address_domicile"));
        // address is sent as a nested object here, null if json lacks one, as in putPasienDetail.
        params.put("address", json.optJSONObject("address"));
        params.put("job", json.optString("job"));
        params.put("ktp_no", json.optString("ktp_no"));
        params.put("blood_type", json.optString("blood_type"));
        params.put("phone", json.optString("phone"));
        // The account link is read from uid in json but sent as accountId.
        params.put("accountId", json.optString("uid"));
        invokeStaticMethod("postDetail",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("postDetail"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("postDetail"+t.getMessage());

                    }
                });
    }

    public void fetchRegisteredClinic (String id, final JsonArrayCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The user id is sent under uid for getRegisteredClinic, and the JSON array reply passes
        // straight through.
        params.put("uid", id);
        invokeStaticMethod("getRegisteredClinic",
                params, new JsonArrayCallback() {
                    @Override
                    public void onSuccess(JSONArray response) {
                        callback.onSuccess(response);
                        Logger.info("getRegisteredClinic"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getRegisteredClinic"+t.getMessage());

                    }
                });
    }

    /**
     * Looks up a single entry by id and returns its JSON object as received.
     */
    public void fetchResumeMedicDetail (String id, final JsonObjectCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        invokeStaticMethod("getResumeMedicDetail",
                params, new JsonObjectCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        callback.onSuccess(response);
                        Logger.info("getResumeMedicDetail"+response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        callback.onError(t);
                        Logger.error("getResumeMedicDetail"+t.getMessage());

                    }
                });
    }

    @Override
    public RestContract createContract () {
        // Seven items are added: the PUT on /:id plus one named route for each other remote
        // method, each keyed so invokeStaticMethod above can find it.
        RestContract c = super.createContract();
        String nameForRestUrl = "/" + getNameForRestUrl();
        c.addItem(new RestContractItem(nameForRestUrl + "/postDetail", "POST"),
                getClassName() + ".postDetail");
        c.addItem(new RestContractItem(nameForRestUrl + "/getPasienListByUid", "GET"),
                getClassName() + ".getPasienListByUid");
        // Keyed by the class name and an empty method name, as putPasienDetail invokes it; the
        // path holds an :id segment.
        c.addItem(new RestContractItem(nameForRestUrl + "/:id", "PUT"),
                getClassName() + ".");
        // Named routes such as this one use the repository's REST name plus the method name as
        // their path.
        c.addItem(new RestContractItem(nameForRestUrl + "/getPasienByAccount", "GET"),
                getClassName() + ".getPasienByAccount");
        c.addItem(new RestContractItem(nameForRestUrl + "/getRegisteredClinic", "GET"),
                getClassName() + ".getRegisteredClinic");
        c.addItem(new RestContractItem(nameForRestUrl + "/getResumeMedicList", "GET"),
                getClassName() + ".getResumeMedicList");
        c.addItem(new RestContractItem(nameForRestUrl + "/getResumeMedicDetail", "GET"),
                getClassName() + ".getResumeMedicDetail");
        return c;
    }
}
