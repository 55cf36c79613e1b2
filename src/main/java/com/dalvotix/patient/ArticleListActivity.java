/*
 * Starts an asynchronous OkHttp GET for a JSON list of posts when the activity is created, and
 * parses the reply on OkHttp's background thread.
 */
package com.dalvotix.patient;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class ArticleListActivity extends AppCompatActivity {

    public ArticleListActivity() {
        new OkHttpClient();
    }

    public final void getPosts(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // enqueue returns at once and runs this callback off the main thread, so code added here
        // must not touch views directly.
        client.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status throws before the body is read, so the parse below only ever
                // sees successful replies.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

                // The two-character sequence backslash-slash is deleted outright rather than
                // turned into a slash, e.g. a\/b becomes ab.
                final String responseData = response.body().string().replace("\\/", "");
                JSONArray jsonPosts = new JSONArray();


                try {
                    jsonPosts = new JSONArray(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public final void getArticles() {
        try {
            getPosts("https://blog.booking-app.example/wp-json/posts");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arcticlelist);
        getSharedPreferences("DalvotixPreference", Context.MODE_PRIVATE);

        getArticles();
    }
}
