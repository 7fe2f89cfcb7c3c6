/*
 * Hands out client TLS sockets built from an SSLContext that is set up once around a single
 * supplied key manager. Each createSocket overload delegates to the context's own factory, then
 * limits the socket to the listed protocol versions, switches it to client mode and enables only
 * the listed cipher suites that the provider supports. The two cipher-suite getters are not
 * narrowed: they report the context factory's default and full supported sets. Every socket shares
 * the same key material and random source.
 */
package net.calvitec.pdfbox.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SigaSSLSocketFactory extends SSLSocketFactory {

    private SSLContext sslContext;
    /**
     * Used only to obtain the context; the versions actually enabled are set on each socket from
     * protocols.
     */
    private String contextProtocol = "TLS";
    private String[] protocols = {
        "TLSv1.2", 
        "TLSv1.1", 
        "TLSv1"
    };
    /**
     * An allow-list, not the final set: filteredCipherSuites drops entries the provider lacks and
     * keeps the provider's order, so the order here has no effect.
     */
    private String[] cipherSuite = {
        "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA",
        "TLS_RSA_WITH_CAMELLIA_128_CBC_SHA",
        "TLS_DHE_RSA_WITH_SEED_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_CAMELLIA_256_CBC_SHA",
        "TLS_RSA_WITH_SEED_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
        "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
    };

    public SigaSSLSocketFactory(javax.net.ssl.KeyManager km) throws Exception {

        // Throws when the provider offers no TLS context, which is one reason the constructor
        // declares Exception.
        sslContext = SSLContext.getInstance(contextProtocol);
        // Default trust managers validate the server certificate
        sslContext.init(new javax.net.ssl.KeyManager[]{km}, null, new SecureRandom());
        // Prints the provider that getInstance selected to standard output.
        System.out.println("CONTEXT PROVIDER:" + sslContext.getProvider().getName());

    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // setEnabledProtocols throws IllegalArgumentException if the provider rejects a listed
        // version. Cipher suites are filtered first, so they cannot cause that failure.
        Socket res = sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is not connected yet; the settings are applied now so they are already in
        // place when it connects.
        Socket res = sslContext.getSocketFactory().createSocket();
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These are the context factory's values, not the filtered list that the sockets actually
        // enable.
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        Socket res = sslContext.getSocketFactory().createSocket(host, port);
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket res = sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket res = sslContext.getSocketFactory().createSocket(host, port);
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket res = sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        ((SSLSocket) res).setEnabledProtocols(protocols);
        ((SSLSocket) res).setUseClientMode(true);
        ((SSLSocket) res).setEnabledCipherSuites(filteredCipherSuites());
        return res;
    }

    /**
     * Recomputed for every socket. If the provider supports only TLS_RSA_WITH_AES_128_CBC_SHA and
     * one unlisted suite, the result is that single suite; if nothing overlaps, the array is
     * empty.
     */
    public String[] filteredCipherSuites() {
        // Solo las suites soportadas que estan en la lista cipherSuite
        final List<String> permitidas = Arrays.asList(cipherSuite);
        return Arrays.stream(sslContext.getSocketFactory().getSupportedCipherSuites())
                .filter(permitidas::contains).toArray(String[]::new);
    }

}
