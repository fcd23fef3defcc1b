/*
 * Encodes a variable-length binary column as a length prefix followed by up to 32767 bytes. The
 * constructor registers codes 194 and 908 with JDBC VARBINARY, and setDescriptor fills the
 * descriptor from the SQL length. readValue and writeValue handle the prefixed bytes.
 * hasNonZeroBytes reads one value and tests it for any non-zero byte, and writeBoolean sends a
 * one-byte value. writeDescriptor moves the column to type 201 for LOB-eligible streams or values
 * over the maximum. Otherwise it writes sqlType and the two-byte descriptor length.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.BinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * DRDA/DB2 VARBINARY datatype.
 */
public class VarBinaryType extends AbstractVarBinaryType {
    private static String revision = "$Revision: #1 $";
    /**
     * The scratch buffer for hasNonZeroBytes starts empty and grows to the largest value read. It
     * never shrinks.
     */
    private byte[] valueBytes = DrdaConstants.emptyBytes;
    
    public VarBinaryType(DrdaConfig config) {
        super(config, (short) 194, 908, "VARBINARY", Types.VARBINARY);
        
        fixedLength = false;
        variableLength = true;
        // The descriptor length is 32767 - 63 = 32704, which writeDescriptor sends as two bytes,
        // 0x7F then 0xC0.
        descriptorLength = 32767 - 63;
        maxLength = 32767;
    }
    
    @Override
    public final void setDescriptor(DrdaColumnDescriptor desc, 
                                    int sqlLength, int precision, int scale, long fieldLength) {
        desc.length = sqlLength;
        desc.precision = sqlLength;
        desc.scale = 0;
        desc.fraction = 0;
        // The display length is twice the byte length, so 10 bytes reports 20.
        desc.displayLength = sqlLength << 1;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new BinaryValue( ((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
    }

    @Override
    public final int readValue(DrdaReader reader, DrdaColumnDescriptor desc, 
                                                      byte[] buffer,int offset, int length) throws Db2Exception, SQLException  {
        // The short prefix read from the wire sets both the byte count and the return value.
        short len = reader.readLength();
        reader.readBytes(buffer, offset, len);
        return len;
    }
    
    @Override
    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc,
		                         byte[] bytes, int offset, int length) throws Db2Exception, SQLException {
        // The limit is the 32767-byte type maximum, not the column's declared length.
        if ( length > maxLength )
            throw lengthError();
        writer.writeLength( length );
        writer.writeBytes( bytes, offset, length );
    }

    @Override
    public final boolean hasNonZeroBytes(DrdaReader reader, DrdaColumnDescriptor desc) throws SQLException, Db2Exception {
        short len = reader.readLength();
        // The buffer is replaced only when it is too small: a 40-byte value with a 16-byte buffer
        // allocates 40. Only the first len bytes are scanned, since older bytes may remain past
        // that point.
        if ( valueBytes.length < len ) valueBytes = new byte[len];
        reader.readBytes(valueBytes, 0, len);
        for ( int index = 0; index < len; index++ ) {
            if ( valueBytes[index] != (byte) 0 )
                return true;
        }
        return false;
    }
    
    /**
     * Writes a boolean as a single byte value.
     */
    @Override
    public final void writeBoolean(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc,
		                           boolean value) throws SQLException, Db2Exception {
        // A boolean is sent as length 1 followed by 1 for true or 0 for false.
        writer.writeLength( 1 );
        writer.writeByte( value ? 1 : 0 );
    }

    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue data, 
                                         byte[] bytes, int offset, boolean checkColumnType) throws Db2Exception, SQLException {
        // The switch to a LOB type is considered only when column checking is on and a non-null
        // value is supplied. A stream (length -1) becomes a LOB when LOBs are allowed and the
        // request is not a DrdaResponse. Any other stream is converted to learn its length.
        if (checkColumnType && data != null && !data.isNull()) {
            boolean usingLob = false;
            int length = data.getLength();
            if (length == -1 ) {
                if (config.lobsAllowed && data.hasStream() && !(request instanceof DrdaResponse)) {
                    usingLob = true;
                } else {
                    length = data.convertStream(null);
                }
            }
            
            // For example, a 40000-byte value exceeds 32767 and becomes type 201. Marking the
            // request with hasLobParameters happens before the LOB type writes its descriptor.
            if (usingLob || length > maxLength) {
                request.hasLobParameters = true;
                column.dataType = ((ConnectionContext)request).dataTypes.lookupType( 201 );
                column.dataType.setDescriptor( column, column.dataType.descriptorLength, 0, 0, length );
                column.dataType.writeDescriptor( request, column, data, bytes, offset, checkColumnType );
                return true;
            }
        }

        // The first byte is sqlType, plus one only when this type is not nullable and the column
        // has an indicator. The next two bytes are the type's descriptor length, high byte first,
        // not the column length.
        bytes[offset++] = (byte) (column.dataType.sqlType + ((nullable|| ! column.hasIndicator) ? 0 : 1));
        bytes[offset++] = (byte) ((column.dataType.descriptorLength >> 8) & 0xFF);
        bytes[offset] = (byte) (column.dataType.descriptorLength &  0xFF);
        return false;
    }
}
