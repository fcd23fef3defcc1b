/*
 * Serializes user-defined type values (collections, structs and their scalar attributes) into a
 * ChunkBuffer as a byte image for binding. writeValue is the entry point at offset 0 and
 * dispatches to writeRecordArray or writeStructValue, which call writeBindValue per element or
 * attribute; writeBindValue recurses back for nested collections and structs. Lengths not known in
 * advance are first written as ZERO_WORD placeholders and overwritten through patchInt after the
 * enclosed bytes exist. Every writer returns the bytes it produced, so callers advance their
 * offsets by that count.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseAccessor;
import com.dalretec.jdbc.oraclebase.DataValue;
import com.dalretec.jdbc.oraclebase.OracleDatum;
import com.dalretec.oracleutil.ChunkBuffer;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Methods to encode an UDT
 *
 */

public class UdtEncoder {
    private static String footprint = "$Revision: #1 $";

    /**
     * Four zero bytes reserved where a length goes, later overwritten by patchInt.
     */
    static final byte[] ZERO_WORD = new byte[] {0,0,0,0};

    /**
     * @return number of bytes written
     */
    public static int writeVarLength(ChunkBuffer sink, int off, int length) throws NetException {
        // Lengths up to 250 take one byte; larger ones get the 0xfe marker and then four length
        // bytes, most significant first, e.g. 300 gives fe 00 00 01 2c and a return of 5.
        if (length <= 250) {
            sink.writeByte(off, (byte)length);
            return 1;
        } else {
            sink.writeByte(off, (byte)0xfe);
            sink.writeByte(off + 1, (byte)(length >> 24));
            sink.writeByte(off + 2, (byte)(length >> 16));
            sink.writeByte(off + 3, (byte)(length >> 8));
            sink.writeByte(off + 4, (byte)length);
            return 5;
        }
    }

