/*
 * Converts between JDBC values and the DRDA CLOB wire form. The constructor picks a 32777 or 32772
 * wire type from the owner's release, and setDefaults sizes descriptors to match. readValue fills
 * a Db2ClobLocator from inline character data or an 8-byte locator, then sends or queues a request
 * for the rest of the LOB. Each write method first turns its Java value into a string
 * (storeString) or bytes (storeBytes); these store the result in descriptor.value, which
 * writeLobLength or the byte writers then read to emit the length and send the column, so storing
 * must come before writing. writeDescriptor may hand the whole descriptor over to data type 51
 * when the converted value is short enough.
 */
package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.Db2BinaryValue;
import com.dalretec.jdbc.db2.data.Db2BlobValue;
import com.dalretec.jdbc.db2.data.Db2ClobLocator;
import com.dalretec.jdbc.db2.data.Db2StringValue;
import com.dalretec.jdbc.db2.data.Db2XmlInstance;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2base.DateTimeValue;
import com.dalretec.jdbc.db2base.Db2DoubleFormatter;
import com.dalretec.jdbc.db2base.Db2Driver;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

import static com.dalretec.jdbc.db2.drda.DrdaConstants.EMPTY_CHARS;

//######################################################################
/**
 * The drda CLOB data type.
 *
 * ----------------------------------------------------------------------
 * @see DrdaDataTypes
 *
 *******************************************************************/
public class ClobType2 extends DrdaDataTypes
{
    static private String revision = "$Revision: #10 $";

    public ClobType2(DrdaConfig parent)
    {
    super(parent,(short)202,408,"CLOB",Types.CLOB);
    this.isLob=true;

    this.isVariable=true;
    this.isFixed=false;
    this.isLocatorCapable = true;

    // Release 8 or later uses 32777, which the write methods treat as the extended form: a length
    // prefix of 2 followed by an 8-byte length. Earlier releases use 32772 with a plain length.
    if (owner.dbRelease>=8)
        {
        this.wireType=32777;
        }
    else
        {
        this.wireType=32772;
        }
        // The codecs, default value and encoder come from the owner's CLOB-specific fields; a
        // subclass constructor can replace them after this call returns.
        this.codec=owner.clobCodec;
        this.defaultValue=owner.clobDefault;
        this.secondaryCodec = owner.clobSecondary;
        this.encoder=owner.clobEncoder;
    }

    /**
     * Normalises a descriptor's lengths for this type; scale and offset are always reset to 0.
     */
    @Override
    public final void setDefaults(DrdaColumnDescriptor descriptor,
                                int wireType,int precision,
                                int scale,
                                long maxLength)
    {
    // For the two LOB wire types, maxLength is ignored. Only an unknown length (0 in either field)
    // is widened to 0x7fffffff, and the given wire type is kept.
    if ((wireType==32777)||(wireType==32772))
        {
        if ((descriptor.length==0)||(descriptor.declaredLength==0)) // unknown or zero length
            descriptor.length=descriptor.declaredLength=0x7fffffff;
        descriptor.drdaType=wireType;
        }
    else
        {
        // Any other wire type caps the declared length at int range. For example, maxLength 5
        // gives 5, while maxLength 0 or 3000000000 gives 0x7fffffff. dataLength keeps the full
        // long, and drdaType becomes this type's own wire type.
        if ((maxLength==0L) || (maxLength>0x7fffffff))
            descriptor.length=descriptor.declaredLength=0x7fffffff;
        else
            descriptor.length=descriptor.declaredLength=(int)maxLength;
        descriptor.dataLength=maxLength;
        descriptor.drdaType=this.wireType;
        }

    descriptor.scale=0;

    descriptor.offset=0;
    }

