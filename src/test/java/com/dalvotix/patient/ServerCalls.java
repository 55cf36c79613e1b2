package com.dalvotix.patient;

import backend.BackendServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/** Reads the server's side of a job: an account as its owner sees it after logging in. */
final class ServerCalls {
    private ServerCalls() { }

    static JSONObject account(BackendServer server, String email, String password) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/Masyarakats/login?include=user").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = login.getOutputStream()) {
            out.write(new JSONObject().put("email", email).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(login.getInputStream())).getJSONObject("user");
    }

    private static String read(InputStream in) {
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
