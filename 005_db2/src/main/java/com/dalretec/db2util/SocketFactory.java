/*
 * Opens the TCP connection a DB2 connection talks over. createSocket sets the options on a new
 * socket and connects it; createSslSocket wraps that connected socket in an SSL socket from the
 * JVM's default factory, with the server certificate checked against host.
 */
package com.dalretec.db2util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens the connection's socket to the server, plain or through SSL (the JVM's default SSL
 * context, so its trust store settings apply). The options may give LoginTimeout (seconds, for
 * the connect), keepAlive and tcpNoDelay (true/false).
 */
public final class SocketFactory
{
    private static String footprint = "$Revision: #1 $";

    private SocketFactory()
    {
    }

    public static Socket createSocket(String host, int port, Properties options) throws IOException
    {
        Socket socket = new Socket();
        connect(socket, host, port, options);
        return socket;
    }

    public static Socket createSslSocket(String host, int port, Properties options) throws IOException
    {
        Socket plain = createSocket(host, port, options);
        // The true argument makes closing the SSL socket close the plain one under it; the
        // handshake runs on the first read or write.
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        return ssl;
    }

    private static void connect(Socket socket, String host, int port, Properties options) throws IOException
    {
        // Seconds to milliseconds: LoginTimeout 30 gives 30000; no setting gives 0, which connect
        // takes as no limit.
        int timeout = number(options, "LoginTimeout") * 1000;
        if (options != null) {
            if (options.getProperty("keepAlive") != null)
                socket.setKeepAlive(Boolean.parseBoolean(options.getProperty("keepAlive")));
            if (options.getProperty("tcpNoDelay") != null)
                socket.setTcpNoDelay(Boolean.parseBoolean(options.getProperty("tcpNoDelay")));
        }
        // A negative timeout, such as LoginTimeout -5, becomes 0 here, since Socket.connect
        // rejects negative values.
        socket.connect(new InetSocketAddress(host, port), Math.max(timeout, 0));
    }

    private static int number(Properties options, String name)
    {
        String value = options != null ? options.getProperty(name) : null;
        // A value that is not a whole number makes parseInt throw NumberFormatException out of
        // connect.
        return value != null ? Integer.parseInt(value.trim()) : 0;
    }
}