    /**
     * Implements \see DrdaDataTypes.typeForCcsid()
     *
     * Uses the provided ccsid to determine the data type to use.
     * CCSIDs 1200 and 13488 map to data type 204, CCSID 1208 maps to
     * data type 206; all others keep this type.
     *
     * @param isParm    If true, this is being called for a parameter.
     * @param ccsidKind The kind of ccsid.
     * @param ccsid The drda ccsid.
     *
     * @return The proper DrdaDataType for this type.
     */
    @Override
    public DrdaDataTypes typeForCcsid(boolean isParm, int ccsidKind,
                    int ccsid)
    {
    switch (ccsid)
        {
        case 1200:
        case 13488:
                    return owner.getDatatype(204);
        case 1208:
                    return owner.getDatatype(206);
        default:
                    return this;
        }
    }

    /**
     * createAccessor
     * Returns a Db2ClobLocator for the descriptor's LOB source, or for the
     * default value if there is none.
     */
    @Override
    public DB2DataValue createAccessor(DrdaColumnDescriptor descriptor)
    {
    if (descriptor.lobSource!=null)
        return new Db2ClobLocator(((Db2Driver)owner.baseContext).settings,
                        owner,descriptor.lobSource);
    else return new Db2ClobLocator(((Db2Driver)owner.baseContext).settings,
                    owner,defaultValue);
    }

    @Override
    final public void readValue(DrdaRequest query,DrdaReader reader,
                DrdaColumnDescriptor descriptor,
                            WritableValue local)
    throws Db2Exception,SQLException
    {
    long len=0;
    byte[] buffer;

    byte lobValueIndicator=0x00;
    byte[] lobLocator = null;

    Db2ClobLocator data=(Db2ClobLocator)local;

    // Cast to short, 32777 becomes 32777-65536 = -32759. So only the extended form carries a
    // leading indicator byte and an extended length; the plain form leaves the indicator at 0x00.
    if ((short)descriptor.drdaType==-32759)
        {
        lobValueIndicator=reader.readByte();
        len=reader.readExtendedLength();
        }
    else
        len=reader.readLength();

    data.setByte(lobValueIndicator);

    /* lobValueIndicator 0x01: the character data follows inline
       lobValueIndicator 0x03: an 8-byte locator follows
    */
    data.setLong(len);

    // Indicator 0x01 means the character data follows inline and is decoded here; nothing else is
    // requested.
    if (lobValueIndicator==0x01)
        {
        if (len>0)
            {
            char converted[];
            int clen=0;

            CharEncoder encoder=data.getDescriptor();

            int blen;
            // With a mixed-width encoder of at most 2 bytes per char, len counts chars, so the
            // byte count doubles (len 100 reads 200 bytes). Otherwise len is taken as the byte
            // count.
            if (encoder.isMixedWidth() &&
                (encoder.maxBytesPerChar()==2))
                blen=(int)(len*2);
            else
                blen=(int)len;

            converted=data.getCharBuffer((int)len);
            // When the reader already holds all blen bytes, they are decoded straight from its
            // array at its current position and then skipped, which avoids a copy. Otherwise they
            // are read into the value's own buffer from offset 0. clen holds that start offset
            // until decode reassigns it to the decoded char count.
            if (reader.bufferedCount()>=blen)
                {
                buffer=reader.bufferArray(); //more efficient
                clen=reader.bufferPosition();
                reader.skipBytes(blen);
                }
            else
                {
                buffer=data.getByteBuffer(blen);
                reader.readFully(buffer,clen=0,blen);
                }

            clen=encoder.decode(buffer,clen,blen,
                                converted,0);

            data.setCharData(converted,clen);
            }
        else data.setCharData(EMPTY_CHARS,0);

        data.setBooleanValue(false);

        // For output parameters, the decoded string is copied into the value holder unless the
        // holder already holds this very value object.
        if (descriptor.forOutput)
            {
            // take the value and place it into the descriptor
            if (descriptor.valueHolder.getValue()!=data)
                {
                descriptor.valueHolder.setValue((Object)data.getString(-1,owner.sqlErrors));
                }
            }
        return;
        }
    else
        {
        // A zero length that is not inline leaves the value without pending LOB data, so nothing
        // is requested.
        if (len==0)
            {
            data.setBooleanValue(false);
            return;
            }
        else //locator
            {
            // Only indicator 0x03 carries the 8-byte locator. The value's existing locator array
            // is reused when present, and the query is attached so later reads can fetch through
            // it. Any other indicator with a nonzero length, including 0x00 from the plain form,
            // only marks data as pending.
            if (lobValueIndicator==0x03)
                { // only then is locator bytes stored
                lobLocator=data.getLocatorBytes();
                    if (lobLocator==null)
                        lobLocator=new byte[8];
                reader.readFully(lobLocator,0,8);
                data.setBytes(lobLocator);
                data.setStream((DrdaQuery)query);
                data.setBooleanValue(true);
                data.setNullFlag(false);
                }
            else data.setBooleanValue(true);
            }
        // A true boolean means LOB data is still owed. Output parameters request it at once, while
        // result columns queue the request.
        if (data.getBooleanValue())
            { // request the LOB data
            if (descriptor.forOutput)
                query.sendColumn(descriptor); //send right away
            else query.queueColumn(descriptor); //else queue it
            }
        }
    }