    /**
     * @return number of bytes written
     */
    public static int writeBindValue(TypeDescriptor desc, BaseAccessor value, ChunkBuffer sink,
        int off, BindContext ctx, boolean toplevel)
        throws SQLException, NetException {
        // For cases that break to the common tail, l holds the payload length and data keeps index
        // 0 free for a length byte.
        int l = 0;
        int prefix = 0;
        byte[] data = null;

        // Collections get a 0xfe header with a four-byte size placeholder; the array image follows
        // these 5 bytes and the patched size excludes them, so the return adds 5 back.
        if (desc.isArray) { // collection
            sink.writeByte(off, (byte)0xfe); // varlen header
            sink.writeBytes(off + 1, ZERO_WORD); // size
            prefix = 5;

            int k = writeRecordArray((ArrayDatum)value, sink, off + prefix, ctx);
            patchInt(sink, off + 1, k); // set the size
            return k+prefix;
        } else if (desc.isStruct) { // struct value
            // Only a top-level struct gets the outer 0xfe length header; nested struct attributes
            // are written inline with no prefix.
            if (toplevel) {
                sink.writeByte(off, (byte)0xfe); // varlen header
                sink.writeBytes(off + 1, ZERO_WORD); // size
                off += 5;
            }
            int size = writeStructValue((StructValue)value, sink, off, ctx, toplevel);
            if (toplevel) {
                // off has already moved past the 5-byte header, so off-4 is the placeholder just
                // after 0xfe.
                patchInt(sink, off-4, size);
                return size+5;
            }
            return size;
        }

        // Any descriptor that is neither array nor struct is cast to AttributeDescriptor, and
        // flags selects the encoding.
        AttributeDescriptor dds = (AttributeDescriptor)desc;

        switch (dds.flags) {
            case 96: // char
            {
                // The string is taken at the attribute precision, encoded in the attribute charset
                // and written behind a varlen prefix, so the result is prefix bytes plus encoded
                // bytes.
                String str = value.getString(dds.precision, ctx.connection.context.errors);
                byte[] buf = dds.charset.encode(str);
                int w = writeVarLength(sink, off, buf.length);
                sink.writeBytes(off+w, buf, 0, buf.length);
                return w+buf.length;
            }
            case 1: // varchar
            {
                String str = value.getString(dds.precision, ctx.connection.context.errors);
                byte[] buf = dds.charset.encode(str);
                int w = writeVarLength(sink, off, buf.length);
                sink.writeBytes(off+w, buf, 0, buf.length);
                return w+buf.length;
            }
            case 6: // number
            {
                // The number is encoded from index 1, leaving data[0] for its length byte.
                data = new byte[22];
                int rawLength = NumberEncoder.encodeBigDecimal(data, 1, value.getBigDecimal(ctx.connection.context.errors), ctx.connection, ctx.connection.context.errors);
                // The post-increment stores the encoded length in data[0] and then counts that
                // byte too, e.g. a 3-byte encoding writes 4 bytes.
                data[0] = (byte)rawLength++;
                sink.writeBytes(off, data, 0, rawLength);
                return rawLength;
            }
            case 12:
            case 180:
            {
                data = new byte[12];
                OracleDatum od = value.getTimestamp(Types.TIMESTAMP, ctx.connection.context.errors);
                l = DataValue.encodeDate(od, data, 1);
                int frac;
                // Fractional seconds are appended only when nonzero and the attribute has a
                // positive scale; otherwise just the date bytes go out.
                if ((frac=od.getNanos()) > 0 && dds.scale > 0) {
                    l += DataValue.encodeNanos(frac, data, l+1);
                }
                break;
            }
            case 100: // BINARY_FLOAT
                // Buffers are one byte larger than the float or double encoding to hold the length
                // byte.
                data = new byte[5];
                l = DataValue.encodeBinaryFloat(value.getFloat(ctx.connection.context.errors), data, 1);
                break;
            case 101: // BINARY_DOUBLE
                data = new byte[9];
                l = DataValue.encodeBinaryDouble(value.getDouble(ctx.connection.context.errors), data, 1);
                break;
            case 23: // raw
            {
                // Raw bytes are written unchanged behind a varlen prefix.
                byte[] buf = value.getBytes(-1, null, ctx.connection.context.errors);
                int w = writeVarLength(sink, off, buf.length);
                sink.writeBytes(off+w, buf, 0, buf.length);
                return w+buf.length;
            }
            case 113:
            {
                byte[] blobData = value.getBytes(dds.precision, null, ctx.connection.context.errors);
                // The bytes become a LOB through OracleLobStream with this bind context, and only
                // the resulting locator is written, length-prefixed.
                OracleLobStream blob = new OracleLobStream(ctx, null, blobData);

                byte[] locator = blob.locator.getData();
                int w = writeVarLength(sink, off, locator.length);
                sink.writeBytes(off+w, locator, 0, locator.length);
                return w+locator.length;
            }
            case 112:
            {
                // nullable picks the national charset id rather than the database one for the CLOB
                // and is also passed on to ClobImpl.
                short t = (short) (dds.nullable ? ctx.connection.nationalCharsetId : ctx.connection.databaseCharsetId);

                String str = value.getString(dds.precision, ctx.connection.context.errors);
                ClobImpl clob = new ClobImpl(ctx, null, t, dds.nullable, str, null);
                byte[] locator = clob.locator.getData();
                int w = writeVarLength(sink, off+l, locator.length);
                sink.writeBytes(off+w, locator, 0, locator.length);
                return w+locator.length;
            }
            case 109:
            {
                String str = value.getString(dds.precision, ctx.connection.context.errors);
                byte[] buf = dds.charset.encode(str);

                // No varlen prefix here: a fixed 1,0,0,0,4 header then the encoded text, the same
                // header writeStructValue puts before XML text, so the return is 5 plus the text
                // length.
                sink.writeByte(off++, (byte)1);
                sink.writeByte(off++, (byte)0);
                sink.writeByte(off++, (byte)0);
                sink.writeByte(off++, (byte)0);
                sink.writeByte(off++, (byte)4);
                sink.writeBytes(off, buf, 0, buf.length);

                return 5+buf.length;
            }
            case 181: // TIMESTAMPTZ
            {
                data = new byte[14];
                OracleImplConnection ocon = ctx.connection;
                // Type code 180 takes the timestamp path with session time zone conversion; any
                // other value is read as a string and parsed with its own zone.
                if (value.getTypeCode() == 180) { // was set from a java.sql.Timestamp
                    OracleDatum dt = ocon.toSessionTimeZone(value.getTimestamp(Types.TIMESTAMP, ctx.connection.context.errors));
                    l = DataValue.encodeDate(dt, data, 1);
                    int frac = 0;
                    // This case only runs with flags 181, so the condition always holds and nanos
                    // are written even when zero.
                    if ((frac = dt.getNanos()) > 0 && dds.scale > 0 || dds.flags == 181) {
                        l += DataValue.encodeNanos(frac, data, l+1);
                    }
                    if (dds.flags == 181) { // add tz encoding
                        // Zone offsets go into fixed slots 12 and 13 as 20 minus the hour offset
                        // and 60 minus the minute offset, adding 2 to the payload length.
                        data[12] = (byte)(20-ocon.getZoneHourOffset());
                        data[13] = (byte)(60-ocon.getZoneMinuteOffset());
                        l += 2;
                    }
                    break;
                } else {
                    // XXX setObject with a string?
                    String str = value.getString(-1, ctx.connection.context.errors);
                    int tz[] = new int[2];
                    // parseTimestampWithZone fills tz with hour and minute offsets, stored after
                    // the nanos biased by 20 and 60; index l+1 skips the length byte at 0.
                    OracleDatum dt = ocon.parseTimestampWithZone(str, tz);
                    l = DataValue.encodeDate(dt, data, 1);
                    l += DataValue.encodeNanos(dt.getNanos(), data, l+1);
                    data[l++ +1] = (byte)(20+tz[0]);
                    data[l++ +1] = (byte)(60+tz[1]);
                    break;
                }
            }
            case 231: // TIMESTAMPLTZ
            {
                data = new byte[14];
                OracleDatum dt = value.getTimestamp(Types.TIMESTAMP, ctx.connection.context.errors);
                OracleImplConnection ocon = ctx.connection;
                // Converted to the local time zone and written as date plus nanos, with no zone
                // bytes.
                dt = ocon.toLocalTimeZone(dt);
                l = DataValue.encodeDate(dt, data, 1);
                l += DataValue.encodeNanos(dt.getNanos(), data, l+1);
                break;
            }
            default:
                System.out.println("Unhandled type:" + dds.flags);
        }

        // Common tail: data[0] gets the payload length and l is bumped to include it, e.g. a
        // 7-byte date payload writes 8 bytes.
        data[0] = (byte)l++;
        sink.writeBytes(off, data, 0, l);

        return l;
    }

