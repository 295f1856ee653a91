package volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galritro.doznut.ClsDnApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The error handler the API calls share: it reports a failed request, with the URLs the caller
 * attached as suppressed throwables, to the server's error log.
 */
public class DoVolleyErrorListener implements Response.ErrorListener {
    private final ClsDnApi dnApi;

    public DoVolleyErrorListener(ClsDnApi dnApi) {
        this.dnApi = dnApi;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        StringBuilder log = new StringBuilder(String.valueOf(error));
        for (Throwable url : error.getSuppressed()) {
            log.append("\nurl : ").append(url.getMessage());
        }
        if (error.networkResponse != null) {
            log.append("\nstatus : ").append(error.networkResponse.statusCode);
        }
        try {
            JSONObject jsonError = new JSONObject();
            jsonError.put("type", "app_volleyError");
            jsonError.put("error_log", log.toString());
            dnApi.setError(jsonError);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
