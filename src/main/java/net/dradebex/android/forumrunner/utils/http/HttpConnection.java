/*
 * Sends one URL-encoded form POST per call on a fresh background thread and reports back through
 * the caller's Handler, so the answer is handled on that handler's looper. Parameters gathered
 * with addParam are read by that thread, so all of them must be added before post. Each post
 * builds its own HTTP client with a single-connection manager that sends http through plain
 * sockets and https through the platform TLS factory below. The caller's cookie store is shared,
 * so session cookies carry from one request to the next.
 */
package net.dradebex.android.forumrunner.utils.http;

import android.os.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Posts a form to the forum on a background thread and hands the answer to a handler: a message
 * with what 2 and the response body, or what 1 and the error when the post fails.
 */
public class HttpConnection {
    public static final int RESPONSE = 2;
    public static final int FAILURE = 1;

    /** Once set, an answer that comes later is dropped */
    public volatile boolean cancelRequest = false;

    private final Handler handler;
    private final CookieStore cookieStore;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    /**
     * TLS through the platform's socket factory. httpclient's own SSLConnectionSocketFactory can't
     * load on Android, whose older copies of httpclient's hostname verifiers come first.
     */
    private static final LayeredConnectionSocketFactory TLS = new LayeredConnectionSocketFactory() {
        public Socket createSocket(HttpContext context) {
            // The socket is returned unconnected; connectSocket connects it and then wraps it in
            // TLS.
            return new Socket();
        }

        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            PlainConnectionSocketFactory.INSTANCE.connectSocket(timeout, socket, host, remote, local, context);
            // The host name, not the resolved address, is passed on so the certificate can be
            // checked against it.
            return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException {
            // autoClose true means closing the TLS socket also closes the plain one under it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // Turns on host name checking against the server certificate during the handshake.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // Handshaking here makes a certificate or protocol failure surface while connecting,
            // before any request bytes are written.
            ssl.startHandshake();
            return ssl;
        }
    };

    public HttpConnection(Handler handler, CookieStore cookieStore) {
        this.handler = handler;
        this.cookieStore = cookieStore;
    }

    public void addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public void post(final String url) {
        new Thread() {
            public void run() {
                int what;
                Object obj;
                try (CloseableHttpClient client = HttpClients.custom()
                        .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.INSTANCE).register("https", TLS).build()))
                        .setDefaultCookieStore(cookieStore).build()) {
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    // Any status code counts as a response: the body of an error page is passed on
                    // as text, and only a thrown exception gives FAILURE.
                    obj = EntityUtils.toString(client.execute(post).getEntity(), "UTF-8");
                    what = RESPONSE;
                } catch (Exception e) {
                    obj = e;
                    what = FAILURE;
                }
                // The flag is checked only after the request has finished, so a cancelled request
                // still runs to the end; it is volatile so a write from the UI thread is seen
                // here.
                if (!cancelRequest) {
                    handler.obtainMessage(what, obj).sendToTarget();
                }
            }
        }.start();
    }
}
