package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;

import java.sql.SQLException;

/**
 * DB2 LONG VARCHAR.
 *
 */
public class LongVarChar extends CharType {

    private static String revision = "$Revision: #3 $";

    public LongVarChar(DrdaConfig config) {
        super(config);
        typeCode = 64;
        // Uses the var-length CCSIDs and encoder instead of the fixed CHAR ones.
        sbcsCcsid = this.config.varSbcsCcsid;
        mixedCcsid = this.config.varMixedCcsid;
        dbcsCcsid = this.config.varDbcsCcsid;
        encoder = this.config.varEncoder;
    }

    /**
     * Decide how the type should be presented.
     */
    @Override
    public DrdaDataTypes selectType(boolean bitData, int len, int ccsid) {
        // Bit data is shown as type 42; CCSIDs 1200 and 1386 as type 58.
        if (bitData) return config.getType(42);
        if (ccsid == 1200 || ccsid == 1386)
            return config.getType(58);
        else return this;
    }

    /**
     * Convert to a locator if the data won't fit into the buffer.
     */
    @Override
    public final boolean writeWithIndicator(DrdaRequest request, DrdaColumnDescriptor cd, DB2DataValue impl, byte[] buffer, int offset, boolean withIndicator)
            throws Db2Exception, SQLException {

        if (withIndicator && impl != null && !impl.isNull()) {
            boolean useLob = false;

            // get the length, converting the stream if necessary
            int len = impl.getLength();
            if (len == -1) {
                // a stream which did not report its length: outside a response, and when
                // enabled in the config, it is sent as a locator
                if (!cd.parameterDescriptor && impl.hasStream()
                        && !(request instanceof DrdaResponse) && config.useLocatorForChar) {
                    // Locator use requires a non-parameter descriptor, a stream, a request that is
                    // not a response, and the config flag.
                    useLob = true;
                } else len = impl.convertStream(encoder);
            }

            // too long for this type, or sent as a locator
            if (useLob || len > maxLength) {
                // Marks the request as needing a LOB, then hands the descriptor and the write to
                // type 207.
                request.lobRequired = true;
                cd.dataType = ((ConnectionContext) request).typeFactory.getType(207);
                cd.dataType.setDescriptor(cd, cd.dataType.length, 0, 0, len);
                cd.dataType.writeWithIndicator(request, cd, impl, buffer, offset, withIndicator);
                return true;
            }
        }

        // write the type code and length
        buffer[offset] = (byte) (((DrdaDataTypes)cd.dataType).typeCode + ((forceNotNull || !cd.nullable) ? 0 : 1));
        // Big-endian two-byte length of the current descriptor type.
        buffer[offset + 1] = (byte) ((cd.dataType.length >> 8) & 0xFF);
        buffer[offset + 2] = (byte) (cd.dataType.length & 0xFF);
        return false;
    }
}
