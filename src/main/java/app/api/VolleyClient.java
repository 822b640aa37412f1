/*
 * A lazily created singleton that owns one Volley request queue, shared by the API and radar
 * classes. Each request is tagged with a RequestTag code so a whole group can be cancelled
 * together. Every URL passes through a rewriter that can redirect it to another base address.
 */
package app.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class VolleyClient {

    /**
     * Setting: when this system property names a base address (e.g. http://127.0.0.1:8080), each
     * request goes to it in place of the URL's scheme and host. Unset, URLs are sent as written.
     */
    public static final String SERVICES_BASE = "services.base";

    private static VolleyClient instance = null;
    private RequestQueue requestQueue;

    private VolleyClient(Context context) {

        requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String base = System.getProperty(SERVICES_BASE);
                return base == null ? originalUrl : originalUrl.replaceFirst("^[a-z]+://[^/]+", base);
            }
        }));
    }

    /**
     * Only the context from the first call is used; contexts passed in later calls are ignored.
     */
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
     * Removes the cached response for each string, which must match the queue's cache keys.
     */
    public void removeFromCache(ArrayList<String > urls) {
        for (String url : urls) {
            requestQueue.getCache().remove(url);
        }
    }
}
