package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.ArrayValue;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BaseConnection;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.CompositeDatum;
import com.dalretec.jdbc.oraclebase.OracleDatum;
import com.dalretec.oracleutil.CharConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * An array (varray or table of) datum is an
 * envelope for a collection of datums.
 * <P>
 */
public class ArrayDatum extends CompositeDatum {

    private static String footprint =
        "$Revision: #1 $";


    /** backptr to type descriptor */
    ArrayTypeDescriptor context;
    /** datum contents (possibly null). */
    public BaseAccessor[] elements;

    /**
     * Constructs a new instance.
     * <P>
     * An array datum is created with an unpopulated table of elements. If
     * nelems is negative the array datum is marked null. Otherwise each element
     * is <code>null</code>.
     * @param desc back pointer to array descriptor
     * @param nelems number of elements (negative for null)
     * @param conn protocol connection
     */
    public ArrayDatum(ArrayTypeDescriptor desc, int nelems, BaseConnection conn) {
        // A negative nelems leaves elements null and marks the datum null; otherwise every slot
        // starts as null.
        context = desc;
        if (nelems >= 0) {
            elements = new BaseAccessor[nelems];
        }
        else{
            isNull = true;
        }
        super.typeCode = 22;
        super.connection = conn;
    }

    /**
     * Constructs a new instance.
     * <P>
     * Its contents are as described by <code>elems</code>.
     * @param desc back pointer to array descriptor
     * @param elems underlying collection of objects
     * @param conn protocol connection
     */
    public ArrayDatum(ArrayTypeDescriptor desc, BaseAccessor[] elems, BaseConnection conn) {
        context = desc;
        // The array is kept by reference, so later changes by the caller show through, and clear()
        // empties the caller's array too.
        elements = elems;
        super.typeCode = 22;
        super.connection = conn;
    }

    /**
     * Report the precision of the first element.
     * @return precision of the first element, or 0 when there is none
     */
    @Override
    public int getElementPrecision() {
        // pick up dynamically from first element, if any
        return(elements == null ||
               elements.length<=0 ||
               elements[0] == null) ? 0 : elements[0].getPrecision();
    }

    /**
     * Report unit base (or embedded) JDBC datatype type.
     * @return type
     */
    @Override
    public int getBaseType() {
        // Needs context, which clear() sets to null, and an element type that is a TypeDescriptor,
        // or the cast fails.
        return context.elementType.sqlType;
    }
    /**
     * Reinitialize the contents of this instance.
     * @see com.dalretec.jdbc.oraclebase.CompositeDatum#clear()
     */
    @Override
    public void clear() {
        // discard contents
        if (elements != null) {
            // Slots are nulled before the array is dropped because the array may be shared with
            // whoever supplied it.
            for (int n=0; n<elements.length; n++) {
                elements[n] = null;
            }
        }
        elements = null;
        context  = null;
    }

    /**
     * Wrap the elements as an array value.
     * @return array value over this datum
     * @throws java.sql.SQLException
     */
    @Override
    public Object getObject() throws SQLException {
        // Always wraps, even for a null datum, unlike getArray, which returns null then.
        return new ArrayValue(super.connection, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] toObjectArray() {
        if (elements == null) {
            // A null datum reads as an empty array rather than null.
            return new Object[0];
        }
        // Shallow copy: a new array holding the same Datum references.
        Object[] x = new Object[elements.length];
        for (int i = 0; i < x.length; i++) {
            x[i] = elements[i];
        }
        return x;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayValue getArray(int sqlType, Binder binder) {
        if (elements == null) {
            return null;
        }
        return new ArrayValue(super.connection, this);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getString(int scale, Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        // The scalar getters below read only the first element. A null datum gives null, zero or
        // false instead. They need a non-empty array whose first element is not null.
        return elements[0].getString(-1, binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getBigDecimal(Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getBigDecimal(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(Binder binder) throws SQLException {
        if (elements == null) {
            return false;
        }
        return elements[0].getBoolean(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(Binder binder) throws SQLException {
        if (elements == null) {
            return (byte) 0;
        }
        return elements[0].getByte(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes(int sqlType, CharConverter conv, Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getBytes(sqlType, conv, binder);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(Binder binder) throws SQLException {
        if (elements == null) {
            return (short) 0;
        }
        return elements[0].getShort(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(Binder binder) throws SQLException {
        if (elements == null) {
            return 0;
        }
        return elements[0].getInt(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(Binder binder) throws SQLException {
        if (elements == null) {
            return (long) 0;
        }
        return elements[0].getLong(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(Binder binder) throws SQLException {
        if (elements == null) {
            return (float) 0;
        }
        return elements[0].getFloat(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(Binder binder) throws SQLException {
        if (elements == null) {
            return (double) 0;
        }
        return elements[0].getDouble(binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate(int sqlType, Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getDate(sqlType, binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime(int sqlType, Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getTime(sqlType, binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OracleDatum getTimestamp(int targetType, Binder binder) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getTimestamp(targetType, binder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryStream(int code, BaseConnection conn, Binder binder, boolean isChar) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getBinaryStream(code, conn, binder, isChar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reader getCharacterStream(int code, BaseConnection conn, Binder binder, boolean isChar) throws SQLException {
        if (elements == null) {
            return null;
        }
        return elements[0].getCharacterStream(code, conn, binder, isChar);
    }

}
