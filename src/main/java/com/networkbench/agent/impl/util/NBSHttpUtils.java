/*
 * Sends the agent's HTTP traffic through one shared Apache DefaultHttpClient, which getInstance
 * builds on its first call with fixed timeouts, an optional carrier proxy and an https socket
 * factory chosen by collectorSocketFactory. The collector path, getString with a
 * NetworkMessageType, posts a JSON message and deflates it when it is long. It records the
 * round-trip time per status code in NBSStatsEngine and returns the raw response body. The generic
 * getString, getBytes, getInputStream and getBitmapFromUrl methods all go through one of the two
 * getRequest overloads, which return an entity only for status 200 and turn other statuses and
 * most failures into an ErrorMsg key. uploadFile stands apart and sends a file with
 * HttpURLConnection instead of the shared client. getInstance has to run before any method that
 * uses the shared client.
 */
package com.networkbench.agent.impl.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.networkbench.agent.impl.NBSGlobalSettings;
import com.networkbench.agent.impl.data.NBSTransportException;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.stats.NBSStatsEngine;
import com.networkbench.agent.impl.stats.NBSTicToc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NBSHttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Used by every request except uploadFile. It is assigned only in getInstance and only while
     * it is null, so the proxy and socket-factory choices made on that first call hold for the
     * life of the process.
     */
    private static DefaultHttpClient httpClient;
    /**
     * Created when the class loads, and the constructor is private, so getInstance always returns
     * this one object and every caller shares the static client.
     */
    private static NBSHttpUtils _inst = new NBSHttpUtils();
    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    /**
     * Base of every collector URL built in the NetworkMessageType overload of getString. It is
     * read at call time, so it has to be set before the first message is sent.
     */
    public static String UPLOAD_ADDRESS = null;
    public static String DATA_TOKEN = null;

    public static final String CMPROXY = "10.0.0.172";
    public static final String CTPROXY = "10.0.0.200";
    /**
     * Kept as a string and parsed with Integer.parseInt whenever a proxy host is built, which
     * gives port 80.
     */
    public static final String PROT = "80";

    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    public static final String DEFAULT_REDIRECT_ADDR = "https://redirect.example/getMobileRedirectHost";

    public static final String tag = NBSHttpUtils.class.getSimpleName();

    /**
     * Returns a constant true regardless of any setting.
     */
    public static boolean isSslEnabled() {
        return true;
    }

    /**
     * Synchronized on the class so that two threads calling it first cannot both build a client.
     * Only a call that finds the client null does the setup, and later calls ignore their Context
     * entirely.
     */
    public static synchronized NBSHttpUtils getInstance(Context context) {
        if (httpClient == null) {
            BasicHttpParams params = new BasicHttpParams();

            // The connect timeout of 40 s becomes 40000 ms and the read timeout of 20 s becomes
            // 20000 ms, both well within int range for the cast.
            HttpConnectionParams.setConnectionTimeout(params, (int) TimeUnit.MILLISECONDS.convert(40, TimeUnit.SECONDS));
            HttpConnectionParams.setSoTimeout(params, (int) TimeUnit.MILLISECONDS.convert(20, TimeUnit.SECONDS));
            HttpConnectionParams.setTcpNoDelay(params, true);
            HttpConnectionParams.setSocketBufferSize(params, 8192);
            HttpHost proxy = null;

            // getCurrentAPNType returns null unless the active mobile network's extra info names
            // one of the two wap APNs, so for any other network proxy stays null.
            APNType apnType = getCurrentAPNType(context);
            if (APNType.CTWAP.equals(apnType)) {
                proxy = new HttpHost(CTPROXY, Integer.parseInt(PROT));
            } else if (APNType.CMWAP.equals(apnType)) {
                proxy = new HttpHost(CMPROXY, Integer.parseInt(PROT));
            }

            // testWifi is true whenever the active network is connected or connecting, so the
            // proxy is applied only when a wap APN was detected and testWifi reports false.
            // Whenever the active network is live, no proxy is set.
            if (!testWifi(context) && proxy != null) {
                params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // The nbs.collector.cert system property is read at this moment, so setting it after
            // the first getInstance call has no effect on the shared client.
            SSLSocketFactory sslSocketFactory = collectorSocketFactory();
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            // A thread-safe connection manager lets concurrent callers share the one client. Each
            // response body has to be consumed to release its pooled connection, which is why the
            // error branches below consume or read the content.
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

            httpClient = new DefaultHttpClient(cm, params);
        }

        return _inst;
    }

    /**
     * The setting nbs.collector.cert names a certificate file: https then trusts that certificate
     * alone (the collector stub's, read again at each handshake so that a restarted stub's new one
     * counts). Without the setting the system's trust applies.
     */
    private static SSLSocketFactory collectorSocketFactory() {
        final String certFile = System.getProperty("nbs.collector.cert");
        if (certFile == null) {
            return SSLSocketFactory.getSocketFactory();
        }
        X509TrustManager onlyTheCollector = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Any client chain is rejected outright.
                throw new CertificateException("No client certificates here");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    // Loading with a null stream creates an empty key store, so after the next
                    // step it holds exactly one entry, the certificate read from certFile.
                    trustStore.load(null, null);
                    InputStream in = new FileInputStream(certFile);
                    try {
                        // generateCertificate reads a single certificate from the stream, so only
                        // the first certificate in the file is placed in the store.
                        trustStore.setCertificateEntry("collector", CertificateFactory.getInstance("X.509").generateCertificate(in));
                    } finally {
                        in.close();
                    }
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trustStore);
                    ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                } catch (IOException e) {
                    // A missing or unreadable file fails the handshake instead of falling back to
                    // the system's default checks.
                    throw new CertificateException("Can't read " + certFile, e);
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The empty issuer list does not change the server check above.
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{onlyTheCollector}, null);
            return new SSLSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // A failure to create or initialise the TLS context becomes an unchecked exception,
            // which propagates out of getInstance.
            throw new IllegalStateException(e);
        }
    }

    private NBSHttpUtils() {
        System.out.println("NBSAppAgent httputils constructor");
    }

    /**
     * Fetches with GET through getBytes and decodes the bytes with charset. A null or blank
     * charset falls back to UTF-8, and an unknown charset name becomes ErrorMsg network.encoding.
     */
    public String getString(Context c, String url, String charset) throws ErrorMsg {
        if (charset == null || charset.trim().length() == 0) {
            charset = "utf-8";
        }
        try {
            return new String(getBytes(c, url), charset);
        } catch (UnsupportedEncodingException e) {
            throw new ErrorMsg("network.encoding");
        }
    }

    /**
     * Same charset rule as the other getString. requestType REQ_GET sends a GET, and other non-PUT
     * types send a form POST built by parsePostParams.
     */
    public String getString(Context c, int requestType, String url, String charset) throws ErrorMsg {
        if (charset == null || charset.trim().length() == 0) {
            charset = "utf-8";
        }
        try {
            log.info("getString:" + url);
            return new String(getBytes(c, url, requestType), charset);
        } catch (UnsupportedEncodingException e) {
            throw new ErrorMsg("network.encoding");
        }
    }

    /**
     * Compresses message.getBytes(), which uses the platform default charset, into the zlib format
     * that Deflater produces by default. The identity path below encodes the message as UTF-8
     * instead.
     */
    private byte[] deflate(String message) {
        Deflater deflater = new Deflater();
        deflater.setInput(message.getBytes());
        deflater.finish();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int byteCount;
        // One deflate call can fill buf before all output is produced, so the loop repeats until
        // finished reports the whole stream written. end then frees the native compressor state.
        while (!deflater.finished()) {
            byteCount = deflater.deflate(buf);
            baos.write(buf, 0, byteCount);
        }
        deflater.end();

        return baos.toByteArray();
    }

    /**
     * Posts one agent message to the collector and returns the raw response body. It returns null
     * when the message is skipped, when the status is 400 or more, or when reading the body fails
     * before it is stored. The message goes out for initMobileApp and mobileDiagnosticsData, and
     * for uploadMobileData only when the app status from NBSGlobalSettings is not 0. A plain
     * InterruptedIOException is rethrown as is, and other I/O and protocol failures become
     * NBSTransportException.
     */
    public String getString(Context context, NetworkMessageType netType, String token, String message) throws InterruptedIOException, NBSTransportException {
        String result = null;
        int appStatus = NBSGlobalSettings.getInstance().getAppStatus();
        if (netType == NetworkMessageType.initMobileApp
                    || appStatus != 0
                    || netType == NetworkMessageType.mobileDiagnosticsData) {
            log.info("send content:" + message);
            String contentEncoding;
            // Bodies longer than 512 characters are deflated. A 600-character message goes out as
            // deflate, and one of exactly 512 characters goes out as identity.
            if (message.length() > 512) {
                contentEncoding = "deflate";
            } else {
                contentEncoding = "identity";
            }

            // The timer starts before the URL is built and stops inside the recordTimeMs call, so
            // the recorded time covers building, sending and waiting for the status line, but not
            // reading the body.
            NBSTicToc timer = new NBSTicToc();
            timer.tic();

            String url = null;
            // Example with base B and token T: uploadMobileData gives
            // B/uploadMobileData?version=1.0&token=T, initMobileApp gives
            // B/initMobileApp?version=1.0 with no token, and mobileDiagnosticsData gives
            // B/mobileDiagnosticsData?token=T with no version. The token is inserted as given,
            // without URL encoding.
            if (netType.equals(NetworkMessageType.uploadMobileData)) {
                url = MessageFormat.format("{0}/{1}?version={2}&token={3}", UPLOAD_ADDRESS, netType.name(), "1.0", token);

            } else if (netType.equals(NetworkMessageType.initMobileApp)) {
                url = MessageFormat.format("{0}/{1}?version={2}", UPLOAD_ADDRESS, netType.name(), "1.0");

            } else if (netType.equals(NetworkMessageType.mobileDiagnosticsData)) {
                url = MessageFormat.format("{0}/{1}?token={2}", UPLOAD_ADDRESS, netType.name(), token);
            }
            log.info("send to: " + url);
            HttpPost post = new HttpPost(url);
            post.addHeader("Content-Type", "application/json");
            post.addHeader("Content-Encoding", contentEncoding);

            // Every collector request carries the license key as X-License-Key. parsePostParams
            // adds the same header, but only for URLs without a query.
            String licenseKey = NBSGlobalSettings.getInstance().getLicenseKey();
            post.addHeader("X-License-Key", licenseKey);

            if ("deflate".equals(contentEncoding)) {
                log.info("is deflate");
                byte[] deflated = deflate(message);
                post.setEntity(new ByteArrayEntity(deflated));
            } else {
                log.info("is identity");

                try {
                    // UTF-8 is a charset every Java platform must support, so this catch only
                    // logs.
                    post.setEntity(new StringEntity(message, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    log.error("UTF-8 is unsupported");
                }
            }

            HttpResponse response = null;
            try {
                response = httpClient.execute(post);
            } catch (ClientProtocolException e) {
                log.error("HTTP protocol error during " + netType.name());
                NBSStatsEngine.get().inc("Supportability/MobileAgent/Collector/ResponseErrorCodes/-1011");

                throw new NBSTransportException(e);

            } catch (IOException e) {
                log.info(e.toString());

                // The exact class is compared instead of using instanceof, so only a plain
                // InterruptedIOException is rethrown. Subclasses such as SocketTimeoutException
                // are wrapped in NBSTransportException.
                if (e.getClass() == InterruptedIOException.class) {
                    log.warning("Interrupted during an I/O operation");

                    throw (InterruptedIOException) e;
                } else {
                    log.warning("I/O error during " + netType.name());

                    throw new NBSTransportException(e);
                }
            }

            log.info("status code:" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                NBSStatsEngine.reset();
            }

            // The metric name ends with the status code, for example .../ResponseStatusCodes/200,
            // so each status gets its own timing series. The timing is recorded after any reset
            // above.
            NBSStatsEngine.get().recordTimeMs("Supportability/MobileAgent/Collector/ResponseStatusCodes/" + response.getStatusLine().getStatusCode(), timer.toc());
            if (response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST) {
                try {
                    InputStream in = response.getEntity().getContent();
                    try {
                        // result is assigned before any parsing, so the raw body is returned even
                        // when the JSON is malformed or lacks status or result. The parsed values
                        // are only logged.
                        result = NBSCommonUtil.slurp(in);
                        log.info(result);

                        JSONObject jsonObj = new JSONObject(result);

                        String status = jsonObj.getString("status");
                        log.info("status:" + status);

                        String resultText = jsonObj.getString("result");

                        // The result field is itself a JSON string and is parsed a second time. A
                        // failure here is caught like any other JSONException.
                        JSONObject resultJson = new JSONObject(resultText);
                        log.info("result" + resultJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed whether or not parsing succeeded. A failure in
                        // close reaches the outer catch, but result still holds the body already
                        // read.
                        in.close();
                    }
                } catch (IOException e) {
                    log.warning("Failed to read JSON response during " + netType.name());
                }
            } else {
                // For 401, 403 and 450 the body is read and discarded, for any other status it is
                // dropped, ignoring any failure. Every status of 400 or more returns null.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_FORBIDDEN:
                    case HttpStatus.SC_UNAUTHORIZED:
                    case 450:
                        try {
                            NBSCommonUtil.slurp(response.getEntity().getContent()).trim();

                        } catch (Throwable e) {

                        }

                        break;
                    default:
                        try {
                            response.getEntity().consumeContent();
                        } catch (Throwable e) {

                        }
                        break;
                }
            }
        }

        return result;
    }


    /**
     * Sends a GET through getRequest, and EntityUtils copies the whole entity into memory. Read
     * failures become ErrorMsg network.entity.to.bytearray.
     */
    public byte[] getBytes(Context c, String url) throws ErrorMsg {
        DefaultHttpClient httpClient = null;
        try {
            return EntityUtils.toByteArray(getRequest(url, c, NBSBaseRequest.REQ_GET));
        } catch (IOException e) {
            throw new ErrorMsg("network.entity.to.bytearray");
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * get http resource
     *
     * @param url          url地址
     * @param requestType  请求类型 0为Get,其他为Post
     * @return byte[], 读取数据异常时抛出ErrorMsg
     *
     */
    public byte[] getBytes(Context c, String url, int requestType) throws ErrorMsg {
        DefaultHttpClient httpClient = null;
        try {
            log.info("getBytes" + url);
            // getRequest throws ErrorMsg for any status other than 200 before a byte is read, so
            // only a 200 body reaches toByteArray.
            return EntityUtils.toByteArray(getRequest(url, c, requestType));
        } catch (IOException e) {
            throw new ErrorMsg("network.entity.to.bytearray");
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 获取Inputstream
     *
     * @return Inputstream
     */
    public InputStream getInputStream(Context c, String url) throws ErrorMsg {
        DefaultHttpClient httpClient = null;
        try {

            // The stream is returned open and keeps its pooled connection busy until the caller
            // reads it to the end or closes it.
            return getRequest(url, c, NBSBaseRequest.REQ_GET).getContent();
        } catch (IllegalStateException e) {

            // getContent throws IllegalStateException when the content stream cannot be created,
            // for example from a one-shot entity that was already consumed.
            throw new ErrorMsg("network.entity.obtained");
        } catch (IOException e) {

            throw new ErrorMsg("network.entity.create.stream");
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 模拟表单，PUT方式访问URL
     *
     * @param c       Context
     * @param url     String
     * @param post    键值对
     * @param charset 字符集
     * @return String
     * @throws ErrorMsg
     */
    public String getString(Context c, String url, Map<String, String> post, String charset) throws ErrorMsg {
        if (charset == null || charset.trim().length() == 0) {
            charset = "utf-8";
        }
        try {
            // Sends the map as a form PUT through getBytes, with the same charset fallback to
            // UTF-8.
            return new String(getBytes(c, url, post), charset);
        } catch (UnsupportedEncodingException e) {
            throw new ErrorMsg("network.encoding");
        }
    }

    /**
     * 模拟表单，PUT方式访问URL
     *
     * @param c    Context
     * @param url  String
     * @param post 键值对
     * @return byte[]
     * @throws ErrorMsg
     */
    public byte[] getBytes(Context c, String url, Map<String, String> post) throws ErrorMsg {
        DefaultHttpClient httpclient = null;
        try {
            // The shared static client carries the PUT request.
            return EntityUtils.toByteArray(getRequest(url, post, c, httpClient));
        } catch (IOException e) {
            throw new ErrorMsg("network.entity.to.bytearray");
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 模拟表单，PUT方式访问URL
     *
     * @param c    Context
     * @param url  String
     * @param post 键值对
     * @return InputStream
     * @throws ErrorMsg
     */
    public InputStream getInputStream(Context c, String url, Map<String, String> post) throws ErrorMsg {
        DefaultHttpClient httpclient = null;
        try {
            // As with the GET variant, the open stream holds a pooled connection until the caller
            // reads it to the end or closes it.
            return getRequest(url, post, c, httpClient).getContent();
        } catch (IllegalStateException e) {
            throw new ErrorMsg("network.entity.obtained");
        } catch (IOException e) {
            throw new ErrorMsg("network.entity.create.stream");
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Runs one request and returns its entity for status 200. A null or empty uriAPI returns null
     * without sending anything. REQ_GET sends a GET to the rebuilt URI, and types other than
     * REQ_GET and REQ_PUT send a form POST.
     */
    private HttpEntity getRequest(String uriAPI, Context ctx, int requestType) throws ErrorMsg {
        HttpEntity entity = null;
        if (uriAPI != null && !"".equals(uriAPI)) {

            try {
                URL url = new URL(uriAPI);
                int port = url.getPort();
                if (port == -1) {
                    port = url.getDefaultPort();
                }
                URI uri = new URI(url.getProtocol(), url.getHost() + ":" + port, url.getPath(), url.getQuery(), null);
                HttpResponse rsp = null;
                if (requestType != NBSBaseRequest.REQ_PUT) {
                    if (requestType == NBSBaseRequest.REQ_GET) {
                        HttpGet req = new HttpGet(uri);
                        rsp = httpClient.execute(req);
                    } else {
                        // The POST is built from the original uriAPI string, so the rebuilt URI
                        // with its explicit port is used only for GET.
                        HttpPost req = parsePostParams(uriAPI);
                        rsp = httpClient.execute(req);

                    }
                }
                // Only 200 yields an entity. 500 maps to network.serverError, and every other
                // status maps to "network"; their body is read and dropped so that the connection
                // goes back to the shared client.
                if (rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK && rsp.getEntity() != null) {
                    rsp.getEntity().consumeContent();
                }
                if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    entity = rsp.getEntity();
                } else if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    throw new ErrorMsg("network.serverError");
                } else {
                    throw new ErrorMsg("network");
                }
            } catch (MalformedURLException e) {
                throw new ErrorMsg("network.url.format");
            } catch (URISyntaxException e) {
                throw new ErrorMsg("network.uri.syntax");
            } catch (UnsupportedEncodingException e) {
                throw new ErrorMsg("network.encoding");
            } catch (ClientProtocolException e) {
                throw new ErrorMsg("network.http.protocol");
            } catch (IOException e) {
                // The exception text is appended to the key here, unlike the other keys in this
                // method, so callers matching exact keys will not see a plain
                // network.io.exception.
                throw new ErrorMsg("network.io.exception:" + e.toString());
            }

        }
        return entity;
    }

    /**
     * PUTs the raw file bytes to actionUrl with HttpURLConnection, bypassing the shared client and
     * its proxy, and returns the response body. An empty path or a missing file returns an empty
     * string without connecting. The connect and read timeouts are 30 s each.
     */
    public String uploadFile(String actionUrl, String uploadFile) throws ErrorMsg {
        if(TextUtils.isEmpty(uploadFile)){
            return "";
        }
        File file = new File(uploadFile);
        if (file==null || !file.exists()) {
            return "";
        }

        DataOutputStream ds = null;
        FileInputStream fStream = null;
        try {
            URL url = new URL(actionUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("PUT");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Charset", "UTF-8");
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // getOutputStream opens the connection, so every request property and timeout has to
            // be set before this line.
            ds = new DataOutputStream(con.getOutputStream());

            byte[] buffer;
            int length;
            // 开始填入数据
            fStream = new FileInputStream(uploadFile);
            buffer = new byte[1024];
            // The file is copied in 1024-byte chunks straight into the request body, with no
            // multipart framing.
            while ((length = fStream.read(buffer)) != -1) {
                ds.write(buffer, 0, length);
            }
            ds.flush();

            // getInputStream throws an IOException for an error status, and that surfaces as
            // ErrorMsg network.io.exception.
            InputStream is = con.getInputStream();
            int ch;
            StringBuffer b = new StringBuffer();
            // Each byte becomes one char, so only single-byte text comes back unchanged. A
            // two-byte UTF-8 character turns into two separate chars.
            while ((ch = is.read()) != -1) {
                b.append((char) ch);
            }
            is.close();
            return b.toString();
        } catch (MalformedURLException e) {
            throw new ErrorMsg("network.url.format");
        } catch (FileNotFoundException e) {
            throw new ErrorMsg("network.io.exception");
        } catch (ProtocolException e) {
            throw new ErrorMsg("network.http.protocol");
        } catch (IOException e) {
            throw new ErrorMsg("network.io.exception");
        } finally {
            // Both streams are closed even after a failure. A failed close is only printed and
            // does not change the returned value or the thrown ErrorMsg.
            try {
                if (ds != null) {
                    ds.close();
                }
                if (fStream != null) {
                    fStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The map entries are sent as a UTF-8 form body of a PUT. The URI is rebuilt from host, port,
     * path and query only, so a fragment in the URL is not carried over. A URISyntaxException is
     * only printed and null is returned.
     */
    private HttpEntity getRequest(String uriAPI, Map<String, String> requestValues, Context ctx, DefaultHttpClient httpclient) throws ErrorMsg {
        HttpEntity entity = null;
        if (uriAPI != null && !"".equals(uriAPI)) {
            try {
                URL url = new URL(uriAPI);
                String protocol = url.getProtocol();
                String host = url.getHost();
                String path = url.getPath();
                String query = url.getQuery();
                // url.getPort() is passed as it stands, so a URL without a port gives -1 and the
                // URI carries no port. The other getRequest always writes one.
                URI uri = new URI(protocol, null, host, url.getPort(), path, query, null);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                // requestValues must be non-null. Its iteration order sets the order of the form
                // fields.
                Iterator<Map.Entry<String, String>> it = requestValues.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                HttpPut req = new HttpPut(uri);
                req.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                // Sent on the client passed in, which both public callers supply as the shared
                // static client.
                HttpResponse rsp = httpclient.execute(req);
                if (rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK && rsp.getEntity() != null) {
                    rsp.getEntity().consumeContent();
                }
                if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    entity = rsp.getEntity();
                } else if (rsp.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    throw new ErrorMsg("network.serverError");
                } else {
                    throw new ErrorMsg("network");
                }
            } catch (MalformedURLException e) {
                throw new ErrorMsg("network.url.format");
            } catch (UnsupportedEncodingException e) {
                throw new ErrorMsg("network.encoding");
            } catch (ClientProtocolException e) {
                throw new ErrorMsg("network.http.protocol");
            } catch (IOException e) {
                throw new ErrorMsg("network.io.exception");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return entity;
    }

    private HttpPost parsePostParams(String url) {
        int splitFlag = url.indexOf("?");
        log.info("parse params, url is:" + url);
        HttpPost httpPost;
        if (splitFlag == -1) {
            httpPost = new HttpPost(url);
            String licenseKey = NBSGlobalSettings.getInstance().getLicenseKey();
            httpPost.addHeader("X-License-Key", licenseKey);
            log.info("NBSAppagent parsepostparams:" + url);
        } else {
            String paramStr = url.substring(splitFlag + 1);
            List<NameValuePair> params = buildParams(paramStr);

            httpPost = new HttpPost(url.substring(0, splitFlag));
            try {
                UrlEncodedFormEntity enty = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                httpPost.setEntity(enty);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return httpPost;
    }

    /**
     * Example: a=1&b&c=x%20y gives (a,1), (b,"") and (c,"x y"). Values are URL-decoded but names
     * are not. A null or empty string returns null instead of an empty list, and a=1=2 keeps only
     * the text before the second equals sign, giving (a,1).
     */
    public List<NameValuePair> buildParams(String paramStr) {
        List<NameValuePair> params;
        if (TextUtils.isEmpty(paramStr)) {
            params = null;
        } else {
            params = new ArrayList<NameValuePair>();
            String[] paramsArray = paramStr.split("&");
            if (paramsArray == null || paramsArray.length == 0) {
            } else {
                for (String paraPairStr : paramsArray) {
                    String[] paramPair = paraPairStr.split("=");
                    if (paramPair.length > 1) {
                        try {
                            // A malformed escape such as %zz makes URLDecoder throw
                            // IllegalArgumentException, which is not caught here.
                            params.add(new BasicNameValuePair(paramPair[0], URLDecoder.decode(paramPair[1], HTTP.UTF_8)));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        params.add(new BasicNameValuePair(paramPair[0], ""));
                    }
                }
            }
        }
        return params;
    }

    /**
     * 根据网络资源URL获取一张网络图片，<br/>
     * 以Bitmap的形式返回
     */
    public Bitmap getBitmapFromUrl(String url, Context c) throws ErrorMsg {
        // Fetches with GET and decodes the body into a Bitmap, so a status other than 200 surfaces
        // as ErrorMsg from getRequest. BitmapFactory returns null for data it cannot decode, and
        // that null is returned as is.
        Bitmap bitmap = null;
        HttpEntity httpEntity = getRequest(url, c, NBSBaseRequest.REQ_GET);
        InputStream in = null;
        try {
            in = httpEntity.getContent();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4, so a 1000 by 1000 image takes about 2
            // MB instead of 4 MB, and alpha is lost.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // inPurgeable and inInputShareable let the system drop pixel memory and decode again
            // from the kept input. Both flags are deprecated and ignored on newer Android
            // releases.
            options.inPurgeable = true;
            options.inInputShareable = true;

            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IllegalStateException e) {
            throw new ErrorMsg("network.entity.obtained");
        } catch (IOException e) {
            throw new ErrorMsg("network.entity.create.stream");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                throw new ErrorMsg("network.entity.create.stream");
            }
        }
        return bitmap;
    }

    /**
     * Returns whether the active network, of any type, is connected or connecting, and false when
     * there is no active network. If reading network state throws a SecurityException, the
     * exception is swallowed and the result stays true.
     */
    public static boolean testWifi(Context ctx) {
        boolean flag = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                flag = activeNetInfo.isConnectedOrConnecting();
            } else {
                flag = false;
            }

        } catch (SecurityException e) {

        }

        return flag;
    }


    /**
     * getCurrentAPNType yields only CMWAP, CTWAP or null, so the other constants never come from
     * it.
     */
    public enum APNType {
        CMWAP,
        CMNET,
        Unknow,
        CTWAP,
        CTNET,
        _3GNET,
        _3GWAP
    }

    /**
     * Each constant's name() becomes the path segment of the collector URL, so renaming a constant
     * changes the endpoint it posts to.
     */
    public enum NetworkMessageType {
        initMobileApp,
        uploadMobileData,
        mobileDiagnosticsData
    }

    /**
     * Matches only the all-lowercase or all-uppercase spelling, so a mixed-case extra info such as
     * CmWap gives null. Null also results for a non-mobile network, no active network, or any
     * other mobile APN. A SecurityException from getActiveNetworkInfo is not caught here, unlike
     * in testWifi.
     */
    private static APNType getCurrentAPNType(Context context) {
        APNType type = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && "MOBILE".equalsIgnoreCase(info.getTypeName()) && info.getExtraInfo() != null) {
            if (info.getExtraInfo().contains("cmwap") || info.getExtraInfo().contains("CMWAP")) {
                type = APNType.CMWAP;
            } else if (info.getExtraInfo().contains("ctwap") || info.getExtraInfo().contains("CTWAP")) {
                type = APNType.CTWAP;
            }
        }
        return type;
    }


}
