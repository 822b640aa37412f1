package app.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * One shared Volley queue. Each request is tagged with its RequestTag code, so cancelAll drops a
 * whole group at once.
 */
public class VolleyClient {

    private static VolleyClient instance = null;
    private RequestQueue requestQueue;

    private VolleyClient(Context context) {

        requestQueue = Volley.newRequestQueue(context);
    }

    public static  VolleyClient getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyClient(context);
        }

        return instance;
    }

    public void addRequest(Request jsonRequest, RequestTag tag) {

        jsonRequest.setTag(tag.getCode());

        requestQueue.add(jsonRequest);
    }

    public void cancelAll(RequestTag requestTag) {
        requestQueue.cancelAll(requestTag.getCode());
    }

    /**
     * Removes the cached response stored under each URL.
     */
    public void removeFromCache(ArrayList<String > urls) {
        for (String url : urls) {
            requestQueue.getCache().remove(url);
        }
    }
}