    /**
     * @return number of bytes written
     */
    public static int writeRecordArray(ArrayDatum value, ChunkBuffer sink, int off, BindContext ctx)
        throws SQLException, NetException {
        int o = off;

        // Ten-byte header: 0x88 and 1 mark array metadata, 0xfe and a placeholder at off+3 hold
        // the total length, then 1,1,0.
        sink.writeByte(off, (byte)0x88); // METADATA
        sink.writeByte(off+1, (byte)1); // array
        sink.writeByte(off+2, (byte)0xfe); // full length
        sink.writeBytes(off+3, ZERO_WORD); // nsize
        sink.writeByte(off+7, (byte)1);
        sink.writeByte(off+8, (byte)1);
        sink.writeByte(off+9, (byte)0);
        off += 10;
        off += writeVarLength(sink, off, value.elements.length);
        for (int k=0; k < value.elements.length; k++) {
            BaseAccessor field = value.elements[k];
            // Non-null elements are written as top-level values of the element type, so struct
            // elements carry their own 0xfe header; null or missing elements take one 0xff byte.
            if (field != null && !field.isNull) {
                off += writeBindValue(value.context.elementType, field, sink, off, ctx, true);
            } else {
                sink.writeByte(off, (byte)-1);
                off += 1;
            }
        }

        // The length counts from the 0x88 byte: an empty array is 10 header bytes plus a 1-byte
        // count, so 11 is patched at o+3 and returned.
        off = off - o; // total length
        patchInt(sink, o+3, off); // update length
        return off;
    }

    public static void patchInt(ChunkBuffer sink, int off, int len) throws NetException {
        // Called once the enclosed bytes are written, to replace the caller's ZERO_WORD
        // placeholder with the final length.
        sink.writeInt(off, len);
    }

