/*
 * Holds one year-to-month interval as its 5-byte wire form and converts it on request to text or
 * to a total month count as short, int or long. Bytes arrive through readValue, readDefined or
 * writeValue; each sets dataLength, flags null on a negative length, and clears the cache.
 * readValue and readRaw then hand the reader to the ProtocolStep given to setCallback. getShort
 * and getInt narrow getLong's result and throw when it does not fit, and only getString caches,
 * under tag 10. writeTo and readFrom carry the leading precision after the base state.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.jdbc.oraclebase.AccessorState;
import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.BindInfo;
import com.dalretec.jdbc.oraclebase.Binder;
import com.dalretec.jdbc.oraclebase.DefineInfo;
import com.dalretec.jdbc.oraclebase.OracleConnection;
import com.dalretec.jdbc.oraclebase.OracleDataOutput;
import com.dalretec.oracleutil.DigitFormatter;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public class IntervalYearToMonth extends AccessorState implements ValueAccessor {
    /**
     * Leading precision from the bind's getPrecision, passed as the digit width for the year
     * count.
     */
    int leadingPrecision;
    int years;
    int months;
    /**
     * Char buffer of 30 allocated on the first formatInterval call and reused by this instance.
     */
    char[] textBuffer;
    /**
     * Must be set through setCallback before readValue or readRaw, including on copies, which
     * start without one.
     */
    ProtocolStep chain;
    Object cachedValue;
    /**
     * 10 marks a cached String and -1 an empty cache; no other getter here caches.
     */
    int cachedType;
    private static String footprint = "$Revision: #4 $";

    /**
     * Copies the first dataLength bytes, the null flag and the leading precision, but not the
     * cache or chain.
     */
    public IntervalYearToMonth(IntervalYearToMonth other) {
        super(((BaseAccessor)other).context, ((BaseAccessor)other).typeCode, ((AccessorState)other).data.length);
        super.dataLength = ((AccessorState)other).dataLength;
        if (super.dataLength > 0) {
            System.arraycopy(((AccessorState)other).data, 0, super.data, 0, ((AccessorState)other).dataLength);
        }

        ((BaseAccessor)this).isNull = ((BaseAccessor)other).isNull;
        this.leadingPrecision = other.leadingPrecision;
    }

    public IntervalYearToMonth(OracleImplConnection connection, BindInfo bindInfo) {
        // A 5-byte buffer: four bytes for years and one for months, as decodeFields reads them.
        super(((OracleConnection)connection).context, 165, 5);
        this.leadingPrecision = bindInfo.getPrecision();
    }

    public void setCallback(ProtocolStep step) {
        this.chain = step;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        // A negative returned length marks the value as null.
        super.dataLength = reader.readLengthPrefixedRange(super.data, 0, super.data.length);
        // The step runs only after the bytes are stored.
        this.chain.execute(reader);
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        // Clears the previous value's cached string.
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readDefined(PacketReader reader) throws NetException, SQLException {
        this.readValue(reader);
    }

    public void writeValue(Net8DataOutput source, int count) throws NetException, SQLException {
        // count has to fit the 5-byte buffer.
        source.readFully(super.data, 0, count);
        super.dataLength = count;
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readRaw(PacketReader2 reader) throws NetException, SQLException {
        // Skips the value without changing data or the cache, then still runs the callback.
        reader.skipLengthPrefixed();
        this.chain.execute(reader);
    }

    public void reset() {
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        return new IntervalYearToMonth(this);
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        // source must be an IntervalYearToMonth, or the cast below throws after the base state is
        // copied.
        super.copyFrom(source);
        this.leadingPrecision = ((IntervalYearToMonth)source).leadingPrecision;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    @Override
    public void writeTo(OracleDataOutput output) throws SQLException {
        super.writeTo(output);
        // readFrom reads the precision back right after the base state, in this order.
        output.writeInt(this.leadingPrecision);
    }

    @Override
    public void readFrom(DefineInfo input) throws SQLException {
        this.cachedValue = null;
        this.cachedType = -1;
        super.readFrom(input);
        this.leadingPrecision = input.readInt();
    }

    // Years are a big-endian value biased by 2^31; months are offset by 60.
    final void decodeFields() {
        // Example: bytes 80 00 00 02 decode to 2 years after the -2^31 bias, and 7F FF FF FF
        // decode to -1.
        this.years = (super.data[0] & 255) << 24 | (super.data[1] & 255) << 16 | (super.data[2] & 255) << 8 | super.data[3] & 255;
        this.years += -2147483647;
        this.years += -1;
        // Example: 63 gives 3 months and 54 gives -6.
        this.months = super.data[4] - 60;
    }

    final String formatInterval() {
        this.decodeFields();
        if (this.textBuffer == null) {
            this.textBuffer = new char[30];
        }

        int pos = 0;
        int end;
        // The value is negative if either field is, and each field is then negated so magnitudes
        // follow one leading minus.
        if (this.years >= 0 && this.months >= 0) {
            // 43 is '+' and 45 is '-', which also separates years from months in both branches.
            this.textBuffer[pos++] = 43;
            pos = DigitFormatter.appendPadded(this.textBuffer, pos, this.years, this.leadingPrecision);
            this.textBuffer[pos++] = 45;
            // The position after the month digits becomes the string length.
            end = DigitFormatter.append(this.textBuffer, pos, this.months);
        } else {
            this.textBuffer[pos++] = 45;
            pos = DigitFormatter.appendPadded(this.textBuffer, pos, -this.years, this.leadingPrecision);
            this.textBuffer[pos++] = 45;
            end = DigitFormatter.append(this.textBuffer, pos, -this.months);
        }

        return new String(this.textBuffer, 0, end);
    }

    @Override
    public short getShort(Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            // A null value reads as 0 for short, int and long alike.
            return 0;
        } else {
            long value = this.getLong(binder);
            // Example: 2730 years gives 32760 months and fits; 2731 years gives 32772 and throws.
            if (value <= 32767L && value >= -32768L) {
                return (short)((int)value);
            } else {
                // Out-of-range totals raise the binder's error 6104 rather than being wrapped.
                throw binder.createException(6104);
            }
        }
    }

    @Override
    public int getInt(Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return 0;
        } else {
            long value = this.getLong(binder);
            if (value <= 2147483647L && value >= -2147483648L) {
                return (int)value;
            } else {
                throw binder.createException(6104);
            }
        }
    }

    @Override
    public long getLong(Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return 0L;
        } else {
            this.decodeFields();
            // Example: 2 years 3 months gives 27, and -1 year -6 months gives -18, since both
            // fields carry the sign.
            long totalMonths = (long)(this.years * 12 + this.months);
            return totalMonths;
        }
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            // Clearing the sign bit makes -1 and Integer.MAX_VALUE both mean no limit.
            int limit = maxLength & Integer.MAX_VALUE;
            if (limit == Integer.MAX_VALUE) {
                // Only this unlimited path writes the cache; the limited path reads it but never
                // stores.
                if (this.cachedType == 10) {
                    return (String)this.cachedValue;
                } else {
                    String formatted = this.formatInterval();
                    this.cachedValue = formatted;
                    this.cachedType = 10;
                    return formatted;
                }
            } else {
                String text;
                if (this.cachedType == 10) {
                    text = (String)this.cachedValue;
                } else {
                    text = this.formatInterval();
                }

                // Cuts to the first limit characters; a limit of 1 keeps only the sign.
                if (limit < text.length()) {
                    text = text.substring(0, limit);
                }

                return text;
            }
        }
    }
}
