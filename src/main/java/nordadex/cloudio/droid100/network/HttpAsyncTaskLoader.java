package nordadex.cloudio.droid100.network;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Loads one JSON answer of the API with a GET request. The result is null on any failure, which
 * the callers treat as an error.
 */
public class HttpAsyncTaskLoader extends AsyncTaskLoader<JSONObject> {

    /**
     * When this system property is set (e.g. http://127.0.0.1:8089), it replaces the scheme, host
     * and port of every URL.
     */
    private static final String SERVER_URL_PROPERTY = "server.url";

    private final String mUrl;

    public HttpAsyncTaskLoader(Context context, String url, Bundle args) {
        super(context);
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        mUrl = (serverUrl == null) ? url : url.replaceFirst("^[A-Za-z]+://[^/]+", serverUrl);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public JSONObject loadInBackground() {
        try {
            HttpResponse response = NetworkUtils.createHttpClient(getContext()).execute(NetworkUtils.createHttpGet(mUrl));
            return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        } catch (Exception e) {
            Log.e("HttpAsyncTaskLoader", mUrl, e);
            return null;
        }
    }
}
