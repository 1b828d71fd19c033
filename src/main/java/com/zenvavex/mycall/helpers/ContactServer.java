package com.zenvavex.mycall.helpers;

import android.content.Context;
import android.util.Log;

import com.zenvavex.mycall.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the feedback server at the base URL of the server_url setting. Runs on the calling
 * thread: the sync adapter calls it from its background thread.
 */
public class ContactServer {

    private static final String TAG = ContactServer.class.getSimpleName();

    private final String endpoint;
    private final boolean get;
    private final Context context;
    private JSONArray feedbackPayload;

    /**
     * @param get GET the endpoint instead of posting the payload to it
     */
    public ContactServer(String endpoint, boolean get, Context context) {
        this.endpoint = endpoint;
        this.get = get;
        this.context = context;
    }

    public void setFeedbackPayload(JSONArray feedbackPayload) {
        this.feedbackPayload = feedbackPayload;
    }

    /**
     * Sends the request. Once the server accepts the payload, its newest rating_time is remembered
     * so that those ratings are not sent again.
     */
    public void execute() {
        String baseUrl = MyCallHelper.getSharedPrefs(context, "server_url", context.getString(R.string.server_url));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + endpoint).openConnection();
            if (!get) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(feedbackPayload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            Log.i(TAG, endpoint + " answered " + code);
            if (!get && code >= 200 && code < 300) {
                String newest = MyCallHelper.getSharedPrefs(context, MyCallHelper.LAST_UPLOADED_RATING_TIME, "");
                for (int i = 0; i < feedbackPayload.length(); i++) {
                    String ratingTime = feedbackPayload.getJSONObject(i).optString("rating_time");
                    if (ratingTime.compareTo(newest) > 0) {
                        newest = ratingTime;
                    }
                }
                MyCallHelper.updateSharedPrefs(context, MyCallHelper.LAST_UPLOADED_RATING_TIME, newest);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not reach " + baseUrl + endpoint, e);
        }
    }
}
