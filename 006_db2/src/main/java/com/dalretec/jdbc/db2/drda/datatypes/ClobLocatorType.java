package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.db2util.Db2Exception;
import com.dalretec.jdbc.db2.data.DB2DataValue;
import com.dalretec.jdbc.db2.data.WritableValue;
import com.dalretec.jdbc.db2.drda.ConnectionContext;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;

import java.sql.SQLException;

import static com.dalretec.jdbc.db2.drda.DrdaConstants.EMPTY_BYTES;

//######################################################################
/**
 * Data type for CLOB locators.
 *
 *******************************************************************/
public class ClobLocatorType extends ClobType2
{
    static private String revision = "$Revision: #5 $";

    private byte[] buffer4=EMPTY_BYTES;

    /**
     * Runs the CLOB setup first, then replaces the SQL type, codec, default, secondary codec and
     * encoder with the locator variants. The wire type chosen by the superclass is kept.
     */
    public ClobLocatorType(DrdaConfig parent)
    {
    super(parent);
        this.sqlType=(short)206;
        this.codec=owner.clobLocatorCodec;
        this.defaultValue=owner.clobLocatorDefault;
        this.secondaryCodec = owner.clobLocatorSecondary;
        this.encoder=owner.clobLocatorEncoder;
    }

    /**
     * Implements \see DrdaDataTypes.typeForCcsid()
     *
     * Uses the provided ccsid to determine the data type to use.
     * CCSIDs 1200 and 13488 map to data type 204; all others keep this type.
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
    // Unlike the superclass, CCSID 1208 is not remapped here. It falls to the else branch and
    // returns this type, whose sqlType is already 206.
    if (ccsid==1200 || ccsid==13488)
        {
        return owner.getDatatype(204);
        }
    else return this;
    }

    @Override
    public boolean writeDescriptor(DrdaRequest query,
                                DrdaColumnDescriptor descriptor,
                                DB2DataValue value,
                                byte bytes[],
                                int offset,
                                boolean forOutput)
    throws Db2Exception,SQLException
    {
    // Only on host 390 at dbVersion 8 or below is a non-null value's stream converted with this
    // encoder first. This type never switches to another data type, so the method always returns
    // false.
    if ((owner.dbVersion<=8) && (owner.isDb2Host390()))
        {
        int convertedLength=-1;

        if ((value!=null) && !(value.isNull()))
            value.convertStream(encoder);
        }

    bytes[offset  ]=(byte)((descriptor.dataType.sqlType)+
                        (((suppressNullFlag) ||
                            (!descriptor.forOutput))?0:1));

    bytes[offset+1]=(byte)(((descriptor.dataType.wireType)>>8)&0xff);
    bytes[offset+2]=(byte)(descriptor.dataType.wireType&0xff);

    return false;
    }

    /**
     * Same as the superclass version. It writes through the query's own writer, so query must be a
     * ConnectionContext.
     */
    @Override
    public void writeLobLength(DrdaRequest query,
                DrdaWriter writer,
                DrdaColumnDescriptor descriptor,
                WritableValue value)
    throws SQLException,Db2Exception
    {
    long len=value.getLong();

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
     * Encodes the string with this type's encoder, stores the resulting
     * bytes in the descriptor and writes the LOB length.
     */
    @Override
    final public void writeString(DrdaRequest query,
                                            DrdaWriter writer,
                                            DrdaColumnDescriptor descriptor,
                                            String local)
    throws SQLException,Db2Exception
    {
    int len=0;

    // buffer4 only grows and is reused between calls. For example, 100 characters at 3 bytes per
    // character need 300 bytes. All calls on one instance share it, so they must not overlap.
    if (buffer4.length<(encoder.maxBytesPerChar()*local.length()))
        buffer4=new byte[encoder.maxBytesPerChar()*local.length()];

    len=encoder.encode(local,
                                            buffer4,
                                            0);

    // Only the first len bytes are stored. Bytes left over from an earlier, longer string stay in
    // buffer4 but are not sent.
    storeBytes(descriptor,buffer4,0,len);
    writeLobLength(query,writer,descriptor,descriptor.value);
    }

    }
