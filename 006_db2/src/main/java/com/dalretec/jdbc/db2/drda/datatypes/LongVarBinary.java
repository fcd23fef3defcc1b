package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaTypeSupport;

import java.sql.SQLException;

/**
 * DB2 LONG VARCHAR FOR BIT DATA.
 *
 */
public class LongVarBinary extends VarcharBitDataType {

    private static String revision = "$Revision: #1 $";

    public LongVarBinary(DrdaConfig config) {
        super(config);
        // Reuses the VARCHAR FOR BIT DATA behaviour with its own type codes, name and a 32704-byte
        // length.
        typeCode = 42;
        nullableTypeCode = 456;
        typeName = "LONG VARCHAR FOR BIT DATA";
        // The JDBC type is -4 when binary strings are enabled, else -1.
        if (binaryStrings) jdbcType = -4;
        else jdbcType = -1;
        typeIdentifier = DrdaTypeSupport.typeIdentifier(jdbcType);
        length = 32704;
    }

    /**
     * Switch to a LOB type when the value is longer than this type allows.
     */
    @Override
    public boolean writeWithIndicator(DrdaRequest request, DrdaColumnDescriptor cd, DB2DataValue impl, byte[] buffer, int offset, boolean withIndicator)
            throws Db2Exception, SQLException {

        if (withIndicator && impl != null && !impl.isNull()) {
            boolean useLob = false;

            // get the length, converting the stream if necessary
            int len = impl.getLength();
            // Locator use requires a non-parameter descriptor, the config flag, a stream, and a
            // request that is not a response.
            if (len == -1) {
                // a stream which did not report its length: outside a response, and when
                // enabled in the config, it is sent as a locator
                if (!cd.parameterDescriptor && config.useLocatorForBinary && impl.hasStream()
                        && !(request instanceof DrdaResponse)) useLob = true;
                else len = impl.convertStream(encoder);
            }

            // too long for this type, or sent as a locator
            if (useLob || len > maxLength) {
                // try converting to the LOB type
                request.lobRequired = true;
                cd.dataType = ((ConnectionContext) request).typeFactory.getType(201);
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
