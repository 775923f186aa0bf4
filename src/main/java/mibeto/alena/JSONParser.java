/*
 * Sends an HTTP request and returns the reply as a JSONObject. POST goes through the Apache
 * DefaultHttpClient with a UTF-8 form body. GET appends the parameters as a query string and opens
 * an HttpsURLConnection; on API level KitKat or lower it first builds a TLS context that trusts
 * the certificate bundled as the asset mycert.crt. Any caught failure, or the lack of a result, is
 * returned as a JSONObject holding ErrorCode and ResponseStatusAndroid.
 */
package mibeto.alena;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Callers get the parsed reply on success, or an error object whose ErrorCode names the
     * failure class, rather than an exception.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {

        // Stays null until a branch yields an object; the finally block uses null to detect that
        // no result was produced.
        JSONObject jObj = null;
        int SO = 0;
        HttpsURLConnection conn = null;
        InputStream is = null;

        try
        {
            if (method == "POST") {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                // Parameters form a UTF-8 URL-encoded body, and the whole response entity is
                // decoded as UTF-8 and parsed without a status check, so a non-JSON body raises
                // JSONException.
                httpPost.setEntity( new UrlEncodedFormEntity( params, "utf-8" ) );
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                jObj = new JSONObject(EntityUtils.toString(httpEntity, "utf-8"));

            } else if (method == "GET") {

                SSLContext sslContext = null;
                // Newer API levels skip this block and use the platform's default trust and socket
                // factory.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    CertificateFactory cf;
                    // Load CAs from an InputStream
                    cf = CertificateFactory.getInstance("X.509");
                    String[] apps = App.getContext().getAssets().list("");
                    Log.i("asseeeets", "makeHttpRequest: " + apps.toString());
                    // If the asset is absent, open throws IOException and the caller receives an
                    // SOK099 object.
                    InputStream caInput = new BufferedInputStream(App.getContext().getAssets().open("mycert.crt"));
                    Certificate ca;
                    ca = cf.generateCertificate(caInput);

                    Log.i("ca", "ca= " + ((X509Certificate) ca).getSubjectDN());

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    // Loading with null initialises an empty keystore; setCertificateEntry fails
                    // on an unloaded one.
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);

                    // Create a TrustManager that trusts the CAs in our KeyStore
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    // Create a TLS context that uses our TrustManager
                    sslContext = SSLContext.getInstance("TLS");
                    // Only this trust manager is installed, so on these devices the server chain
                    // must lead to the bundled certificate.
                    sslContext.init(null, tmf.getTrustManagers(), null);
                }

                String paramString = URLEncodedUtils.format(params, "utf-8");
                // For example, params a=1 and b="x y" give "?a=1&b=x+y"; an empty list leaves the
                // URL ending in "?".
                url += "?" + paramString;
                URL purl = new URL(url);
                // The cast needs an https URL; a plain http URL throws ClassCastException,
                // reported as EX099.
                conn = (HttpsURLConnection) purl.openConnection();

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    // The same KitKat test as above guarantees sslContext was initialised before
                    // use here.
                    conn.setSSLSocketFactory(new TLSSocketFactory(sslContext.getSocketFactory()));
                }

                // 20000 ms is a 20-second limit on connecting only; no read timeout is set.
                conn.setConnectTimeout(20000);
                if (SO == 0) {
                    // Reading the response code is what actually sends the request.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        is = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with "\n", so the body must parse as one JSON
                            // object.
                            sb.append(line + "\n");
                        }
                        is.close();
                        String HttpStringResponse = sb.toString();
                        jObj = new JSONObject(HttpStringResponse);
                    } else {
                        is.close();
                    }
                }
            }
        }
        catch (IOException ex) {
            // Network, timeout and missing-asset failures map to ErrorCode SOK099, with the
            // exception text as ResponseStatusAndroid.
            Log.i("In IO Exception", ex.toString());
            if (SO == 0) {
                jObj = new JSONObject();
                try {
                    jObj.put("ErrorCode", "SOK099");
                    jObj.put("ResponseStatusAndroid", ex.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException ex) {
            // A body that does not parse as a JSON object maps to JS099.
            Log.i("In Json Exception", ex.toString());
            if (SO == 0) {
                jObj = new JSONObject();
                try {
                    jObj.put("ErrorCode", "JS099");
                    jObj.put("ResponseStatusAndroid", ex.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception ex) {
            // Any remaining exception, such as a bad URL cast, maps to EX099.
            Log.i("In EX Exception", ex.toString());
            if (SO == 0) {
                jObj = new JSONObject();
                try {
                    jObj.put("ErrorCode", "EX099");
                    jObj.put("ResponseStatusAndroid", ex.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        finally {
            // Runs after success or any caught error; a method matching neither "POST" nor "GET"
            // reaches here with jObj still null.
            if (jObj == null) {
                try {
                    // The anonymous subclass calls put in its initializer; a JSONException there
                    // is swallowed, leaving jObj null.
                    jObj = new JSONObject() {
                        {
                            put("ErrorCode", "NR099");
                            put("ResponseStatusAndroid", "NR099");
                        }
                    };
                } catch (JSONException ex) {

                }
            }

            if (conn != null) {
                // conn is only assigned on the GET path, so POST requests skip the disconnect.
                conn.disconnect();
            }
        }

        return jObj;
    }
}
