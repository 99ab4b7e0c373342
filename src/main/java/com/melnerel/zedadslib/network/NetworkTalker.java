/*
 * Performs plain HTTP GET requests with HttpURLConnection and returns either a parsed JSON object
 * or a decoded Bitmap, logging each step through an optional Logger. requestJson applies timeouts
 * and headers, reads the whole body into a string and parses it, and only then checks the status
 * code. Every failure is logged and turned into a null result. All logging goes through logLine
 * and logException, which do nothing when no logger was given.
 */
package com.melnerel.zedadslib.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.melnerel.zedadslib.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Low-level interface to the network
 */
public class NetworkTalker {

    /**
     * Timeouts in milliseconds, narrowed to int when applied to the connection.
     */
    private final long connectTimeout;
    private final long readTimeout;
    private final Logger logger;

    public NetworkTalker(long connectTimeout, long readTimeout, Logger logger) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.logger = logger;
    }

    /**
     * Executes HTTP GET request and returns downloaded JSON
     *
     * @param requestUrl request url
     * @return downloaded json
     */
    public JSONObject requestJson(String requestUrl) {
        return requestJson(requestUrl, null);
    }

    /**
     * Executes HTTP GET request and returns downloaded JSON
     *
     * @param requestUrl request url
     * @param headers    headers
     * @return downloaded json, or null if the request failed
     */
    public JSONObject requestJson(String requestUrl, Map<String, String> headers) {
        logRequest("Starting request", requestUrl, headers);
        // Stays null when the body is empty.
        JSONObject json = null;
        configureKeepAlive();

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout((int) connectTimeout);
            urlConnection.setReadTimeout((int) readTimeout);
            applyHeaders(urlConnection, headers);
            in = new BufferedInputStream(urlConnection.getInputStream());
            // The body is read before the status is checked. getInputStream throws for error
            // statuses such as 404, and those go to the IOException branch rather than to
            // logErrorResponse.
            final String content = readStream(in);
            if (content != null) {
                json = new JSONObject(content);
            }
            // Reached for any status whose body could be read. A status other than 200 is logged
            // as an error, but any JSON already parsed is still returned.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                logErrorResponse(urlConnection.getResponseMessage(), responseCode, requestUrl);
            } else {
                logResponse(json != null ? json.toString() : "", requestUrl);
            }

        } catch (MalformedURLException e) {
            logException(e);
            return null;
        } catch (SocketTimeoutException e) {
            logException(e);
            return null;
        } catch (IOException e) {
            logException(e);
            return null;
        } catch (JSONException e) {
            logException(e);
            return null;
        } finally {
            // Also runs after the returns in the catch blocks, so the stream is closed and the
            // connection released on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return json;
    }

    /**
     * A null map adds no headers. Each entry replaces any earlier value set for the same key.
     */
    private void applyHeaders(HttpURLConnection urlConnection, Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                urlConnection.setRequestProperty(key, value);
            }
        }
    }

    private void logResponse(String response, String requestUrl) {
        logMessage("Response received\n" + response, requestUrl);
    }

    private void logErrorResponse(String message, int responseCode, String requestUrl) {
        // Produces a line such as 202 - Accepted under the URL line.
        logMessage(new StringBuilder().append(responseCode).append(" - ").append(message).toString(), requestUrl);
    }

    private void logMessage(String message, String requestUrl) {
        logRequest(message, requestUrl, null);
    }

    /**
     * Puts the URL on the first line, then the message, then one key:value line per header.
     */
    private void logRequest(String message, String requestUrl, Map<String, String> headers) {
        StringBuilder builder = new StringBuilder(requestUrl).append("\n").append(message);
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                builder.append("\n").append(key).append(":").append(value);
            }
        }
        logLine(builder.toString());
    }

    private void logException(Throwable e) {
        if (logger == null) {
            return;
        }
        logger.logError(e);
    }

    private void logLine(String line) {
        if (logger == null) {
            return;
        }
        logger.info(line);
    }


    /**
     * Configure keep alive for older devices
     */
    private static void configureKeepAlive() {
        // Applies only on API levels below FROYO. The property is process-wide, so it also affects
        // every other HttpURLConnection in the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Reads input stream to a String
     *
     * @param is input stream
     * @return string data
     */
    private static String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream. An empty stream has no token and yields null.
        Scanner s = new Scanner(is);
        s.useDelimiter("\\A");
        return s.hasNext() ? s.next() : null;
    }

    /**
     * Downloads image from online and converts it to Bitmap
     *
     * @param url     url to image
     * @param headers HTTP headers that need to send
     * @return image
     */
    public Bitmap downloadBitmap(String url, Map<String, String> headers) {
        // Uses the connection's default timeouts. BitmapFactory returns null when the data cannot
        // be decoded, and any IOException is logged and also gives null.
        try {
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setDoInput(true);
            applyHeaders(connection, headers);
            connection.connect();
            InputStream is = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(is);
            is.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            logException(e);
        }
        return null;
    }
}
