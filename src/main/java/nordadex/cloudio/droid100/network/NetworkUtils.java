/*
 * Static helpers for HTTP access through the Apache client: one returns a default client, and the
 * other returns a GET request that carries a JSON content type header.
 */
package nordadex.cloudio.droid100.network;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkUtils {

    public static HttpClient createHttpClient(Context context) {
        return new DefaultHttpClient();
    }

    public static HttpGet createHttpGet(final String url) throws URISyntaxException {
        final HttpGet httpGet = new HttpGet();
        httpGet.setHeader("Content-Type", "application/json;charset=UTF-8");
        // The URI constructor throws URISyntaxException for a malformed url, and the caller must
        // handle it.
        httpGet.setURI(new URI(url));
        return httpGet;
    }

}
