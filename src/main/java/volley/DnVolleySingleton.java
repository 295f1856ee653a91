/*
 * getInstance builds the queue on the first call and returns the same object afterwards. Being
 * synchronized keeps two threads from building two queues.
 */
package volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class DnVolleySingleton {
    private static DnVolleySingleton instance;
    private final RequestQueue requestQueue;

    private DnVolleySingleton(Context context) {
        // The application context keeps the queue from holding the calling activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized DnVolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new DnVolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
