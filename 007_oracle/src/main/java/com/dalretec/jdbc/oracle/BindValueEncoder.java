/*
 * Serializes JDBC bind values into a LobLocator buffer at an offset the caller gives, and each
 * method returns how many bytes it wrote so the caller can advance its own offset. writeBind is
 * the entry point: a BindRow goes to writeRow and a BindArray to writeBindDescriptors. Both hand
 * each non-null element to writeBindValue, which recurses back into them for array and struct
 * types. Variable-size sections start with a 254 marker and four zero bytes, which writeIntAt
 * patches once the contents are known. So each placeholder must be written before its contents and
 * patched after them.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BindValue;
import com.dalretec.jdbc.oraclebase.OracleNumber;
import com.dalretec.jdbc.oraclebase.OracleStatementHandle;
import com.dalretec.oracleutil.LobLocator;
import com.dalretec.oracleutil.OracleSqlException;

import java.sql.SQLException;

public class BindValueEncoder
{
    /**
     * Placeholder for a four-byte size field; each copy written here is later overwritten through
     * writeIntAt at the remembered offset.
     */
    static final byte[] zeroBytes = {0,0,0,0};

    /**
     * writeBindValue switches on maxLength as a type code, so 112 sends a value with this
     * descriptor to the ClobStream locator branch, and the 1 set below sends it to the
     * character-string branch.
     */
    public static NumericTypeDescriptor clobBind = new NumericTypeDescriptor();
    public static NumericTypeDescriptor varcharBind = new NumericTypeDescriptor();

    static
    {
        clobBind.maxLength = 112;

        varcharBind.maxLength = 1;
    }

    // Lengths up to 250 take one byte; longer ones are written as 254 followed by four bytes.
    public static int writeLength(LobLocator buffer,int i, int j)
        throws OracleSqlException
    {
        // k is the prefix size, which the caller adds to its own offset; i is a local copy, so the
        // caller's position does not move. For j = 300 the bytes are 254, 0, 0, 1, 44 and the
        // result is 5; for j = 250 the single byte 250 is written and the result is 1.
        int k = 0;
        if(j <= 250)
            k = 1;
        else
            k = 5;
        if(k == 1)
        {
            buffer.writeByte(i++, (byte)j);
        } else
        {
            buffer.writeByte(i++, (byte)254);
            buffer.writeByte(i++, (byte)(j >> 24));
            buffer.writeByte(i++, (byte)(j >> 16));
            buffer.writeByte(i++, (byte)(j >> 8));
            buffer.writeByte(i++, (byte)j);
        }
        return k;
    }

    /**
     * Writes one value at offset i and returns its total size. Arrays and structs recurse. Any
     * other type is a NumericTypeDescriptor whose maxLength picks the encoding, and most scalar
     * branches fill a scratch array whose first byte is the payload length.
     */
    public static int writeBindValue(DataTypeDescriptor type, BindValue value, LobLocator buffer,
                                                int i,ConnectionContext context,boolean withHeader)
        throws SQLException,OracleSqlException
    {
        int k = 0;
        byte data[] = null;
        // Array: a 254 marker, a four-byte size slot, then the row. After the slot i already
        // points past it, so i - 4 is the slot, and the + 5 adds the marker and slot that
        // writeRow's size does not count.
        if(type.isArray)
        {
            buffer.writeByte(i++,  (byte)254);
            buffer.writeBytes(i, zeroBytes);
            i += 4;
            k = writeRow((BindRow)value, buffer, i,context);
            writeIntAt(buffer, i - 4, k);
            return k + 5;
        }
        if(type.isStruct)
        {
            // The header appears only when withHeader is set; writeBindDescriptors passes false
            // for its elements, so nested structs are written inline without a marker or size
            // slot.
            if(withHeader)
            {
                buffer.writeByte(i++, (byte)254);
                buffer.writeBytes(i, zeroBytes);
                i += 4;
            }
            int l = writeBindDescriptors((BindArray)value, buffer, i,context,withHeader);
            if(withHeader)
            {
                writeIntAt(buffer, i - 4, l);
                return l + 5;
            } else
            {
                return l;
            }
        }
        // A type that is neither array nor struct must be a NumericTypeDescriptor, or this cast
        // throws ClassCastException.
        NumericTypeDescriptor desc = (NumericTypeDescriptor)type;
        switch(desc.maxLength)
        {
        case 112:
        {
            // The nullable flag picks the national character set over the database character set,
            // here and in both string branches below.
            short charsetId = desc.nullable ? context.serverInfo.nationalCharsetId : context.serverInfo.databaseCharsetId;
            String s = value.getString(desc.precision,context.session.settings);
            byte[] locator = new ClobStream(context, null, charsetId, desc.nullable, s, null).locator;
            // k is still 0 at this point, so the prefix lands at i and the locator follows right
            // after it.
            int prefixLength = writeLength(buffer, i + k, locator.length);
            buffer.writeBytes(i + prefixLength, locator, 0, locator.length);
            return locator.length + prefixLength;
        }
        case 100:
            // Index 0 is kept for the length byte filled in after the switch, so each
            // scratch-array branch encodes from index 1.
            data = new byte[5];
            k = NumberEncoder.writeInt(value.getInt(context.session.settings),data, 1);
            break;

        case 181:
            data = new byte[14];
            OracleImplConnection connection = (OracleImplConnection)((OracleStatementHandle)context).connection;
            // 93 is the java.sql.Types code for TIMESTAMP; other values are parsed from their text
            // form instead.
            if(value.getTypeCode() == 93)
            {
                OracleNumber adjusted = connection.adjustNumber(value.getNumber(93,context.session.settings));
                k = NumberEncoder.writeNumber(adjusted, data, 1);
                int adjustedExponent;
                // Inside this case maxLength is always 181, so the exponent is appended whatever
                // its sign, and the two offset bytes below are always added.
                if(((adjustedExponent = adjusted.getExponent()) > 0 && desc.radix > 0) || desc.maxLength == 181)
                {
                    k += NumberEncoder.writeInt(adjustedExponent, data, k + 1);
                }
                if(desc.maxLength == 181)
                {
                    // offset bytes are stored with a bias of 20 and 60
                    data[12] = (byte)(20 - connection.getHourOffset());
                    // A minute offset of 30 stores 30 here. data[12] and data[13] are fixed
                    // positions that do not follow k, and k += 2 counts them.
                    data[13] = (byte)(60 - connection.getMinuteOffset());
                    k += 2;
                }
            } else
            {
                String numberText = value.getString(-1,context.session.settings);
                // parseNumber fills the two offsets. Below they are stored with 20 and 60 added,
                // not subtracted as in the timestamp branch.
                int offsets[] = new int[2];
                OracleNumber parsed = connection.parseNumber(numberText, offsets);
                int numberLength = NumberEncoder.writeNumber(parsed, data, 1);
                // end counts the bytes written after index 0, so data[end + 1] is the next free
                // slot. If the number takes 7 bytes and the exponent 4, end is 11, the offsets go
                // to data[12] and data[13], and k ends at 13.
                int end = numberLength + NumberEncoder.writeInt(parsed.getExponent(), data, numberLength + 1);
                data[end++ + 1] = (byte)(20 + offsets[0]);
                data[end++ + 1] = (byte)(60 + offsets[1]);
                k = end;
            }
            break;

        case 23:
        {
            // Raw bytes get a writeLength prefix and skip the length byte added after the switch;
            // the CLOB, raw LOB, string and 109 branches also return early in the same way.
            data = value.getBytes(-1,context.session.settings);
            int prefixLength = writeLength(buffer, i, data.length);
            buffer.writeBytes(i + prefixLength, data, 0, data.length);
            return data.length + prefixLength;
        }
        case 113:
        {
            byte rawBytes[] = value.getBytes(desc.precision,context.session.settings);
            RawLobStream stream = new RawLobStream(context, null, rawBytes);
            byte[] encoded = stream.bytes;
            int prefixLength = writeLength(buffer, i, encoded.length);
            buffer.writeBytes(i + prefixLength, encoded, 0, encoded.length);
            return encoded.length + prefixLength;
        }
        case 1:
        case 96:
        {
            String s = value.getString(desc.precision,context.session.settings);
            byte encoded[];
            if(desc.nullable)
                encoded = context.session.getCharsets().getNationalCharset().encode(s);
            else
                encoded = context.session.getCharsets().getDatabaseCharset().encode(s);
            int prefixLength = writeLength(buffer, i, encoded.length);
            buffer.writeBytes(i + prefixLength, encoded, 0, encoded.length);
            return encoded.length + prefixLength;
        }
        case 109:
        {
            String s = value.getString(desc.precision,context.session.settings);
            byte encoded[];
            if(desc.nullable)
                encoded = context.session.getCharsets().getNationalCharset().encode(s);
            else
                encoded = context.session.getCharsets().getDatabaseCharset().encode(s);
            // A fixed five-byte header 1, 0, 0, 0, 4 precedes the text, with no length prefix, and
            // the result is the text length plus 5; writeBindDescriptors writes the same header
            // for a -123 array.
            buffer.writeByte(i++, (byte)1);
            buffer.writeByte(i++, (byte)0);
            buffer.writeByte(i++, (byte)0);
            buffer.writeByte(i++, (byte)0);
            buffer.writeByte(i++, (byte)4);
            buffer.writeBytes(i, encoded, 0, encoded.length);
            return encoded.length + 5;
        }
        case 12:
        case 180:
            data = new byte[12];
            OracleNumber number = value.getNumber(93,context.session.settings);
            k = NumberEncoder.writeNumber(number, data, 1);
            int exponent;
            // The exponent is added only when it and the descriptor's radix are both positive;
            // otherwise k covers only the number's bytes.
            if((exponent = number.getExponent()) > 0 && desc.radix > 0)
                k += NumberEncoder.writeInt(exponent, data, k + 1);
            break;

        case 231:
            data = new byte[14];
            OracleNumber source = value.getNumber(93,context.session.settings);
            // Unlike cases 12 and 180, the converted number's exponent is always appended.
            OracleNumber converted = ((OracleImplConnection)((OracleStatementHandle)context).connection).convertNumber(source);
            k = NumberEncoder.writeNumber(converted, data, 1);
            k += NumberEncoder.writeInt(converted.getExponent(), data, k + 1);
            break;

        case 6:
            data = new byte[22];
            // DateEncoder writes from index 1, and its return value becomes the payload length.
            k = DateEncoder.write(data, 1, value.getLength(context.session.settings),context.serverInfo,context.session.settings);
            break;

        case 101:
            long longValue = value.getLong(context.session.settings);
            data = new byte[9];
            k = NumberEncoder.writeLong(longValue, data, 1);
            break;

        default:
            // data stays null here, so the length write below throws NullPointerException for an
            // unhandled code.
            System.out.println("Unhandled type:" + desc.maxLength);
            break;
        }
        // first byte holds the length of the value that follows
        data[0] = (byte)k++;
        // k now includes the length byte, so k bytes are copied and returned: a 4-byte payload
        // stores 4 in data[0] and returns 5.
        buffer.writeBytes(i, data, 0, k);
        return k;
    }

    /**
     * Writes the marker 136, then 1, then a 254 plus a four-byte size slot, then the bytes 1, 1,
     * 0, then the element count with a writeLength prefix. Each element follows, all using the
     * row's single element type, and the method returns the size measured from start.
     */
    public static int writeRow(BindRow row, LobLocator buffer, int i, ConnectionContext context)
            throws SQLException, OracleSqlException
    {
        int countLength=0;
        int start = i;
        buffer.writeByte(i++, (byte) 136);
        buffer.writeByte(i++, (byte) 1);
        buffer.writeByte(i++, (byte) 254);
        int sizeOffset = i;
        buffer.writeBytes(i, BindValueEncoder.zeroBytes);
        i += 4;
        buffer.writeByte(i++, (byte) 1);
        buffer.writeByte(i++, (byte) 1);
        buffer.writeByte(i++, (byte) 0);
        countLength = writeLength(buffer, i, row.values.length);
        i += countLength;
        for(int k = 0; k < row.values.length; k++)
        {
            BindValue element = row.values[k];
            // A null slot, or a value whose isNull is true, becomes a single 255 byte; other
            // values carry their own 254 header because withHeader is true.
            if(element != null && !element.isNull())
                i += writeBindValue(row.rowDescriptor.type, element, buffer, i,context,true);
            else
                buffer.writeByte(i++,  (byte) 255);
        }

        int size = i - start;
        // The patched size covers everything from start, including the 136 marker and the size
        // slot itself.
        writeIntAt(buffer, sizeOffset, size);
        return size;
    }

    /**
     * Patches the int j at offset i through buffer.writeInt; each size placeholder in this class
     * is filled in through here.
     */
    public static void writeIntAt(LobLocator buffer, int i, int j)
    throws OracleSqlException
    {
        buffer.writeInt( i, j);
    }

    public static int writeBindDescriptors(BindArray array, LobLocator buffer, int i, ConnectionContext context, boolean withHeader)
    throws SQLException, OracleSqlException
    {
        int start = i;
        // -124 marks a descriptor that has element types; an empty element list gives -123, which
        // is encoded as a single string taken from values[0].
        byte header = array.elementDescriptor.elements.size() != 0 ? (byte)-124 : (byte)-123;
        int sizeOffset = 0;
        // A -123 array always writes its header, even when withHeader is false, as it is for
        // XMLTYPE from writeBind.
        if(withHeader || header == -123)
        {
            buffer.writeByte(i++, header);
            buffer.writeByte(i++, (byte)1);
            if(header == -123)
            {
                Object element;
                element = array.values[0];
                byte encoded[] = null;
                if(element != null && !((BindValue)(element)).isNull())
                {
                    String text = ((BindValue)(element)).getString(-1,context.session.settings);
                    encoded = context.session.getCharsets().getDatabaseCharset().encode(text);
                    // The length byte is the text length plus 8; from 238 bytes up it becomes 254
                    // and a four-byte value of the text length plus 12. A 10-byte text writes 18,
                    // then 1, 0, 0, 0, 4, then the 10 bytes.
                    if(encoded.length < 238)
                    {
                        buffer.writeByte(i++, (byte)(encoded.length + 8));
                    } else
                    {
                        buffer.writeByte(i++, (byte)254);
                        buffer.writeInt(i, encoded.length + 12);
                        i += 4;
                    }
                } else
                {
                    // A null value writes 9 and then the single 255 byte below.
                    buffer.writeByte(i++, (byte)9);
                }
                if(encoded == null)
                {
                    buffer.writeByte(i++, (byte)255);
                } else
                {
                    buffer.writeByte(i++, (byte)1);
                    buffer.writeByte(i++, (byte)0);
                    buffer.writeByte(i++, (byte)0);
                    buffer.writeByte(i++, (byte)0);
                    buffer.writeByte(i++, (byte)4);
                    buffer.writeBytes(i, encoded, 0, encoded.length);
                    i += encoded.length;
                }
                // The -123 form returns here, so neither the element loop nor the size patch
                // applies to it.
                return i - start;
            }
            // sizeOffset is set only on this path, where withHeader is true, and that is also the
            // only case in which it is patched below.
            buffer.writeByte(i++, (byte)254);
            sizeOffset = i;
            buffer.writeBytes(i, zeroBytes);
            i += 4;
        }
        for(int k = 0; k < array.values.length; k++)
        {
            // Each value takes the type at the same index in elementDescriptor.elements, so the
            // list needs at least values.length entries.
            DataTypeDescriptor elementType = (DataTypeDescriptor)array.elementDescriptor.elements.get(k);
            BindValue item = array.values[k];
            // A null struct element is written as 253 and any other null as 255; non-null values
            // are nested without a header.
            if(item != null && !item.isNull())
                i += writeBindValue(elementType, item, buffer, i,context,false);
            else
            if(elementType.isStruct)
                buffer.writeByte(i++, (byte)253);
            else
                buffer.writeByte(i++, (byte)255);
        }

        int size = i - start;
        if(withHeader)
            writeIntAt( buffer, sizeOffset, size);
        return size;
    }

    /**
     * Always encodes from offset 0 and returns the byte count. A null value writes nothing and
     * returns 0, and any object other than a BindRow or BindArray throws SQLException.
     */
    public static int  writeBind(BindValue value, LobLocator buffer,ConnectionContext context)
        throws OracleSqlException,SQLException
    {
        int i = 0;
        if(value == null)
            i = 0;
        else
        if((value) instanceof BindRow)
            i = writeRow((BindRow)value, buffer, 0,context);
        else
        if((value) instanceof BindArray)
        {
            BindArray array = (BindArray)value;
            // Arrays whose element type is named XMLTYPE are written without the 254 size header.
            i = writeBindDescriptors(array, buffer, 0,context,!array.elementDescriptor.typeName.equals("XMLTYPE"));
        } else
        {
            throw new SQLException("Invalid object");
        }
        return i;
    }

}
