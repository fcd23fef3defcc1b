/*
 * Describes a CLOB column carried as a locator. The constructor flags it as a fixed-length LOB
 * with one locator payload and takes its CCSIDs and encoder from the VARCHAR settings.
 * setLengthIndicators derives the column's maximum and indicator lengths from the declared length
 * and a long length. createDataType builds a locator value holder for the column's charset.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2ClobLocator;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2base.BaseDriverContext;

import java.sql.SQLException;

public class DrdaClobLocatorType extends DrdaDataTypes {

    private static String revision = "$Revision: #2 $";

    public DrdaClobLocatorType(DrdaConfig pConfig) {
        super(pConfig, (short) 26, 964, "CLOB", java.sql.Types.CLOB);
        lob = true;
        locator = true;
        variableLength = false;
        fixedLength = true;
        lobCount = 1;
        usesLocatorPayload = true;
        sbcsCcsid = config.varcharSbcs;
        mixedCcsid = config.varcharMixed;
        dbcsCcsid = config.varcharDbcs;
        encoder = config.varcharEncoder;
    }

    @Override
    public final void setLengthIndicators(
            DrdaColumnDescriptor column,
            int length,
            int precision,
            int scale,
            long cpnLength) {
        // Both limits come from cpnLength, clamped to Integer.MAX_VALUE; for example, 5000000000
        // becomes 2147483647. The exception is precision 0 with length exactly 32777, which always
        // gets Integer.MAX_VALUE. Precision and scale are then always reset to 0.
        if (precision != 0 || length != 32777) {
            if (cpnLength > Integer.MAX_VALUE) {
                column.maxLength = Integer.MAX_VALUE;
                column.indicatorLength = Integer.MAX_VALUE;
            } else {
                column.maxLength = (int)cpnLength;
                column.indicatorLength = column.maxLength;
            }
        } else {
            column.maxLength = Integer.MAX_VALUE;
            column.indicatorLength = Integer.MAX_VALUE;
        }
        column.length = length;
        column.precision = 0;
        column.scale = 0;
    }

    @Override
    public DB2DataValue createDataType(DrdaColumnDescriptor column) {
        // A charset on the column takes priority over the type's mixed CCSID.
        if (column.charset != null) {
            return new Db2ClobLocator(((BaseDriverContext)config.baseContext).dbInfo, config, column.charset);
        } else {
            return new Db2ClobLocator(((BaseDriverContext)config.baseContext).dbInfo, config, mixedCcsid);
        }
    }

    @Override
    public boolean writeNullable(DrdaRequest pRequest,
                                 DrdaColumnDescriptor column,
                                 DB2DataValue dataValue,
                                 byte[] bytes,
                                 int offset,
                                 boolean pNullable)
            throws Db2Exception, SQLException
    {
        notYetImplemented("writeFDODSC not yet implemented on DRDAClobLocatorType");
        return false;
    }
}
