/*
 * Stand-in for the Facebook Android SDK's GraphRequest: a request to the Graph API, answered by
 * the stand-in sign-in service. It knows one path, GET /me, which answers the "email" field of
 * the token's account when the token was granted the "email" permission. Without an access token
 * it answers an error, as the Graph API does. The callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * Builds the answer at once on the calling thread and returns nothing, while the SDK's
     * executeAsync sends the request over the network and returns a GraphRequestAsyncTask; only
     * the callback is deferred to the main looper.
     */
    public void executeAsync() {
        final GraphResponse response = answer();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+|/+$", "");
        if (httpMethod != HttpMethod.GET || !path.equals("me")) {
            return new GraphResponse(null, new FacebookRequestError("Unsupported request: " + httpMethod + " /" + path));
        }
        String fields = parameters.getString("fields", "");
        List<String> fieldList = Arrays.asList(fields.split("\\s*,\\s*"));
        JSONObject object = new JSONObject();
        try {
            if (fieldList.contains("email") && accessToken.getPermissions().contains("email")) {
                object.put("email", accessToken.getUserId());
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(object, null);
    }
}
