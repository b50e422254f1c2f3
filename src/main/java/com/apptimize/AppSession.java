package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's client of its HTTP server for pairing: registers a pairing token with this install's id. */
public class AppSession {
    static final String REGISTER_PATH = "/register";

    private final String baseUrl;

    /** baseUrl: the server address from the SERVER_URL setting, or null when none was given. */
    public AppSession(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Posts {token, installId} to the server and tells the callback, on the calling thread, whether it was accepted. */
    public void register(String token, String installId, RegisterCallback callback) {
        if (baseUrl == null) {
            callback.onFailure(String.valueOf(baseUrl));
            return;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("installId", installId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(baseUrl + REGISTER_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", PropertiesUtils.userAgent);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                callback.onSuccess();
            } else {
                callback.onFailure(String.valueOf(code));
            }
        } catch (IOException | JSONException e) {
            callback.onFailure(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
