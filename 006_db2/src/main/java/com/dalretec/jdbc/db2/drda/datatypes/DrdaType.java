package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.drda.DrdaContext;

/**
 * A data type with its own DRDA type code: the code a described column sends, before the one
 * added for a nullable column.
 */
public abstract class DrdaType extends DrdaDataTypes
{
    private static String revision = "$Revision: #1 $";

    /** The DRDA type code of the NOT NULL form. */
    public int typeCode;

    /** The descriptor's code stays the NOT NULL one whatever the column's nullability. */
    protected boolean ignoreNullability = false;

    /**
     * Every type starts as variable length unless this is set otherwise.
     */
    public boolean variableLength = true;

    /** Byte length of a fixed-length value, the most padding written at once. */
    public int fixedLength;

    /** Digits and scale a value takes when neither it nor the descriptor gives them. */
    public int defaultDigits;
    public int defaultScale;

    public boolean streamable;

    /** The nullable form of a type, read after a null indicator. */
    public boolean nullable;

    /** The type a value of the desired kind is sent as; this one unless a subclass picks another. */
    public DrdaDataTypes resolveType(boolean pick, int desired, int ccsid)
    {
        return this;
    }

    public DrdaType(DrdaContext owner, short driverType, int sqlType, String name, int extended)
    {
        super(owner, driverType, sqlType, name, extended);
        // typeCode starts as driverType, the code of the NOT NULL form.
        typeCode = driverType;
    }
}
