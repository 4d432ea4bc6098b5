/*
 * Wraps the default TLS socket factory as a lazily built singleton. Every createSocket call passes
 * through enableTLSv12, which adds TLSv1.2 to the socket's enabled protocols when the platform
 * supports it. Queries for cipher suites go straight to the wrapped factory. The existing enabled
 * protocols are kept, so TLSv1.2 is only ever added and no protocol is removed.
 */
package org.aldevan.taro.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory over the default TLS context that enables TLSv1.2 on every socket it makes.
 * API 19 supports TLSv1.2 but leaves it disabled by default.
 */
public class TaroWorksTLSSocketFactory extends SSLSocketFactory {

    private static final String TLS_V12 = "TLSv1.2";

    /**
     * Built on the first getInstance call and reused afterwards. Because getInstance is
     * synchronized, concurrent first calls create only one instance.
     */
    private static TaroWorksTLSSocketFactory sInstance;

    private final SSLSocketFactory mDelegate;

    private TaroWorksTLSSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    public static synchronized SSLSocketFactory getInstance() throws KeyManagementException, NoSuchAlgorithmException {
        if (sInstance == null) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // source of randomness.
            sslContext.init(null, null, null);
            sInstance = new TaroWorksTLSSocketFactory(sslContext.getSocketFactory());
        }
        return sInstance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLSv12(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLSv12(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLSv12(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLSv12(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLSv12(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket enableTLSv12(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // LinkedHashSet keeps the existing order and absorbs the duplicate when TLSv1.2 is
            // already enabled.
            Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            // Added only when supported, because setEnabledProtocols throws
            // IllegalArgumentException for a protocol name it does not support.
            if (Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V12)) {
                protocols.add(TLS_V12);
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        }
        return socket;
    }
}
