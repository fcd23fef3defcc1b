/*
 * Holds one day-to-second interval as its 11-byte wire form and converts it on request to text, a
 * double count of days, or a BigDecimal. Bytes arrive through readValue, readDefined or
 * writeValue; each sets dataLength, flags null when that length is negative, and clears the cached
 * conversion. readValue and readRaw then pass the reader on to the ProtocolStep given to
 * setCallback. Each uncached getter runs decodeFields again, and cachedValue with cachedType keeps
 * the most recent String or BigDecimal. writeTo and readFrom carry both precisions after the base
 * state, in the same order.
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

import java.math.BigDecimal;
import java.sql.SQLException;

public class IntervalDayToSecond extends AccessorState implements ValueAccessor {
    /**
     * Leading precision from the bind's getPrecision; formatInterval passes it as the digit width
     * for the day count.
     */
    int leadingPrecision;
    /**
     * Fractional precision from the bind's getScale; formatInterval keeps at most this many of the
     * nanosecond digits.
     */
    int fractionalPrecision;
    /**
     * The decoded fields hold valid values only right after decodeFields; every getter calls it
     * again rather than trusting earlier values.
     */
    int days;
    int hours;
    int minutes;
    int seconds;
    int nanos;
    /**
     * Char buffer of 30 allocated on the first formatInterval call and reused by later calls on
     * this instance.
     */
    char[] textBuffer;
    /**
     * Runs after each wire read. It must be set with setCallback before readValue or readRaw, and
     * that includes copies, which do not inherit it.
     */
    ProtocolStep chain;
    Object cachedValue;
    /**
     * Tag for cachedValue: 8 is a BigDecimal, 10 a String, and -1 an empty cache. A new instance
     * starts at 0, which matches no tag.
     */
    int cachedType;
    public static long NANOS_PER_SECOND = 1000000000L;
    /**
     * Nanoseconds per day, 86400 * 1e9 = 8.64e13, computed in the static block from
     * NANOS_PER_SECOND.
     */
    public static double nanosPerDay;
    private static String footprint;

    /**
     * Copies only the first dataLength bytes into a buffer of the source's size, along with the
     * null flag and both precisions. The cache and chain are not copied.
     */
    public IntervalDayToSecond(IntervalDayToSecond other) {
        super(((BaseAccessor)other).context, ((BaseAccessor)other).typeCode, ((AccessorState)other).data.length);
        super.dataLength = ((AccessorState)other).dataLength;
        if (super.dataLength > 0) {
            System.arraycopy(((AccessorState)other).data, 0, super.data, 0, ((AccessorState)other).dataLength);
        }

        ((BaseAccessor)this).isNull = ((BaseAccessor)other).isNull;
        this.leadingPrecision = other.leadingPrecision;
        this.fractionalPrecision = other.fractionalPrecision;
    }

    public IntervalDayToSecond(OracleImplConnection connection, BindInfo bindInfo) {
        // The last argument sizes the buffer at the 11 bytes decodeFields reads: four for days,
        // one each for hours, minutes and seconds, and four for nanos.
        super(((OracleConnection)connection).context, 166, 11);
        this.leadingPrecision = bindInfo.getPrecision();
        this.fractionalPrecision = bindInfo.getScale();
    }

    public void setCallback(ProtocolStep step) {
        this.chain = step;
    }

    public void readValue(PacketReader reader) throws NetException, SQLException {
        // The returned length becomes dataLength, and a negative value is how a SQL null shows up
        // two lines below.
        super.dataLength = reader.readLengthPrefixedRange(super.data, 0, super.data.length);
        this.chain.execute(reader);
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        // Drops any conversion of the previous value so getters cannot return stale results.
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readDefined(PacketReader reader) throws NetException, SQLException {
        this.readValue(reader);
    }

    /**
     * Fills data with count bytes from source, so count has to fit the 11-byte buffer.
     */
    public void writeValue(Net8DataOutput source, int count) throws NetException, SQLException {
        source.readFully(super.data, 0, count);
        super.dataLength = count;
        ((BaseAccessor)this).isNull = super.dataLength < 0;
        this.cachedValue = null;
        this.cachedType = -1;
    }

    public void readRaw(PacketReader2 reader) throws NetException, SQLException {
        // Consumes the value without touching data, dataLength or the cache, then still runs the
        // callback.
        reader.skipLengthPrefixed();
        this.chain.execute(reader);
    }

    public void reset() {
    }

    @Override
    public BaseAccessor copy() throws SQLException {
        return new IntervalDayToSecond(this);
    }

    @Override
    public void copyFrom(BaseAccessor source) throws SQLException {
        // The casts below require source to be an IntervalDayToSecond. Otherwise a
        // ClassCastException is thrown after the base state has already been copied.
        super.copyFrom(source);
        this.cachedValue = null;
        this.cachedType = -1;
        this.leadingPrecision = ((IntervalDayToSecond)source).leadingPrecision;
        this.fractionalPrecision = ((IntervalDayToSecond)source).fractionalPrecision;
    }

    @Override
    public void writeTo(OracleDataOutput output) throws SQLException {
        super.writeTo(output);
        // The precisions follow the base state, and readFrom reads them back in this same order,
        // leading precision first.
        output.writeInt(this.leadingPrecision);
        output.writeInt(this.fractionalPrecision);
    }

    @Override
    public void readFrom(DefineInfo input) throws SQLException {
        this.cachedValue = null;
        this.cachedType = -1;
        super.readFrom(input);
        this.leadingPrecision = input.readInt();
        this.fractionalPrecision = input.readInt();
    }

    // Days and nanoseconds are big-endian values biased by 2^31; hours, minutes and seconds are offset by 60.
    final void decodeFields() {
        // Example: bytes 80 00 00 05 form the int 0x80000005, and adding -2^31 in the next two
        // steps wraps it to 5 days. Bytes 7F FF FF FF decode to -1.
        this.days = (super.data[0] & 255) << 24 | (super.data[1] & 255) << 16 | (super.data[2] & 255) << 8 | super.data[3] & 255;
        this.days += -2147483647;
        this.days += -1;
        // The byte is signed but within range, so 63 gives 3 hours and 57 gives -3.
        this.hours = super.data[4] - 60;
        this.minutes = super.data[5] - 60;
        this.seconds = super.data[6] - 60;
        this.nanos = (super.data[7] & 255) << 24 | (super.data[8] & 255) << 16 | (super.data[9] & 255) << 8 | super.data[10] & 255;
        this.nanos += -2147483647;
        this.nanos += -1;
    }

    final String formatInterval() {
        this.decodeFields();
        if (this.textBuffer == null) {
            this.textBuffer = new char[30];
        }

        int pos = 0;
        int end;
        // A value counts as positive only if all five fields are non-negative. Otherwise every
        // field is negated and printed as a magnitude after one leading minus.
        if (this.days >= 0 && this.hours >= 0 && this.minutes >= 0 && this.seconds >= 0 && this.nanos >= 0) {
            // The character codes are 43 for '+', 32 for space, 58 for ':' and 46 for '.'.
            this.textBuffer[pos++] = 43;
            pos = DigitFormatter.appendPadded(this.textBuffer, pos, this.days, this.leadingPrecision);
            this.textBuffer[pos++] = 32;
            pos = DigitFormatter.append(this.textBuffer, pos, this.hours);
            this.textBuffer[pos++] = 58;
            pos = DigitFormatter.append(this.textBuffer, pos, this.minutes);
            this.textBuffer[pos++] = 58;
            pos = DigitFormatter.append(this.textBuffer, pos, this.seconds);
            this.textBuffer[pos++] = 46;
            // Example: nanos 120000000 padded to nine digits with fractionalPrecision 3 gives end
            // - pos = 9 > 3, so end moves back and only '120' remains.
            end = DigitFormatter.appendPadded(this.textBuffer, pos, this.nanos, 9);
            if (end - pos > this.fractionalPrecision) {
                end = pos + this.fractionalPrecision;
            }
        } else {
            this.textBuffer[pos++] = 45;
            pos = DigitFormatter.appendPadded(this.textBuffer, pos, -this.days, this.leadingPrecision);
            this.textBuffer[pos++] = 32;
            pos = DigitFormatter.append(this.textBuffer, pos, -this.hours);
            this.textBuffer[pos++] = 58;
            pos = DigitFormatter.append(this.textBuffer, pos, -this.minutes);
            this.textBuffer[pos++] = 58;
            pos = DigitFormatter.append(this.textBuffer, pos, -this.seconds);
            this.textBuffer[pos++] = 46;
            end = DigitFormatter.appendPadded(this.textBuffer, pos, -this.nanos, 9);
            if (end - pos > this.fractionalPrecision) {
                end = pos + this.fractionalPrecision;
            }
        }

        // Only the first end characters become the string, which drops the cut fraction digits.
        return new String(this.textBuffer, 0, end);
    }

    @Override
    public double getDouble(Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            // A null value reads as 0.0, the same as a zero interval.
            return (double)0.0F;
        } else {
            this.decodeFields();
            // Example: 12 hours and zero minutes, seconds and nanos give 12 * 3600 * 1e9 = 4.32e13
            // ns; divided by 8.64e13 that is 0.5, so 1 day returns 1.5. Negative fields yield a
            // negative fraction.
            long nanosOfDay = (long)(this.hours * 60 * 60) * NANOS_PER_SECOND + (long)(this.minutes * 60) * NANOS_PER_SECOND + (long)this.seconds * NANOS_PER_SECOND + (long)this.nanos;
            double fraction = (double)nanosOfDay / nanosPerDay;
            return (double)this.days + fraction;
        }
    }

    @Override
    public BigDecimal getBigDecimal(Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else if (this.cachedType == 8) {
            return (BigDecimal)this.cachedValue;
        } else {
            // The decimal is built from the double, so it carries the double's exact binary value
            // rather than a rounded decimal.
            BigDecimal decimal = new BigDecimal(this.getDouble(binder));
            this.cachedValue = decimal;
            this.cachedType = 8;
            return decimal;
        }
    }

    @Override
    public String getString(int maxLength, Binder binder) throws SQLException {
        if (((BaseAccessor)this).isNull) {
            return null;
        } else {
            // Clearing the sign bit maps both -1 and Integer.MAX_VALUE to the unlimited case.
            int limit = maxLength & Integer.MAX_VALUE;
            if (limit == Integer.MAX_VALUE) {
                // Only the unlimited path stores the formatted text. The limited path below reads
                // the cache but never writes it.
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

                // Truncates by characters; for example, a limit of 1 keeps just the sign.
                if (limit < text.length()) {
                    text = text.substring(0, limit);
                }

                return text;
            }
        }
    }

    static {
        // 86400 seconds widened to long before multiplying by NANOS_PER_SECOND, then stored as a
        // double for the division in getDouble.
        nanosPerDay = (double)((long)(24 * 60 * 60) * NANOS_PER_SECOND);
        footprint = "$Revision: #4 $";
    }
}
