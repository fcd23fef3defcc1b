package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.UtilByteArrayCache;
import com.dalretec.db2util.UtilByteStorage;
import com.dalretec.db2util.UtilException;
import com.dalretec.db2util.UtilStream;
import com.dalretec.jdbc.db2.BlobImpl;
import com.dalretec.jdbc.db2.ClobImpl;
import com.dalretec.jdbc.db2base.BaseLocatorValue;
import com.dalretec.jdbc.db2base.BaseStatementContext;
import com.dalretec.jdbc.db2base.BaseStreamParameter;
import com.dalretec.jdbc.db2base.BaseValue;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;
import java.sql.Types;

//Value class for a CLOB value

public class ClobValue extends ColumnValue {

    private static String footprint = "$Revision: #3 $";

    int kind;
    long length;
    byte[] data;  // input data value
    byte[] scratch;
    public UtilByteStorage locator;
    public UtilStream stream;
    char[] charBuffer;      //buffer to use to convert data to a string
    int charCount;

    public ClobValue(DrdaContext context) {
        super(context);

        drdaType = 197;
        sqlType = 989;
        this.variableLength = true;
        isReadable = true;
        isNull = false;
        this.isLob = true;
        usesLocator = true;
        lobCategory = 1;
        scaled = false;

    }


    @Override
    public void writeValue(DrdaOutputStream os, BaseStatementContext rs) throws UtilException, SQLException {


        // Level 8 servers take a marker byte and an 8-byte length; older servers a 4-byte length.
        if (session.serverLevel >= 0x08) {
            os.writeByte(2);
            switch ((descriptor.value).getKind()) {

                default:
                    // The value is re-stored as encoded bytes so the written length equals the
                    // bytes later sent.
                    descriptor.value.setValue(BaseValue.encode(
                            descriptor.value.getString(-1, session.conversionContext),
                            session.defaultCodec, session.conversionContext));
                    os.writeLong((long) descriptor.value.getBytes(-1, session.conversionContext).length);
                    break;

                case 16:
                    // The int cast caps the locator length sent at int range.
                    os.writeLong((long) (int) ((BaseLocatorValue) descriptor.value.getValue()).getLength());
                    break;

                case 14:
                case 15:
                case 17:
                case 18:
                case 20:
                    // spool the stream into temporary storage and send it as a locator
                    BaseStreamParameter parameter = (BaseStreamParameter)
                            descriptor.value.getStream(-1, ((DrdaCodecSettings) session.settings).encoding, session.conversionContext);

                    long length = parameter.getLength();

                    UtilByteStorage locator;
                    locator = new UtilByteStorage();

                    // The stream is fetched again for the data; the first fetch only supplied the
                    // length.
                    session.defaultCodec.transcode(
                            descriptor.value.getStream(-1, ((DrdaCodecSettings) session.settings).encoding, session.conversionContext),
                            (int) length,
                            locator.getOutputStream());
                    locator.getLength();

                    // The value becomes a kind 16 locator, which later writes handle directly.
                    descriptor.value.setValue(16,
                            new BaseLocatorValue(locator.getId(),
                                    locator.getLength(),
                                    ((DrdaCodecSettings) session.settings).encoding,
                                    rs));

                    os.writeLong((long) (int) ((BaseLocatorValue) descriptor.value.getValue()).getLength());
                    break;
            }
        } else {
            descriptor.value.setValue(BaseValue.encode(
                    descriptor.value.getString(-1, session.conversionContext),
                    session.defaultCodec, session.conversionContext));
            os.writeInt(descriptor.value.getBytes(-1, session.conversionContext).length);
        }

        return;

    }

    @Override
    public void readValue(DrdaInputReader is, DrdaReadContext st) throws UtilException, SQLException {

        isNull = (is.input.readIndicator() != 0);
        if (!isNull) {
            // Length-only mode reads just the length; pending is set only when there is data to
            // fetch.
            if (session.lengthOnlyMode()) {
                // only the length is read
                length = is.input.readLength();

                if (length > 0) {
                    descriptor.pending = true;
                    descriptor.complete = false;

                }
                else {
                    descriptor.pending = false;
                    descriptor.complete = false;

                }

                return;
            }

            // Only this code sends a kind byte and long length; otherwise kind is left from the
            // previous row.
            if ((short) descriptor.descriptorCode == -0x7FF7) {
                kind = is.input.readKind();
                length = (int) is.input.readLongLength();
            }
            else {
                length = is.input.readLength();
            }

            if (kind == 1) {
                // value is sent inline
                int IBMRLENGTH = (int) length;
                data = session.byteCache.ensureCapacity(data, IBMRLENGTH);
                is.input.readFully(data, 0, IBMRLENGTH);

                descriptor.pending = false;
                descriptor.complete = true;
                return;

            }

            if (kind == 3) {
                // value is sent as an 8-byte locator
                if (scratch == null)
                    scratch = session.byteCache.allocate(8);

                is.input.readFully(scratch, 0, 8);

                descriptor.pending = true;
                descriptor.complete = false;
                // Only the locator is held, so the data is still to be extracted.
                descriptor.extracted = false; // value not actually extracted
                return;

            }

            descriptor.pending = true;
            descriptor.complete = false;
            return;

        } else
            return;

    }

