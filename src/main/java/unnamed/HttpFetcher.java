package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Performs an HTTP fetch on the provided URL.
 */
public final class HttpFetcher {
    private boolean success = false;
    private String error = null;
    private long elapsedMillis = -1;
    private String url;
    private int responseCode = -1;
    private String apiVersion;

    /**
     * Constructs a new instance from the supplied URL and API Version.
     */
    public HttpFetcher(final String urlAddr, final String apiVersion) {
        this.url = urlAddr;
        this.apiVersion = apiVersion;
    }

    /**
     * Fetches the URL with a GET request. If the getDataBytes parameter is true, the response body is read and
     * returned as a String; otherwise null is returned.
     */
    public final String fetch(final boolean getDataBytes) {
        // responseCode and error are cleared at the start of each fetch.
        responseCode = -1;
        error = null;
        success = false;
        final long start = System.currentTimeMillis();
        HttpConnection conn = null;
        InputStream input = null;
        String result = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            // The API version is sent as the x-nnapi-version request header.
            conn.setRequestProperty("x-nnapi-version", apiVersion);
            conn.setRequestMethod(HttpConnection.GET);
            input = conn.openInputStream();
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                // Kept only for non-200 responses. It stays -1 on success or when the request
                // fails before a response.
                responseCode = conn.getResponseCode();
            } else {
                if (getDataBytes) {
                    final byte[] resultBytes = FileUtil.readAllBytes(input, -1);
                    // Decoded with the platform default charset.
                    result = new String(resultBytes);
                }
                success = true;
            }
        } catch (final IOException e) {
            // error gets text derived from the exception, and result stays null.
            error = TextUtils2.getHostname(e.toString());
        } catch (final Exception e) {
            error = TextUtils2.getHostname(e.toString());
        } finally {
            FileUtil.closeQuietly(conn);
            FileUtil.closeQuietly(input);
        }
        // Measured for failed fetches as well as successful ones.
        elapsedMillis = System.currentTimeMillis() - start;
        return result;
    }

    /**
     * Checks if a fetch was successful.
     */
    public synchronized final boolean isSuccess() {
        return success;
    }

    /**
     * Returns error.
     */
    public synchronized final String getError() {
        return error;
    }

    /**
     * Gets elapsed time.
     */
    public final long getElapsedMillis() {
        return elapsedMillis;
    }

    public final int getResponseCode() {
        return responseCode;
    }
}