    /**
     * @return number of bytes written
     */
    public static int writeStructValue(StructValue value, ChunkBuffer sink, int off, BindContext ctx, boolean toplevel)
        throws SQLException, NetException {
        int startOffset = off;

        int sz = value.descriptor.attributes.size();
        int sizeOff = 0;
        // A struct with no attributes is treated as XML text held in columns[0]; otherwise only
        // top-level structs get the 0x84 header and size placeholder.
        if (toplevel || sz == 0) {
            boolean isXmlType = sz == 0;
            if (isXmlType) {
                sink.writeByte(off++, (byte)0x85); // METADATA
                sink.writeByte(off++, (byte)1);
                BaseAccessor field = value.columns[0];
                byte[] buf = null;
                if (field != null && !field.isNull) {
                    String str = field.getString(-1, ctx.connection.context.errors);
                    buf = ctx.connection.charsetConverter.encode(str);
                    // The short length byte counts the whole image from 0x85: 2 header bytes,
                    // itself, the 5-byte prefix and the text, e.g. 10 text bytes give 18; longer
                    // text uses 0xfe and a four-byte text length plus 12.
                    if (buf.length < 238) {
                        sink.writeByte(off++, (byte)(buf.length + 8));
                    } else {
                        sink.writeByte(off++, (byte)0xfe);
                        sink.writeInt(off, buf.length + 12);
                        off += 4;
                    }
                } else {
                    sink.writeByte(off++, (byte)9);
                }
                if (buf == null) {
                    sink.writeByte(off++, (byte)0xff);
                } else {
                    sink.writeByte(off++, (byte)1);
                    sink.writeByte(off++, (byte)0);
                    sink.writeByte(off++, (byte)0);
                    sink.writeByte(off++, (byte)0);
                    sink.writeByte(off++, (byte)4);
                    sink.writeBytes(off, buf, 0, buf.length);
                    off += buf.length;
                }
                return off - startOffset;
            } else {
                sink.writeByte(off++, (byte)0x84); // METADATA
                sink.writeByte(off++, (byte)1);
                sink.writeByte(off++, (byte)0xfe); // full length
                // sizeOff marks the placeholder for the final patch; it stays 0 for nested
                // structs, which are never patched.
                sizeOff = off;
                sink.writeBytes(off, ZERO_WORD); // total size
                off += 4;
            }
        }

        // Attributes are written in descriptor order, with columns indexed by the same position as
        // descriptor.attributes.
        for (int k=0; k < value.columns.length; k++) {
            AttributeDescriptor desc = (AttributeDescriptor)value.descriptor.attributes.get(k);

            BaseAccessor field = value.columns[k];
            boolean isNull = field == null || field.isNull;
            if (isNull) {
                // struct attributes use a different null marker
                if (desc.isStruct) {
                    // A null struct attribute is marked 0xfd, any other null attribute 0xff, each
                    // one byte.
                    sink.writeByte(off++, (byte)0xfd);
                } else {
                    sink.writeByte(off++, (byte)0xff);
                }
                continue;
            }

            // Non-null attributes recurse with toplevel false, so nested structs appear inline
            // without a header or length fields.
            int w = writeBindValue(desc, field, sink, off, ctx, false);
            off += w;
        }

        // The total counts from startOffset, including the 7-byte header when one was written.
        off = off - startOffset; // total length

        if (toplevel) {
            patchInt(sink, sizeOff, off);
        }
        // update length

        return off;
    }

    public static int writeValue(BaseAccessor value, ChunkBuffer sink, BindContext ctx)
        throws NetException, SQLException {
        int ret = 0;
        // Writes from offset 0 of the sink; a null value writes nothing and returns 0.
        if (value == null) {
            ret = 0;
        } else if (value instanceof ArrayDatum) {
            ret = writeRecordArray((ArrayDatum)value, sink, 0, ctx);
        } else if (value instanceof StructValue){
            StructValue ostruct = (StructValue)value;
            // XMLTYPE structs pass toplevel false and get no 0x84 header or size patch, while any
            // zero-attribute struct still takes the 0x85 path.
            ret = writeStructValue(ostruct, sink, 0,  ctx, !ostruct.descriptor.typeName.equals("XMLTYPE"));
        } else {
            throw new SQLException("Invalid object");
        }

        return ret;
    }
}
