/*
 * Encodes a binary column whose values take exactly the column length on the wire. The constructor
 * registers codes 192 and 912 with JDBC BINARY. setDescriptor fills a column descriptor from the
 * SQL length. readValue and writeValue move desc.length bytes with no length prefix, and
 * writeValue pads short values. writeDescriptor writes a three-byte descriptor for this type. It
 * can instead swap the column to type 195 or 201, which writes its own descriptor, when the value
 * is null, streamed or does not fit.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.BinaryValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaResponse;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;
import java.sql.Types;

/**
 * DRDA/DB2 BINARY datatype.
 */
public class BinaryType extends DrdaDataType {
    private static String revision = "$Revision: #1 $";
    
    public BinaryType(DrdaConfig config) {
        super(config, (short) 192, 912, "BINARY", Types.BINARY);
        
        fixedLength = false;
        variableLength = true;
        // The descriptor length equals the 254-byte maximum, which fits in the single length byte
        // written by writeDescriptor.
        maxLength = 254;
        descriptorLength = maxLength;
    }
    
    @Override
    public final void setDescriptor(DrdaColumnDescriptor desc, 
                                    int sqlLength, int precision, int scale, long fieldLength) {
        desc.length = sqlLength;
        desc.precision = sqlLength;
        desc.scale = 0;
        desc.fraction = 0;
        // The display length is twice the byte length, so a 10-byte column reports 20.
        desc.displayLength = sqlLength << 1;
    }
    
    /** Create a new DB2DataValue object of this type. */
    @Override
    public DB2DataValue createData(DrdaColumnDescriptor desc) {
        return new BinaryValue(((BaseDriverContext)config.driverContext).db2DataImpl, desc.length);
    }
    
    @Override
    public final int readValue(DrdaReader reader, DrdaColumnDescriptor desc,
                               byte[] buffer, int offset, int length) throws SQLException, Db2Exception {
        // Reads the full column length whatever the length argument is, because values are sent
        // unprefixed at fixed width.
        return reader.readBytes(buffer, offset, desc.length);
    }
    
    @Override
    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor desc,
                                 byte[] bytes, int offset, int length) throws SQLException, Db2Exception {
        // The check runs before any byte is written, so an oversized value never leaves a partial
        // write on the writer.
        if ( length > desc.length )
            throw lengthError();

        writer.writeBytes( bytes, offset, length );

        // pad the value up to the column length
        int pad = desc.length - length;
        // Worked case: column length 8 with a 5-byte value writes 5 data bytes and then 3 padding
        // bytes. The padding array is allocated only on first need.
        if ( pad > 0 ) {
            if( paddingBytes == null )
                allocatePadding(  );
            writer.writeBytes( paddingBytes, 0, pad );
        }
    }
    
    @Override
    public final boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor column, DB2DataValue data,
                                         byte[] bytes, int offset, boolean checkColumnType) throws Db2Exception, SQLException {

        // With checkColumnType false, the column always keeps this type and its own descriptor.
        // Otherwise useNullFlag, a null value, an empty value or one longer than the column moves
        // it to type 195. A streamed value (length -1) moves to type 201 when LOBs are enabled and
        // the request is not a DrdaResponse. Any other streamed value is converted first so that
        // its real length can be tested.
        boolean usingLob = false;
        if ( checkColumnType ) {
            if ( config.useNullFlag ) {
                usingLob = true;
            } else {
                int length = 0;
                if (data != null && !data.isNull()) {
                    length = data.getLength();
                    if (length == -1 ) {
                        if (config.lobsEnabled && data.hasStream() && !(request instanceof  DrdaResponse  )) {
                            column.dataType = ((ConnectionContext )request ).dataTypes.lookupType( 201 );
                            // The LOB type is set up with its own descriptor length before it
                            // writes the descriptor into the same bytes at the same offset.
                            column.dataType.setDescriptor( column, column.dataType.descriptorLength, 0, 0, length );
                            column.dataType.writeDescriptor( request, column, data, bytes, offset, checkColumnType );
                            return true;
                        } else {
                            length = data.convertStream(null);
                        }
                    }
                    // For a 10-byte column, a 12-byte value or a 0-byte value both fall back to
                    // type 195; a 7-byte value keeps BINARY.
                    if ( length < 1 || length > column.length) {
                        usingLob = true;
                    }
                } else
                    usingLob = true;
            }
        }
        
        // Returning true tells the caller that column.dataType was replaced and the replacement
        // wrote the descriptor.
        if ( usingLob ) {
            column.dataType = ((ConnectionContext)request).dataTypes.lookupType( 195 );
            column.dataType.writeDescriptor( request, column, data, bytes, offset, checkColumnType );
            return true;
        } else {
            // The first byte is sqlType, plus one only when this type is not nullable and the
            // column has an indicator. Then comes a zero byte, then the column length cast to one
            // byte.
            bytes[offset++] = (byte) (column.dataType.sqlType + ((nullable|| ! column.hasIndicator) ? 0 : 1));
            bytes[offset++] = (byte) 0;
            bytes[offset] = (byte) column.length;
            return false;
        }
    }
}
