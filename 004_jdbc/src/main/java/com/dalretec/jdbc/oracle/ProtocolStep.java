package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public abstract class ProtocolStep {
    private static String footprint = "$Revision: #1 $";

    /** execute this step on the provided packet reader */
    abstract void execute(PacketReader reader) throws NetException, SQLException;

    /** No Op */
    static ProtocolStep NO_OP = new NoOpStep();

    private static class NoOpStep extends ProtocolStep {
        /** Do nothing */
        @Override
        final void execute(PacketReader reader) throws NetException, SQLException {}

    } // NoOpStep

    static ProtocolStep DOUBLE_STEP = new DoubleStep();

    private static class DoubleStep extends ProtocolStep {
        @Override
        final void execute(PacketReader reader) throws NetException, SQLException {
            reader.skipShort();
            reader.skipCompactInt();
        }
    } // DoubleStep

    static ProtocolStep SINGLE_STEP = new SingleStep();

    private static class SingleStep extends ProtocolStep {
        @Override
        final void execute(PacketReader reader) throws NetException, SQLException {
            reader.skipShort();
        }
    } // SingleStep

} // ProtocolStep
