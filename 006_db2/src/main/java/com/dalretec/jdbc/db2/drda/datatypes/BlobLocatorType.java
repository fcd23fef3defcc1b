/*
 * Describes BLOB locator columns. The constructor sets the streaming and locator flags, and
 * setLengthInfo turns the server's length information into a column descriptor's length and
 * maxLength. createValue supplies a BLOB value tied to the driver session, and descriptor writing
 * goes through unsupported(...).
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.Db2BlobValue;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;

/**
 * Type class for BLOB locator references.
 * 
 */
public class BlobLocatorType extends DrdaDataTypes {
    static private String revision = "$Revision: #2 $";

    public BlobLocatorType( DrdaConfig config ) {
        super(config, (short)0x18, 960, "BLOB", java.sql.Types.BLOB);
        streamable = true;
        locatorCapable = true;
        fixedWidth = false;
        paramCount = 1;
        supportsLocator = true;
        supportsStream  = true;
    }

    @Override
    public final void setLengthInfo(DrdaColumnDescriptor cd, int lengthType, int flags, int scale, long length) {
        // The long-length form with no flags carries no usable length, so both sizes fall back to
        // Integer.MAX_VALUE.
        if ( flags == 0 && lengthType == 0x8009 ) {
            // huge length, unreliable...
            cd.length = Integer.MAX_VALUE;
            cd.maxLength = Integer.MAX_VALUE;
        } else {
            if ( length > Integer.MAX_VALUE ) {
                // cap the length
                cd.length = Integer.MAX_VALUE;
                cd.maxLength = Integer.MAX_VALUE;
            } else {
                cd.length = (int)length;
                // 1073741823 is the largest int whose double still fits, since 1073741823 << 1 is
                // 2147483646. 1073741824 << 1 would wrap to a negative int, so larger lengths use
                // Integer.MAX_VALUE instead. A length of 1000 gives maxLength 2000.
                if ( cd.length > 1073741823 ) {
                    cd.maxLength = Integer.MAX_VALUE;
                } else {
                    cd.maxLength = cd.length << 1;    // multiply by 2 to get max length
                }                
            }
        }

        // Size code, scale and decimal scale are set on every path, whichever length branch ran.
        cd.sizeCode     = lengthType;
        cd.scale        = 0;
        cd.decimalScale = 0;
    }

    @Override
    public DB2DataValue createValue( DrdaColumnDescriptor clm ) { 
        return new Db2BlobValue(((BaseDriverContext)config.driverContext).session, config);
    }

    @Override
    public boolean writeDescriptor(DrdaRequest request, DrdaColumnDescriptor value, DB2DataValue dataValue, byte[] fddata, int offset, boolean inputSection) throws Db2Exception, SQLException {
        unsupported("writeFDODSC not yet implemented on DRDABlobLocatorType");
        return false;
    }
}
