// Stand-in for the LoopBack Android REST client: real HTTP to the server at the given base URL.
package com.strongloop.android.loopback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RestAdapter {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();
    private static final String ACCESS_TOKEN = "accessToken";

    private final Context context;
    private final String url;
    private final RestContract contract = new RestContract();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private String accessToken;

    public RestAdapter(Context context, String url) {
        this.context = context;
        this.url = url;
        accessToken = preferences().getString(ACCESS_TOKEN, null);
    }

    /** The session outlives the process: the token is kept beside the current user id (UserRepository). */
    android.content.SharedPreferences preferences() {
        return context.getSharedPreferences(RestAdapter.class.getCanonicalName(), 0);
    }

    public Context getApplicationContext() {
        return context;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        preferences().edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public void clearAccessToken() {
        accessToken = null;
        preferences().edit().remove(ACCESS_TOKEN).apply();
    }

    public <U extends ModelRepository> U createRepository(Class<U> repositoryClass) {
        try {
            U repository = repositoryClass.newInstance();
            repository.setAdapter(this);
            contract.addItemsFromContract(repository.createContract());
            return repository;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends the call registered under method on a worker thread; the callback runs on the main thread. */
    void invoke(final String method, Map<String, ? extends Object> parameters, final Adapter.Callback callback) {
        final RestContractItem item = contract.getItem(method);
        if (item == null) {
            callback.onError(new IllegalArgumentException("No route for " + method));
            return;
        }
        final Map<String, Object> params = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
        final String token = accessToken;
        NETWORK.execute(() -> {
            try {
                final String body = request(item, params, token);
                mainThread.post(() -> callback.onSuccess(body));
            } catch (final Exception e) {
                mainThread.post(() -> callback.onError(e));
            }
        });
    }

    private String request(RestContractItem item, Map<String, Object> params, String token) throws IOException {
        String path = item.getPattern();
        for (String name : params.keySet().toArray(new String[0])) {
            if (path.contains(":" + name)) {
                path = path.replace(":" + name, URLEncoder.encode(String.valueOf(params.remove(name)), "UTF-8"));
            }
        }
        String verb = item.getVerb();
        boolean hasBody = "POST".equals(verb) || "PUT".equals(verb);
        StringBuilder query = new StringBuilder();
        if (!hasBody) {
            // Each value goes in as String.valueOf, so a nested map such as a filter ends up as
            // its toString text, whereas the library's REST adapter flattens nested parameters
            // into name[key]=value pairs.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                query.append(query.length() == 0 && !path.contains("?") ? '?' : '&')
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path + query).openConnection();
        connection.setRequestMethod(verb);
        connection.setRequestProperty("Accept", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", token);
        }
        if (hasBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = read(in);
        connection.disconnect();
        if (status >= 400) {
            String message = body;
            try {
                message = new JSONObject(body).getJSONObject("error").optString("message", body);
            } catch (Exception ignored) {
            }
            throw new IOException(status + " " + message);
        }
        return body;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