    @Override
    public final void writeLobValue(DrdaRequest query,
                 DrdaWriter writer,
                 DrdaColumnDescriptor descriptor,
                             WritableValue value,
                             short longMode,
                             int limit)
    throws SQLException,Db2Exception
    {
    // Switching the value to this type's encoder happens before the inline/streamed choice, so
    // either path encodes the same way.
    if (owner.useEncoder)   // use this type's encoder
        value.setEncoder(this.encoder);

    // A value without an input stream that is neither an XML instance nor a blob value is written
    // inline; all others go through the streamed path.
    if ((value.getInputStream()==null)&&
        !(value instanceof Db2XmlInstance)&&
        !(value instanceof Db2BlobValue))
        writeInlineValue(writer,value,longMode,limit);
    else
        writeStreamedValue(writer,value,longMode,limit);
    }

    @Override
    public void writeLobLength(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                WritableValue value)
    throws SQLException,Db2Exception
    {
    // The length is read back from the value that storeString or storeBytes placed in the
    // descriptor.
    long len=value.getLong();

    // The extended form writes prefix 2, then the 8-byte length. The plain form writes the length
    // cast to int. In both, a zero length sends only the length and no column data.
    if (descriptor.drdaType==32777)
        {
            // extended length: prefix, then the 8-byte length

        ((ConnectionContext)query).writer.writeLengthPrefix(0x0002);
        ((ConnectionContext)query).writer.writeLong(len);

        if (len!=0) //only send a value when the length is not zero
            {
            descriptor.value=value;
            query.sendColumn(descriptor);
            }
        }
    else //here are normal types
        {
        //now write the length, then check if a value must be sent as well

        ((ConnectionContext)query).writer.writeLength((int)len);

        if (len!=0) //only send a value when the length is not zero
            {
            descriptor.value=value;
            query.sendColumn(descriptor);
            }
        }
    }

    /**
     * Unlike writeLobLength, the column is sent even when len is 0. In the extended form, the
     * prefix is written before storing, and the 8-byte length is read from the stored value
     * afterwards.
     */
    @Override
    public void writeBytes(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                byte data[],int offset,int len)
    throws SQLException,Db2Exception
    {
    if (descriptor.drdaType==32777)
        {
        //first write the length prefix in the inline position
        writer.writeLengthPrefix(2);

        // now store the bytes in the descriptor's value

        storeBytes(descriptor,data,offset,len);
        writer.writeLong(descriptor.value.getLong());

        query.sendColumn(descriptor);
        }
    else
        {
        //first write the length in the inline position
        writer.writeLength(len);

        // now store the bytes in the descriptor's value

        storeBytes(descriptor,data,offset,len);

        query.sendColumn(descriptor);
        }
    }