    @Override
    public void setLengthInfo(int type, int dim, int fieldid, long IBMRLENG) {
        // A zero dimension with this type means unbounded, reported as the maximum int.
        if (dim == 0 && type == 32777) {
            descriptor.length = Integer.MAX_VALUE;

            descriptor.precision = Integer.MAX_VALUE;
        } else if (IBMRLENG > Integer.MAX_VALUE) {
            descriptor.length = Integer.MAX_VALUE;
            descriptor.precision = Integer.MAX_VALUE;
        } else {
            descriptor.length = (int) IBMRLENG;
            descriptor.precision = descriptor.length;
        }

        length = IBMRLENG;
        descriptor.descriptorCode = type;
        descriptor.scale = 0;
        descriptor.offset = 0;

        // A zero type is replaced with the long-length descriptor code.
        if (descriptor.descriptorCode == 0) {
            descriptor.descriptorCode = 32777;
        }

    }

    @Override
    public void readDescriptor(DrdaInputReader is, DrdaReadContext st) throws UtilException, SQLException {

        descriptor.descriptorCode = is.input.readUnsignedShort();

        // A length set earlier is kept; only a zero length is derived from the code.
        if (descriptor.length == 0) {
            if ((short) descriptor.descriptorCode == -0x7FF7)
            {
                descriptor.length = Integer.MAX_VALUE;

                descriptor.precision = Integer.MAX_VALUE;
            } else {
                descriptor.length = descriptor.descriptorCode;
                descriptor.precision = descriptor.descriptorCode;
            }

        }
        descriptor.scale = 0;
        descriptor.offset = 0;

        return;

    }

    @Override
    public long getLength() {
        return length;
    }

    // Locator use

    @Override
    public UtilByteStorage getLocator() {
        return locator;
    }

    @Override
    public void setLocator(UtilByteStorage locator) {
        this.locator = locator;
    }

    @Override
    public UtilStream getStream() {
        return stream;
    }

    @Override
    public void setStream(UtilStream x) {
        stream = x;
    }


    @Override
    public BaseValue openResult(int resultType, DrdaColumn column) throws UtilException, SQLException {
        BaseValue v = null;

        // The session result setting, not the CLOB type, decides whether a Blob is produced.
        if (session.settings.lobResultType == Types.BLOB) {
            v = session.settings.newBlobValue();

            if (isNull)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        v = session.settings.newBytesValue();
                        v.setValue(copyBytes(data, 0, (int) length));
                        break;

                    case 3:
                        v.setValue(new BlobImpl(session.settings, descriptor, column));
                        break;

                    default:
                        v.setValue(new BlobImpl(length, session.settings, locator));
                        break;
                }

        }
        // end if (result is requested as a Java Blob)
        else {
            v = session.settings.newClobValue();

            if (isNull)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Result type 20 decodes into a char buffer of length times charsPerByte;
                        // 50 bytes at 2 gives 100 chars.
                        if (resultType == 20) {
                            int ccsidbytespertchar = descriptor.codec.charsPerByte();
                            int size = (int) length * ccsidbytespertchar;
                            // The buffer goes to the Clob, so it is marked non-reusable and the
                            // next call allocates again.
                            if (charBuffer == null || !bufferReusable || charBuffer.length < size)
                                charBuffer = new char[size];

                            charCount = descriptor.codec.decode(data, 0,
                                    (int) length,
                                    charBuffer, 0);

                            v.setValue(new ClobImpl(session.settings, charBuffer, charCount, descriptor));
                            bufferReusable = false;
                        }
                        else {
                            v = session.settings.newStringValue();
                            v.setValue(descriptor.codec.decode(data, 0, (int) length));
                        }

                        break;

                    case 3:
                        v.setValue(new ClobImpl(session.settings, descriptor, column));
                        break;

                    default:
                        v.setValue(new ClobImpl(session.settings, getStream()));
                        break;

                }

        }

        return v;
    }

    @Override
    public void sendValue() throws UtilException, SQLException {
        if (kind == 1) {
            // Unlike BlobValue, inline data here follows descriptor.asBytes instead of the session
            // LOB setting.
            if (descriptor.asBytes) {
                if (isNull)
                    descriptor.value.setType(2);
                else
                    descriptor.value.setValue(copyBytes(data, 0, (int) length));
            } else {
                if (isNull)
                    descriptor.value.setType(10);
                else
                    descriptor.value.setValue(descriptor.codec.decode(data, 0, (int) length));
            }
        } else descriptor.value.setType(20);

    }

    @Override
    public int getType() {
        return kind;
    }


    @Override
    public byte[] getScratch() {
        return scratch;
    }


    @Override
    public void setScratch(byte[] scratch) {
        this.scratch = scratch;
    }


    @Override
    public void restore(IUtilCacheableArgs args) {

        super.restore(args);

        data = UtilByteArrayCache.EMPTY;


    }


    @Override
    public void closeStreams(IUtilCacheableArgs args) {
        // Locator is closed before stream; a failed close just drops the reference.
        if (locator != null)
            try {
                locator.close();
            } catch (UtilException e) {
                locator = null;
            }
        if (stream != null)
            try {
                stream.close();
            } catch (UtilException e) {
                stream = null;
            }

        return;

    }


    @Override
    public void recycle(IUtilCacheableArgs args) {


        // Releases both cached buffers; scratch is null unless a locator row was read.
        session.byteCache.release(data);
        session.byteCache.release(scratch);

    }

}
