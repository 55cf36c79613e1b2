package com.dalvotix.patient;

import android.os.Bundle;

import e.b.k.c;

import java.io.IOException;

import l.b0;
import l.e_2;
import l.f_2;
import l.w;
import l.z;

import org.json.JSONArray;
import org.json.JSONException;

public class ArticleListActivity extends c {

    public ArticleListActivity() {
        new w();
    }

    public final void getPosts(String url) throws IOException {
        w client = new w();

        z.a requestBuilder = new z.a();
        requestBuilder.b(url);
        client.a(requestBuilder.a()).a(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void a(e_2 call, b0 response) throws IOException {
                if (!response.n()) throw new IOException("Unexpected code " + response);

                final String responseData = response.c().m().replace("\\/", "");
                JSONArray jsonPosts = new JSONArray();


                // If the body is not a JSON array, the error is printed and jsonPosts stays empty.
                try {
                    jsonPosts = new JSONArray(responseData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Failures from getPosts are printed, not rethrown, so onCreate carries on when the request
     * cannot be made.
     */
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
        getSharedPreferences("DalvotixPreference", 0);

        // Runs on every creation, including recreation after rotation, so the posts are requested
        // again each time.
        getArticles();
    }
}