    /**
     * Same steps as writeBytes, applied to one chunk of the data.
     */
    @Override
    public void writeBytesChunk(DrdaRequest query,
                    DrdaWriter writer,
                    DrdaColumnDescriptor descriptor,
                    byte data[],int offset,int len)
    throws SQLException,Db2Exception
    {
    if (descriptor.drdaType==32777)
        {
        //first write the length prefix in the inline position
        writer.writeLengthPrefix(2);

        // now store the bytes in the descriptor's value

        storeBytes(descriptor,data,offset,len);
        writer.writeLong(descriptor.value.getLong());

        query.sendColumn(descriptor);
        }
    else
        {
        //first write the length in the inline position
        writer.writeLength(len);

        // now store the bytes in the descriptor's value

        storeBytes(descriptor,data,offset,len);

        query.sendColumn(descriptor);
        }
    }

    @Override
    public void writeString(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                String value)
    throws SQLException,Db2Exception
    {
    // Storing first is required: writeLobLength takes its length from the descriptor.value that
    // storeString sets.
    storeString(descriptor,value);
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * writeDate
     * Stores the first 10 characters of the value's string form.
     */
    @Override
    final public void writeDate(DrdaRequest query,
                            DrdaWriter writer,
                            DrdaColumnDescriptor descriptor,
                            DateTimeValue value)
    throws SQLException,Db2Exception
    {
    // Keeps only the first 10 characters of the value's string form; a shorter string makes
    // substring throw StringIndexOutOfBoundsException.
    storeString(descriptor,value.toString().substring(0,10));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * writeTime
     * Stores the value's time string.
     */
    @Override
    final public void writeTime(DrdaRequest query,
                            DrdaWriter writer,
                            DrdaColumnDescriptor descriptor,
                            DateTimeValue value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,value.toTimeString());
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * writeTimestamp
     * Stores the value's string form.
     */
    @Override
    final public void writeTimestamp(DrdaRequest query,
                            DrdaWriter writer,
                            DrdaColumnDescriptor descriptor,
                            DateTimeValue value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,value.toString());
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * writeBooleanValue
     * Stores the boolean as its string form.
     */
    @Override
    final public void writeBooleanValue(DrdaRequest query,
                            DrdaWriter writer,
                            DrdaColumnDescriptor descriptor,
                            boolean value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Boolean.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * This and the following numeric writers store the standard Java decimal text of the value, so
     * the CLOB receives characters, not binary numbers.
     */
    @Override
    final public void writeByte(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                byte value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Byte.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    @Override
    final public void writeShort(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                short value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Short.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    @Override
    final public void writeInt(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                int value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Integer.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    @Override
    final public void writeLong(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                long value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Long.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    @Override
    final public void writeFloat(DrdaRequest query,
                 DrdaWriter writer,
                 DrdaColumnDescriptor descriptor,
                 float value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,Float.toString(value));
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * writeDouble
     * Uses Double.toString when the settings ask for the standard format,
     * otherwise the driver's own double formatter.
     */
    @Override
    final public void writeDouble(DrdaRequest query,
                  DrdaWriter writer,
                  DrdaColumnDescriptor descriptor,
                  double value)
    throws SQLException,Db2Exception
    {
    if (((Db2Driver)owner.baseContext).settings.isStandardFormat())
        storeString(descriptor,Double.toString(value));
    else
        {
        // The formatter writes into the reused char buffer, which is first grown to at least 32
        // chars.
        if (buffer.length<32) buffer=new char[32];
        storeString(descriptor,Db2DoubleFormatter.format(value,buffer));
        }
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    @Override
    final public void writeBigDecimal(DrdaRequest query,
                DrdaWriter writer,
                            DrdaColumnDescriptor descriptor,
                            BigDecimal value)
    throws SQLException,Db2Exception
    {
    storeString(descriptor,value.toString());
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    /**
     * Returns true when the descriptor was handed to another data type and written by it, and
     * false when this method wrote the three descriptor bytes itself.
     */
    @Override
    public boolean writeDescriptor(DrdaRequest query,
                                DrdaColumnDescriptor descriptor,
                                DB2DataValue value,
                                byte bytes[],
                                int offset,
                                boolean forOutput)
    throws Db2Exception,SQLException
    {
    // convertStream gives the length after encoding. A null value keeps -1, which passes the size
    // check below for any non-negative maxLength.
    if (owner.disableLocators == false)
        {
        int convertedLength=-1;

        if ((value!=null) && !value.isNull())
            convertedLength=value.convertStream(encoder);

        DrdaDataTypes type=owner.getDatatype(51);

        // A value that fits type 51's maxLength is described as type 51: the descriptor's type and
        // defaults are replaced and that type writes the bytes.
        if (convertedLength<=type.maxLength)
            {
            descriptor.dataType=type;
            descriptor.dataType.setDefaults(descriptor,type.wireType,0,0,0L);
            descriptor.dataType.writeDescriptor(query,
                            descriptor,
                            value,
                            bytes,
                            offset,
                            forOutput);
                return true;
            }
        }

    // The first byte is the descriptor's current sqlType, plus 1 when the null flag is not
    // suppressed and the descriptor is for output; type 202 gives 202 or 203.
    bytes[offset  ]=(byte)((descriptor.dataType.sqlType)+
                        (((suppressNullFlag) ||
                            (!descriptor.forOutput))?0:1));

    // The wire type follows as two bytes, high byte first; 32777 (0x8009) is written as 0x80,
    // 0x09.
    bytes[offset+1]=(byte)(((descriptor.dataType.wireType)>>8)&0xff);
    bytes[offset+2]=(byte)(descriptor.dataType.wireType&0xff);

    return false;
    }

    /**
     * Convert and store value in the descriptor.
     * Reuses the descriptor's value when it already is a string value.
     */
    protected void storeString(DrdaColumnDescriptor descriptor,
                               String value)
    throws SQLException

    {
    // An existing string value is reused; anything else is replaced by a new string value built
    // with this type's encoder.
    WritableValue local=descriptor.getValue();

    if (!(local instanceof Db2StringValue))
        {
        local=
        new Db2StringValue(((Db2Driver)owner.baseContext).settings,
            owner,this.encoder);
        descriptor.setValue(local);
        }

    //set the string data

    ((Db2ClobLocator)local).setString(value);

    descriptor.value=local;

    // While wireType holds a constructor value (32777 or 32772), setDefaults takes its first
    // branch. value.length() is then unused, and only an unknown length is widened to 0x7fffffff.
    this.setDefaults(descriptor,
                    wireType,
                    0,0,
                    value.length());
    }

    /**
     * Convert and store value in the descriptor.
     * Reuses (and resets) the descriptor's value when it already is a
     * binary value.
     */
    protected void storeBytes(DrdaColumnDescriptor descriptor,
                              byte data[],int offset, int len)
    throws SQLException
    {
    // An existing binary value is reset before reuse so that bytes from a previous, longer write
    // do not remain.
    WritableValue local=descriptor.getValue();

    if (!(local instanceof Db2BinaryValue))
        {
        local=new Db2BinaryValue(((Db2Driver)owner.baseContext).settings,
                                owner);
        descriptor.setValue(local);
        }
    else local.reset();

    Db2BlobValue wlocal=(Db2BlobValue)local;

    try
        {
        // Bytes are written from position 0 of the value; a Db2Exception is converted to
        // SQLException through the owner's error mapper.
        wlocal.writeBytes(0L,data,offset,len);
        }
    catch (Db2Exception exception)
        {
        throw owner.sqlErrors.toSqlException(exception);
        }
    descriptor.value=local;
    this.setDefaults(descriptor,
                    this.wireType,
                    0,0,
                    (long)len);
    }
    }
