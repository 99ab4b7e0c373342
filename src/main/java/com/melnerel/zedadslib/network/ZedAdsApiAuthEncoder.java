/*
 * Produces the request signature and the Authorization header value for the ad server API from a
 * client id, secret and base path. buildSignature derives a signing key for each timestamp with
 * HMAC-SHA256, hashes query and body with MD5, and signs the assembled base string with that key.
 * authorizationHeader then wraps the timestamp and signature. Callers pass the same timestamp to
 * both, so the header names the timestamp that was signed.
 */
package com.melnerel.zedadslib.network;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes authorization for server API calls
 */
public class ZedAdsApiAuthEncoder {

    /**
     * Mutable and shared; signRequest signs with whatever value it holds at call time.
     */
    public static String defaultMethod = "GET";
    private final String clientId;
    private final String clientSecret;
    private final String basePath;

    public ZedAdsApiAuthEncoder(String clientId, String clientSecret, String basePath) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.basePath = basePath;
    }

    /**
     * Returns the MAC as Base64 without line breaks. Any exception, including one from a null key,
     * yields null.
     */
    private String hmacSha256(String src, String key) {
        try {
            Mac sha256Hmac = Mac.getInstance("HmacSHA256");
            Key secretKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256Hmac.init(secretKey);
            return Base64.encodeToString(sha256Hmac.doFinal(src.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return null;
    }

    private String md5Hex(String src) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(src.getBytes());

            byte byteData[] = md.digest();

            //convert the bytes to hex format
            StringBuffer sb = new StringBuffer();
            // Each byte becomes exactly two lowercase hex digits, e.g. 10 gives 0a and -1 gives ff
            // after masking, so the result is 32 characters.
            for (int i = 0; i < byteData.length; i++) {
                String hex = Integer.toHexString(0xff & byteData[i]);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable.
        return "";
    }

    public String signRequest(String timestamp, String apiMethod, String query) {
        // Signs with defaultMethod and an empty body; the MD5 of the empty body is still part of
        // the base string.
        return buildSignature(timestamp, apiMethod, "", defaultMethod, query);
    }

    /**
     * Builds authorization signature for Server API call.
     * A signing key is made as Base64(HmacSHA256) of {HTTP method}{client secret} keyed with the timestamp;
     * with it the base string
     * CLIENT_ID={ID};HTTPVerb={HTTP method};PATH={base path}{API method};QUERY={MD5 of query};BODY={MD5 of body};TIMESTAMP={timestamp};
     * is signed, again as Base64(HmacSHA256).
     *
     * @param timestamp  request timestamp
     * @param apiMethod  API method appended to the base path
     * @param body       request body
     * @param httpMethod HTTP method
     * @param query      request query
     * @return string
     */
    public String buildSignature(String timestamp, String apiMethod, String body, String httpMethod, String query) {
        // For example, basePath /v1/ and apiMethod banners give PATH=/v1/banners.
        String path = basePath + apiMethod;
        String methodAndSecret = httpMethod + clientSecret;
        // The timestamp is the HMAC key here, so the signing key changes with every timestamp. If
        // this returns null, the final HMAC also fails and the method returns null.
        String signingKey = hmacSha256(methodAndSecret, timestamp);

        String queryHash = md5Hex(query);
        String bodyHash = md5Hex(body);
        String signatureBaseString = "CLIENT_ID=" + clientId +
                ";HTTPVerb=" + httpMethod +
                ";PATH=" + path +
                ";QUERY=" + queryHash +
                ";BODY=" + bodyHash +
                ";TIMESTAMP=" + timestamp + ";";
        return hmacSha256(signatureBaseString, signingKey);
    }

    /**
     * Quotes each value and joins them after the Signature scheme name to form the header value.
     */
    public String authorizationHeader(String timestamp, String signature) {
        return "Signature client_id=\"" + clientId + "\",algorithm=\"hmac-sha256\",timestamp=\"" + timestamp + "\",signature=\"" + signature + "\"";
    }
}
