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

/**
 * Value class for a BLOB column.
 */
public class BlobValue extends ColumnValue {

    private static String footprint = "$Revision: #3 $";

    int kind;
    long length;
    byte[] data;  // input data value
    byte[] scratch;
    public UtilByteStorage locator;
    public UtilStream stream;
    char[] charBuffer;      //buffer to use to convert data to a string
    int charCount;


    public BlobValue(DrdaContext context) {
        super(context);

        drdaType = 199;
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

        // Servers at level 8 or above get a one-byte marker and an 8-byte length; older ones get a
        // 4-byte length.
        if (session.serverLevel >= 0x08) {
            os.writeByte(2);
            switch ((descriptor.value).getKind()) {

                default:
                    // Other kinds are turned into text, encoded with the default codec, and stored
                    // back as bytes so the length written matches the bytes sent.
                    descriptor.value.setValue(BaseValue.encode(
                            descriptor.value.getString(-1, session.conversionContext),
                            session.defaultCodec, session.conversionContext));
                    os.writeLong((long) descriptor.value.getBytes(-1, session.conversionContext).length);
                    break;

                case 16:
                    // The locator length is cast to int first, so lengths over Integer.MAX_VALUE
                    // do not survive.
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

                    // A second getStream call supplies the data; the first was used only for its
                    // length.
                    session.defaultCodec.transcode(
                            descriptor.value.getStream(-1, ((DrdaCodecSettings) session.settings).encoding, session.conversionContext),
                            (int) length,
                            locator.getOutputStream());
                    locator.getLength();

                    // The value is replaced by a locator of kind 16, so a later write goes through
                    // that branch.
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
            // In length-only mode no data is consumed; pending marks whether anything is left to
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

            // Only this descriptor code carries a kind byte and a long length; otherwise kind
            // keeps its earlier value.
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

                // extracted stays false because only the locator was read, not the data.
                descriptor.extracted = false; // value not actually extracted

                return;

            }

            // Any other kind leaves the data on the stream to be fetched later.
            descriptor.pending = true;
            descriptor.complete = false;

            return;

        } else {

            return;

        }

    }

    @Override
    public void setLengthInfo(int type, int dim, int fieldid, long IBMRLENG) {
        // Dimension 0 with this type means no bound, so the maximum int is reported.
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

        // A zero type falls back to the long-length descriptor code.
        if (descriptor.descriptorCode == 0) {
            descriptor.descriptorCode = 32777;
        }

    }

    @Override
    public void readDescriptor(DrdaInputReader is, DrdaReadContext st) throws UtilException, SQLException {

        descriptor.descriptorCode = is.input.readUnsignedShort();

        // A length already set by setLengthInfo is kept; only a zero length is filled in from the
        // code.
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


    @Override
    public UtilStream getStream() {
        return stream;
    }

    @Override
    public void setStream(UtilStream x) {
        stream = x;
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
    public BaseValue openResult(int resultType, DrdaColumn column) throws UtilException, SQLException {
        BaseValue v = null;

        // The session setting, not the column type, decides between Blob and Clob results.
        if (session.settings.lobResultType == Types.BLOB) {

            v = session.settings.newBlobValue();

            if (isNull)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Inline data replaces the blob holder with a byte value holding a copy.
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

        } // end if (result is requested as a Java Blob)
        else {

            v = session.settings.newClobValue();

            if (isNull)
                v.setNull();
            else
                switch (kind) {
                    case 1:
                        // Result type 20 fills a reusable char buffer sized at length times
                        // charsPerByte; 100 bytes at 2 chars per byte gives 200 chars.
                        if (resultType == 20) {
                            int ccsidbytespertchar = descriptor.codec.charsPerByte();
                            int size = (int) length * ccsidbytespertchar;
                            // The buffer is handed to the Clob, so bufferReusable is cleared to
                            // force a new one next time.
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
                        // Stream-backed Clobs rely on setStream having been called earlier.
                        v.setValue(new ClobImpl(session.settings, getStream()));
                        break;
                }

        }

        return v;
    }

    @Override
    public void sendValue() throws UtilException, SQLException {
        // Only inline values can be null-typed or copied here; other kinds pass the locator or
        // stream.
        if (kind == 1) {

            if (session.settings.lobResultType == Types.BLOB) {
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
        } else {
            if (session.settings.lobResultType == Types.BLOB)
                descriptor.value.setValue(new BlobImpl(length, session.settings, locator));
            else
                descriptor.value.setValue(new ClobImpl(session.settings, stream));
        }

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


        return;

    }


    @Override
    public void closeStreams(IUtilCacheableArgs args) {
        // A close failure drops the reference rather than propagating.
        if (stream != null)
            try {
                stream.close();
            } catch (UtilException e) {
                stream = null;
            }
        if (locator != null)
            try {
                locator.close();
            } catch (UtilException e) {
                locator = null;
            }

        return;

    }


    @Override
    public void recycle(IUtilCacheableArgs args) {


        // Both cached buffers go back to the byte cache; scratch may be null if no locator was
        // read.
        session.byteCache.release(data);
        session.byteCache.release(scratch);

    }

}
