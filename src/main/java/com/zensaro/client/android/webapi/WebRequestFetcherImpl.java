/*
 * Sends GET and POST requests with Apache HttpClient and reports each reply to a
 * WebResponseCallback after checking its HMAC. Both methods create a client per call, ask for gzip
 * replies, decode a gzip body and read the whole body into a string. They compare
 * HmacUtil.computeHmacSha256 of that text under hmacKey with the payloadHash reply header. A match
 * goes to valid, and a mismatch or missing header goes to invalidHmac. Caught errors go to
 * invalidUrl, httperror or shaError.
 */
package com.zensaro.client.android.webapi;

import android.util.Log;

import com.zensaro.util.HmacUtil;
import com.zensaro.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebRequestFetcherImpl implements WebRequestFetcher {

    private static final String TAG = WebRequestFetcherImpl.class.getName();

    /**
     * Key used both to hash outgoing POST bodies and to check every reply.
     */
    String hmacKey;
    String userAgent;

    public WebRequestFetcherImpl(String secret, String clientVersion) {
        this.hmacKey = secret;
        // Sent as User-Agent on every request; a clientVersion of 1.2 gives a value ending in "1.2
        // (with gzip)".
        this.userAgent = "Zensaro " + clientVersion + " (with gzip)";
    }

    @Override
    public void doWebRequest(String url, WebResponseCallback callback) {

        // A new client per call, shut down in the finally block, so no connection outlives the
        // request.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        URI uri;
        try {
            uri = new URI(url);
            Log.d("URI", uri.toString());
            HttpGet method = new HttpGet(uri);
            method.setHeader("Accept-Encoding", "gzip");
            method.setHeader("User-Agent", userAgent);
            HttpResponse response = httpClient.execute(method);

            InputStream inputStream = response.getEntity().getContent();
            Header hmacheader = response.getFirstHeader("payloadHash");
            Header contentEncoding = response.getFirstHeader("Content-Encoding");

            // Only a Content-Encoding of gzip, in any letter case, is decompressed; any other body
            // is read as it arrives.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                Log.d(TAG, "Result was GZIP'd!");
                inputStream = new GZIPInputStream(inputStream);
            }

            // The hash below is computed over this decoded text, not over the bytes on the wire.
            String data = StringUtil.inputStreamToString(inputStream).toString();
            inputStream.close();

            Log.d(TAG, data);
            String hmac;
            if (hmacheader != null) {
                hmac = HmacUtil.computeHmacSha256(hmacKey, data);

                Log.d(TAG, "HMAC from web : " + hmacheader.getValue());
                Log.d(TAG, "HMAC calculate: " + hmac);

                // Compares the strings exactly, so the header must match the computed hash
                // character for character.
                if (hmac.equals(hmacheader.getValue())) {
                    callback.valid(data, hmacheader.getValue());
                } else {
                    callback.invalidHmac(data, hmacheader.getValue());
                }
            } else {
                // A reply without payloadHash is treated like a bad hash, with an empty string as
                // the hash.
                callback.invalidHmac(data, "");
            }

        } catch (URISyntaxException e) {
            // A malformed url is reported before any request is sent.
            callback.invalidUrl(url);
        } catch (ClientProtocolException e) {
            callback.httperror();
        } catch (IOException e) {
            // Read and connection failures, including a corrupt gzip body, end up here.
            callback.httperror();
        } catch (InvalidKeyException e) {
            // Failures inside the HMAC computation are passed on as text.
            callback.shaError(e.toString());
        } catch (NoSuchAlgorithmException e) {
            callback.shaError(e.toString());
        } finally {
            // Closes the connection, also when reading the reply failed.
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    public void doWebPost(String url, String data, WebResponseCallback callback) {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {

            HttpPost httpPostRequest = new HttpPost(url);

            Log.d(TAG, data.toString());

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compresses the UTF-8 bytes of data through a 60-byte buffer into an in-memory array.
            OutputStream out = new GZIPOutputStream(bytes);
            ByteArrayInputStream uncompressed = new ByteArrayInputStream(data.getBytes("utf-8"));
            int n = 0;
            byte[] buf = new byte[60];
            // gzip the request body
            while ((n = uncompressed.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Closing writes the gzip trailer, so the array must be taken only after this.
            out.close();
            byte[] arr = bytes.toByteArray();

            // Entity
            InputStreamEntity reqEntity = new InputStreamEntity(new ByteArrayInputStream(arr), arr.length);
            reqEntity.setContentType("binary/octet-stream");
            // The body length is known, yet the entity is still sent chunked.
            reqEntity.setChunked(true); // Send in multiple parts if needed
            httpPostRequest.setEntity(reqEntity);

            httpPostRequest.setHeader("Content-Encoding", "gzip");
            httpPostRequest.setHeader("Accept", "application/json");
            httpPostRequest.setHeader("User-Agent", userAgent);
            // The hash covers the uncompressed data, not the gzipped body that is sent.
            httpPostRequest.setHeader("payloadHash", HmacUtil.computeHmacSha256(hmacKey, data));
            httpPostRequest.setHeader("Accept-Encoding", "gzip");

            // Send the post
            long t = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(httpPostRequest);
            // Measures only the time spent in execute.
            Log.i(TAG, "HTTPResponse received in [" + (System.currentTimeMillis() - t) + "ms]");

            // Read response
            HttpEntity entity = response.getEntity();
            // A reply with no body counts as an HTTP error rather than an HMAC failure.
            if (entity != null) {
                InputStream instream = entity.getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");

                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }

                String responseData = StringUtil.inputStreamToString(instream).toString();
                instream.close();

                Header hmacheader = response.getFirstHeader("payloadHash");
                Log.d(TAG, responseData);

                String hmac;
                if (hmacheader != null) {
                    hmac = HmacUtil.computeHmacSha256(hmacKey, responseData);
                    if (hmac.equals(hmacheader.getValue())) {
                        callback.valid(responseData, hmacheader.getValue());
                    } else {
                        callback.invalidHmac(responseData, hmacheader.getValue());
                    }
                } else {
                    callback.invalidHmac(responseData, "");
                }
            } else {
                callback.httperror();
            }

        } catch (ClientProtocolException e) {
            callback.httperror();
        } catch (IOException e) {
            callback.httperror();
        } catch (InvalidKeyException e) {
            callback.shaError(e.toString());
        } catch (NoSuchAlgorithmException e) {
            callback.shaError(e.toString());
        } finally {
            // As in doWebRequest, runs on every path, including after a failed read.
            httpclient.getConnectionManager().shutdown();
        }
    }

}
