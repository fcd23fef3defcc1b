package com.dalretec.jdbc.db2base;

import com.dalretec.jdbc.mysqlbase.BaseConnection;
import com.dalretec.jdbc.mysqlbase.MessageHolder;

import java.sql.Types;

/**
 * The parameters of one execution of a statement: per parameter its metadata (0-based) and its
 * values (1-based positions), one value per kind: 1 the input value, 2 and 4 the values the
 * server gives back.
 */
public class BaseParameters {
    private static String footprint = "$Revision:   1.0.0.0  $";

    public MessageHolder messages;
    public BaseConnection connection;
    private BaseParameterMetadata[] metadata;
    private DrdaColumnAccessor[][] values;

    public BaseParameters(int count, MessageHolder messages, BaseConnection connection) {
        this.messages = messages;
        this.connection = connection;
        metadata = new BaseParameterMetadata[count];
        values = new DrdaColumnAccessor[count][5];
    }

    public int count() {
        return metadata.length;
    }

    public BaseParameterMetadata getMetadata(int index) {
        return metadata[index];
    }

    public void setMetadata(int index, BaseParameterMetadata meta) {
        metadata[index] = meta;
    }

    /** The value of the given kind at the 1-based position, or null. */
    public DrdaColumnAccessor getData(int position, int kind) {
        return values[position - 1][kind];
    }

    public void setData(int position, int kind, DrdaColumnAccessor value) {
        values[position - 1][kind] = value;
    }

    /** The input value at the 1-based position. */
    public DrdaColumnAccessor getParameter(int position) {
        return getData(position, 1);
    }

    /** How many input values are LOBs, which are sent after the row as external data. */
    public int getLobCount() {
        int lobs = 0;
        for (int i = 0; i < values.length; i++) {
            DrdaColumnAccessor value = values[i][1];
            if (value != null && (value.sqlType == Types.BLOB || value.sqlType == Types.CLOB
                    || value.sqlType == Types.NCLOB)) {
                lobs++;
            }
        }
        return lobs;
    }
}
