package com.dalretec.jdbc.oraclebase;

import com.dalretec.oracleutil.ChunkBuffer;

import java.sql.SQLException;

/**
 * Base of the values kept as their raw bytes in a growable buffer and decoded when asked (the
 * images of user-defined types).
 */
public abstract class LobValue extends BaseAccessor {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The value's bytes. */
    public ChunkBuffer buffer;
    /** A value decoded from the bytes, held while pending is set. */
    public boolean pending;
    public Object pendingValue;

    protected LobValue(OracleContext context, int typeCode) {
        super(context, typeCode);
    }

    /** The error for a getter the value's type does not support. */
    protected SQLException unsupportedError(Binder binder) {
        // Message 6024 is the same number CharStorage raises when a value is over its maximum
        // length.
        return binder.createException(6024);
    }
}
