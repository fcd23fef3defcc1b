package com.dalretec.jdbc.oracle.net8;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A socket that reads and writes given streams, for tests without a server. */
public class StreamSocket extends Socket {
    private final InputStream in;
    private final OutputStream out;

    /**
     * No connection is made. The getters hand back these streams as given, null included.
     */
    public StreamSocket(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }
}
