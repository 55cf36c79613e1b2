/*
 * Exchanges a Facebook access token for a server session in the background. doInBackground calls
 * the token callback endpoint without following redirects and adds every returned cookie to the
 * shared static CookieManager. It also pulls the access token and the user id out of the
 * access_token and userId cookies. onPostExecute then saves the id under currentUserId, as a
 * one-element JSON array, in the preferences named by CitizenRepository.RESTADAPTER_CLASS_NAME,
 * and reports "Success" to the callback.
 */
package app.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.callback.TextListener;
import app.repository.CitizenRepository;

import com.dalvotix.patient.LoginActivity;
import com.dalvotix.patient.DalvotixApplication;
import com.strongloop.android.loopback.RestAdapter;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;

public class FacebookLoginTask extends AsyncTask<String, String, String> {

	public static CookieManager cookieManager = new CookieManager();
	public TextListener callback;
	public LoginActivity loginActivity;
	public SharedPreferences preferences;
	public RestAdapter restAdapter;

	/**
	 * The activity must be a LoginActivity whose application class supplies the RestAdapter, or
	 * these casts fail.
	 */
	public FacebookLoginTask(TextListener callback, Activity loginActivity) {
		this.loginActivity = (LoginActivity) loginActivity;
		this.callback = callback;
		preferences = loginActivity.getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);
		restAdapter = ((DalvotixApplication)this.loginActivity.getApplication()).getRestAdapter();
	}

	@Override
    public String doInBackground(String... token) {
		String userId = "";
		try {
			// The facebook.url system property replaces the default base host; token[0] must be
			// present.
			String callbackUrl = System.getProperty("facebook.url", "https://api.patient-portal.example")
					+ "/auth/facebook-token/callback?access_token=" + token[0];
			URL url = new URL(callbackUrl);

			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			// Without following redirects, the Set-Cookie headers read below come from the
			// callback response itself.
			httpCon.setInstanceFollowRedirects(false);
			httpCon.connect();
			List<String> cookies = httpCon.getHeaderFields().get("set-cookie");
			if (cookies != null) {
				for (String cookie : cookies) {
					cookieManager.getCookieStore().add(null,	HttpCookie.parse(cookie).get(0));
					if ("access_token".equalsIgnoreCase(HttpCookie.parse(cookie).get(0).getName())) {
						String accessToken = URLDecoder.decode(HttpCookie.parse(cookie).get(0).getValue(), "UTF-8");
						// The decoded value is cut at the first dot and the part after the first
						// colon is kept, so "s:abc.xyz" yields "abc"; with no colon the index
						// throws.
						accessToken = accessToken.split("\\.")[0];
						accessToken = accessToken.split(":")[1];
						restAdapter.setAccessToken(accessToken);
						restAdapter.getApplicationContext();
					}
					if ("userId".equalsIgnoreCase(HttpCookie.parse(cookie).get(0).getName())) {
						String value = URLDecoder.decode(HttpCookie.parse(cookie).get(0).getValue(), "UTF-8");
						value = value.split("\\.")[0];
						userId = value.split(":")[1];
						SharedPreferences.Editor editor = preferences.edit();
						// Stores the raw cookie value under uid, not the extracted id.
						editor.putString("uid", HttpCookie.parse(cookie).get(0).getValue());
						editor.apply();
					}
				}
			}
			httpCon.disconnect();
		} catch (Exception e) {
			// Any failure only logs, so the task still finishes with whatever userId held,
			// possibly empty.
			Log.e("LoopBack", "Messup when calling home", e);

		}
		return userId;
	}

	@Override
    public void onPostExecute(String userId) {
		// Uses the SDK's application context and a different preferences file from the one read in
		// the constructor; commit writes synchronously before the callback runs.
		SharedPreferences preferences = com.facebook.FacebookSdk.getApplicationContext().getSharedPreferences(CitizenRepository.RESTADAPTER_CLASS_NAME, Context.MODE_PRIVATE);
		JSONArray arr = new JSONArray();
		arr.put(userId);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("currentUserId", arr.toString());
		editor.commit();
		callback.onText("Success");

	}
}
