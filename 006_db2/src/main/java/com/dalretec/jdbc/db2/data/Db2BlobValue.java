/*
 * Holds one binary large-object value in one of three forms: inline bytes in data (dataType 1), a
 * Db2ByteSource in tempStorage (dataType 2), or, when dataType is 3 and tempStorage is empty, a
 * locator token whose content ensureLoaded fetches through the DrdaQuery transport. setData,
 * populate, readData and the WritableValue setters fill the value. writeData serialises it as null
 * flag, form byte, length and body, and readData reads that layout back. The getters hand it out
 * as bytes, string, stream or a DB2Blob handle. A caller-supplied java.sql.Blob is kept apart and
 * read only when the value is written, and sendBytes and ensureLoaded share the 1-based position
 * field for locator reads.
 */
package com.dalretec.jdbc.db2.data;

import com.dalretec.db2util.CharEncoder;
import com.dalretec.db2util.Db2ByteBuffer;
import com.dalretec.db2util.Db2ByteSource;
import com.dalretec.db2util.Db2Exception;
import com.dalretec.db2util.Db2UtilSource;
import com.dalretec.jdbc.db2.DB2Blob;
import com.dalretec.jdbc.db2.drda.DrdaColumnDescriptor;
import com.dalretec.jdbc.db2.drda.DrdaConfig;
import com.dalretec.jdbc.db2.drda.DrdaConstants;
import com.dalretec.jdbc.db2.drda.DrdaQuery;
import com.dalretec.jdbc.db2.drda.DrdaReader;
import com.dalretec.jdbc.db2.drda.DrdaRequest;
import com.dalretec.jdbc.db2.drda.DrdaWriter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.BaseBlob;
import com.dalretec.jdbc.db2base.BaseChecksum;
import com.dalretec.jdbc.db2base.BaseConnection;
import com.dalretec.jdbc.db2base.BaseData;
import com.dalretec.jdbc.db2base.BaseDataInputStream;
import com.dalretec.jdbc.db2base.BaseDataReader;
import com.dalretec.jdbc.db2base.BaseDataWriter;
import com.dalretec.jdbc.db2base.BaseExceptions;
import com.dalretec.jdbc.db2base.BaseImplConnection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.zip.Checksum;

public class Db2BlobValue extends BaseData implements WritableValue {
    private static String revision = "$Revision: #6 $";


    /**
     * Streamed body. setInlineBytes with non-null bytes drops it, and setInputStream with a
     * non-null source or writeBytes drops data, so switching form through those setters discards
     * the other body.
     */
    protected Db2ByteSource tempStorage;
    /**
     * Byte count of the value. reset stores -1 here so that ensureLoaded knows to take the length
     * from tempStorage after a fetch.
     */
    protected long length;
    /**
     * DB2Blob handle built lazily by getObject over this value; reset, populate and a null
     * readData clear it.
     */
    protected DB2Blob blobHandle;

    protected DrdaQuery transport;
    protected DrdaConfig protocol;


    /**
     * Locator token for fetching the body. populate copies 8 bytes of it, and ensureLoaded does
     * nothing while it is null.
     */
    protected byte[] lobToken;
    /**
     * Same array as the last token given to setLobToken; reset and populate leave it alone, so it
     * outlives lobToken being cleared.
     */
    private byte[] savedToken;

    /**
     * 1-based offset of the next byte the locator reads deliver; sendBytes advances it and
     * ensureLoaded moves it back to 1.
     */
    protected long position = 1;

    protected byte[] data;
    /**
     * Reusable buffer handed out by getScratch; it is replaced only when a larger size is
     * requested.
     */
    protected byte[] scratch;

    /**
     * Exposed through setBooleanValue and getBooleanValue; ensureLoaded clears it after a fetch.
     */
    protected boolean modified = false;
    protected boolean nullable = true;

    protected byte dataType;

    /**
     * Stays true until getObject hands out a handle; copy reuses this instance while it is true.
     */
    protected boolean pristine = true;
    /**
     * While set, getStream wraps its result in a BaseDataInputStream.
     */
    protected boolean wrapped = true;
    
    /**
     * Caller's Blob from setData type 19. When set, getObject returns it and writeData and
     * writeValue read its bytes instead of data or tempStorage.
     */
    private java.sql.Blob blob;
   
    /**
     * Keeps the DrdaConfig used for exception wrapping and locator access; sqlType 67 is what
     * populate and isTypeCompatible compare against.
     */
    public Db2BlobValue(BaseConnection base, DrdaConfig protocol) {
        super.sqlType = 67;

        this.protocol = protocol;

        setConnection(base);
    }

    /**
     * Returns the value to an empty, untouched state. A length of -1 marks the length as unknown.
     * tempStorage is emptied but kept, and a failure while clearing it is ignored.
     */
    public void reset() {
        length = -1;
        lobToken = null;
        position = 1;
        dataType = 0;

        data = null;

        modified = false;
        nullable = true;
        blobHandle = null;
        blob = null;

        pristine = true;

        if (tempStorage != null) {
            try {
                tempStorage.clear();
            } catch (Db2Exception ignore) { }
        }
    }

    public void rewind() throws SQLException {
        // not impl
    }


    /**
     * A null value goes to rejectNull(true), which throws. Example: type 2 with a 3-byte array
     * gives dataType 1 and length 3, and data is that same array, not a copy.
     */
    @Override
    public void setData(int type, Object value) throws SQLException {

        if (value == null) {
            rejectNull(true);
            return;
        }

        super.isNull = false;

		switch (type)
		{
			case 2:			
				byte[] _value = (byte[])value;
				dataType = 1; // inline
				setLong(_value.length);
				setInlineBytes((byte[])_value);
				break;
				
		    case 19:      
		      // A DB2Blob with cached bytes is taken inline. Otherwise only its length is taken
		      // and the form becomes streamed, with neither data nor tempStorage set here.
		      if(value instanceof DB2Blob) {
		          DB2Blob handle = (DB2Blob)value;
		          byte[] b = handle.getCachedBytes();
		          if(b != null) {
		            dataType = 1;
		            setLong(handle.getCachedLength());
		            setInlineBytes(b);
		          }
			      else {
		            dataType = 2; // streamed
		            setLong(handle.getLength());
			      }
		      }
		      else if (value instanceof java.sql.Blob) {
                      // the data is read from the Blob when the value is written
                      reset();
                      // reset clears the previous form and leaves dataType 0, so writeData takes
                      // its non-inline branch and reads both the length and the bytes from this
                      // Blob.
                      blob = (java.sql.Blob) value;
		      }
		      break;

		    default:
			    // Any other type code is accepted only for a Db2ByteSource, which becomes the
			    // streamed body and supplies the length.
			    if (value instanceof Db2ByteSource) {
			        dataType = 2; // streamed
			        setInputStream((Db2ByteSource)value);
			        break;
                }
                throw new SQLException("It is a development-time error to call 'setData' on this BaseData object.", "HY000");	
		}
	}

    /**
     * After the base class copies the common state, copies a non-null BLOB value's form, length
     * and flags. The inline array and tempStorage are shared with the source, while the token gets
     * its own 8-byte copy. blob, position and pristine are not copied, and blobHandle is dropped
     * so that this instance gets its own handle.
     */
    @Override
    public void populate(BaseData base) throws SQLException {
        super.populate(base);


        if (super.isNull) {
            return;
        }

		if(base.getSqlType() != 67) {
          throw new SQLException("It is a development-time error to call 'populate' on this BaseData object.", "HY000");	
		}

        Db2BlobValue value = (Db2BlobValue)base;
        this.dataType = value.dataType;
        this.length = value.length;
        this.data = value.data;

        this.tempStorage = value.tempStorage;

        if (value.lobToken == null) {
            this.lobToken = null;
        } else {
            // The source token must hold at least 8 bytes, otherwise arraycopy throws.
            this.lobToken = new byte[8];
            System.arraycopy(value.lobToken, 0, this.lobToken, 0, 8);
        }

        this.modified = value.modified;
        this.nullable = value.nullable;
        this.transport = value.transport;

        this.blobHandle = null;
    }



    /**
     * Layout is null flag, form byte (1 for inline, 2 for every other form), a long length, then
     * the body. With a Blob set and a non-inline form, both the length and the bytes come from the
     * Blob.
     */
    @Override
    public void writeData(BaseDataWriter stream) throws SQLException {
        stream.writeBoolean(super.isNull);

        if (super.isNull) {
            return;
        }

        if (dataType == 1) {
            stream.writeByte((byte)1);
        } else {
            stream.writeByte((byte)2);
        }

        stream.writeLong(dataType != 1 && blob != null ? blob.length() : length);

        if (dataType == 1) {
            stream.writeBytes(data, 0, (int)length);
        } else {

            // stream may have been set; only read if required

            if (dataType == 3 && (tempStorage == null || tempStorage.length() == 0)) {
                // A locator value with nothing fetched yet is loaded in full first, so that
                // tempStorage holds the body to stream.
                ensureLoaded();
            }

            // tempStorage must be set here for every non-inline value that holds no Blob.
            stream.writeStream(blob != null ? blob.getBinaryStream() : tempStorage.getInputStream(), false);
        }
    }



    /**
     * Reads the writeData layout back. Any non-inline form byte is stored as 2, with the body
     * copied into tempStorage, which is created on first use or cleared for reuse.
     */
    @Override
    public void readData(BaseDataReader stream) throws SQLException {

        super.isNull = stream.readBoolean();

        if (super.isNull) {
            blobHandle = null;
            data = null;
            length = 0;
        } else {
            dataType = stream.readByte();
            length = stream.readLong();

            if (dataType == 1) {
                // The inline array is reused when it is large enough, so data may be longer than
                // length. For example, a 100-byte array takes a 40-byte value in place, while a
                // 200-byte value gets a new array.
                if (data == null || data.length < length) {
                    data = new byte[(int)length];
                }
                stream.readBytes(data, 0, (int)length);
            } else {
                dataType = 2; // streamed

                try {
                    if (tempStorage == null) {
                      tempStorage = new Db2ByteSource();
                    } else {
                      tempStorage.clear();
                    }
                    // Copies the whole incoming stream from offset 0; any failure is rethrown
                    // through the protocol's exception factory.
                    tempStorage.readFrom(0, stream.readStream());
                } catch(Exception e) {
                    throw protocol.exceptions.wrapException(e);
                }
            }
        }

        // Drops the base class's cached conversion so that the getters see the new content.
        super.cached = false;
        super.cachedValue = null;
    }


    @Override
    public boolean isLob() {
        return true;
    }


    /**
     * Inline bytes are served up to length. Other forms first run any pending locator load and
     * then stream tempStorage. When wrapped, maxlen caps the stream unless it is -1.
     */
    @Override
    public InputStream getStream(int maxlen, com.dalretec.jdbc.db2base.BaseConnection base, com.dalretec.jdbc.db2base.BaseExceptions exceptMngr, boolean returnHandle)
        throws SQLException {

        if (super.isNull) {
            return null;
        }

        InputStream stream;		        
        if (dataType == 1) {
            stream = new ByteArrayInputStream(data, 0, (int)length);
        } else {
            if (dataType == 3 && (tempStorage == null || tempStorage.length() == 0)) {
                ensureLoaded();
            }

            // A streamed value without storage, such as a DB2Blob taken by length only, yields an
            // empty stream instead of failing.
            if (tempStorage == null) {
              return new ByteArrayInputStream(DrdaConstants.EMPTY_BYTES);
            }
            stream = tempStorage.getInputStream();
        }

        if (wrapped) {
            stream = new com.dalretec.jdbc.db2base.BaseDataInputStream(stream, -1, base, exceptMngr);
            if (maxlen != -1) {
                ((com.dalretec.jdbc.db2base.BaseDataInputStream)stream).maxLength = maxlen;
            }
        }

        return stream;
    }
    
    /**
     * Returns a new array each call. maxlen -1 or at least length gives the whole value, otherwise
     * the first maxlen bytes: length 10 with maxlen 4 gives 4 bytes. Sizes above Integer.MAX_VALUE
     * raise 6024 instead of being cut down by the int cast.
     */
    @Override
    public byte[] getBytes(int maxlen, CharEncoder encoder, com.dalretec.jdbc.db2base.BaseExceptions exceptMngr) throws SQLException {
        if (super.isNull) {
            return null;
        }

        if (dataType == 3 && (tempStorage == null || tempStorage.length() == 0)) {
            ensureLoaded();
        }

        long arraySize;
        if (maxlen == -1 || maxlen >= length) {
            arraySize = length;
        } else {
            arraySize = maxlen;
        }
        if (arraySize > Integer.MAX_VALUE) {
          throw exceptMngr.createException(6024); // array too big for java
        }

        byte[] copy = new byte[(int)arraySize];

        // Returning here for a zero size means storage is never touched, even when tempStorage is
        // null.
        if (arraySize == 0) { return copy; }

        if (dataType == 1) {
            System.arraycopy(data, 0, copy, 0, (int)arraySize);
        } else {
            try {
              tempStorage.read(0, copy, 0, (int)arraySize);
            } catch (Db2Exception e) {
                throw exceptMngr.wrapException(e);
            }
        }

        return copy;
    }

    @Override
    public String getString(int maxlen, com.dalretec.jdbc.db2base.BaseExceptions excmngr) throws SQLException {

       if (super.isNull) {
           return null;
       }

        // Same limit rule as getBytes. The load check runs first so the length is known; the
        // inline path needs no fetch.
        if (dataType == 3 && (tempStorage == null || tempStorage.length() == 0)) {
            ensureLoaded();
        }

        long arraySize;
        if (maxlen == -1 || maxlen > length) {
            arraySize = length;
        } else {
            arraySize = maxlen;
        }
        if (arraySize > Integer.MAX_VALUE) {
          throw excmngr.createException(6024); // array too big for java
        }

        if (arraySize == 0) {  return ""; }

        if (dataType == 1) {
            // Inline bytes are converted directly without an intermediate copy.
            return DrdaConstants.bytesToString(data, 0, (int)arraySize);
        }

        try {
            byte[] copy;
            // values up to 1 MB reuse the scratch buffer

            if (arraySize <= 1048576L) {
                copy = (byte[])getScratch( (int)arraySize);
            } else {
                copy = new byte[(int)arraySize];
            }

            // getScratch may return an array longer than asked for, so only the first arraySize
            // bytes are read and converted.
            tempStorage.read(0, copy, 0, (int)arraySize);

            return DrdaConstants.bytesToString(copy, 0, (int)arraySize);
        } catch (Db2Exception e) {
            throw excmngr.wrapException(e);
        }
    }

    /**
     * Returns the caller's Blob if one is set. Otherwise it creates one DB2Blob over this value
     * and keeps it for later calls. Clearing pristine makes copy allocate a new instance instead
     * of resetting this one, which was passed to the handle.
     */
    @Override
    public Object getObject() throws SQLException {
        if (super.isNull) {
            return null;
        }
        
        if (blob != null) {
          return blob;
        }
        
        if (blobHandle == null) {
            blobHandle = new DB2Blob(protocol.connection, this);
        }
        pristine = false;
        
        return blobHandle;
    }
    
    @Override
    public Blob getBlob(com.dalretec.jdbc.db2base.BaseConnection base,
                        BaseExceptions excmngr) throws SQLException {
	    if (super.isNull) { 
	        return null;
	    }
	    
	    // getObject creates blobHandle here; each call then wraps the handle in a new BaseBlob
	    // bound to the given connection and exception manager.
	    if (blobHandle == null) {
	        // generate the blob handle value
	        getObject();
	    }

        return new BaseBlob(blobHandle, base, excmngr);
    }

    /**
     * Makes the value non-null and inline, keeping the given array itself; dataType is left
     * unchanged.
     */
    public final void assignBytes(byte[] value) throws SQLException {
        super.isNull = false;
        
        setInlineBytes(value);
        
        this.length = value.length;
    }
    

    /**
     * A null value returns currentSum untouched. Non-inline bodies are fed through readBytes in
     * 16383-byte chunks until -1, so 40000 bytes go in as 16383, 16383 and 7234. The result is the
     * algorithm's own value, and any exception returns currentSum instead.
     */
    @Override
    public long computeChecksum(BaseChecksum checkSum, Checksum checkSumAlgo, long currentSum) {
        if (super.isNull) {
            return currentSum;
        }
        
        try {
            if (dataType != 1) {
                byte[] copy = (byte[])getScratch(16383);
                long pos = 0;
                for (int read = readBytes(pos, copy, 0, 16383); read != -1; read = readBytes(pos, copy, 0, 16383)) {
                    checkSumAlgo.update(copy, 0, read);
                    pos += read;
                }
            } else {
                checkSumAlgo.update(data, 0, (int)length);
            }
            return checkSumAlgo.getValue();
        } catch (Exception e) {
        }
        return currentSum;
    }

    //  Implements WritableValue interface.
    
    public final void setBooleanValue(boolean value) {
        // The WritableValue boolean maps onto the modified flag.
        modified = value;
    }
    
    public final boolean getBooleanValue() {
        return modified;
    }

    public final boolean isRewindable() {
        return false;
    }
    
    public WritableValue copy() {
        // A value never handed out as a handle is reset and returned as its own copy. Otherwise a
        // new value on the same connection and config is built, carrying only dataType.
        if (pristine) {
            reset(); return this;
        }

        Db2BlobValue copy = new Db2BlobValue(getConnection(), protocol);

        copy.reset();
        copy.dataType = this.dataType;

        return copy;
    }

    public void readRowData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
                throws SQLException, Db2Exception {
      // The column's type handler decodes the wire data and fills this value through its setters;
      // readParameterData below does the same.
      column.typeHandler.readValue(request, reader, column, this); 
    }
    
    public void readParameterData(DrdaRequest request, DrdaReader reader, DrdaColumnDescriptor column)
                throws SQLException, Db2Exception {
      column.typeHandler.readValue(request, reader, column, this); 
    }

    public final void writeValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column)
                throws SQLException, Db2Exception {
        // When writeBoolean reports true for the null flag, nothing more is written.
        if (DrdaDataTypes.writeBoolean(writer, super.isNull)) {
          return;
        }

        if(blob != null) {
            // BLOB value case.
            Db2XmlInstance instance = new Db2XmlInstance(super.connection);
            // The Blob's binary stream is wrapped in a Db2XmlInstance so that the type handler
            // sends it as a stream value; without a Blob, this object itself goes to the handler.
            instance.setSourceStream(blob.getBinaryStream());
            column.typeHandler.writeValue(request, writer, column, instance);
            return;
        }
        
        column.typeHandler.writeValue(request, writer, column, this); 
    }

    public final void setLong(long value) {
        length = value;
    }

    public final long getLong() {
        return length;
    }
    
    /**
     * Passing null keeps tempStorage, so it only drops the inline bytes.
     */
    public void setInlineBytes(byte[] value) {
        data = value;
        if (value != null) {
            tempStorage = null;
        }
    }
    
    public byte[] getInlineBytes() throws SQLException {
        return data;
    }
    
    public final Db2ByteSource getInputStream() {
        return tempStorage;
    }
    
    /**
     * The length is read from the source at this moment; a null source leaves length and data as
     * they were.
     */
    public final void setInputStream(Db2ByteSource value) {
        tempStorage = value;
        if (tempStorage != null) {
          length = tempStorage.length();
          data = null;
        }
    }
    
    public final com.dalretec.db2util.Db2ByteBuffer getReader() throws SQLException {
        throw DrdaDataTypes.unsupportedConversionError("BLOB", "charBuffer");
    }
    
    public final void setReader(Db2ByteBuffer value) throws SQLException {
        throw DrdaDataTypes.unsupportedConversionError("BLOB", "charBuffer");
    }

    public final byte[] getLobToken() {
        return lobToken;
    }

    /**
     * Both fields end up holding the same array reference.
     */
    public final void setLobToken(byte[] value) {
        this.lobToken = value;
        this.savedToken = lobToken;
    }

    public byte[] getSavedToken() {
        return savedToken;
    }

    public final void setNullFlag(boolean value) {
        nullable = value;
    }

    public final boolean isNullable() {
        return nullable;
    }
    
    public final void setByte(byte value) {
        dataType = value;
    }
    
    public final byte getByte() {
        return dataType;
    }
    
    public final int getIntLength() throws SQLException {
        return (int)length;
    }

    public final int getLength(CharEncoder encoder) throws SQLException { return (int)length; }

    /**
     * Throws for true and does nothing for false.
     */
    public void rejectNull(boolean value) throws SQLException {
        // this data type can not become null.

        if (value) throw DrdaDataTypes.unsupportedConversionError(getClass().toString(), "null");
    }


    public final CharEncoder getDescriptor() {
        return null;
    }

    /**
     * The position argument is 0-based and separate from the 1-based position field. Inline data
     * is read first, then storage, and -1 means the read is at or past the end or no body exists.
     * Example: length 10, position 7 and len 5 copy 3 bytes and return 3.
     */
    public final int readBytes(long position, byte b[], int offset, int len)
        throws Db2Exception, SQLException {

        if (data != null) {
            if (position >= length) return -1;

            if (len > (length - position)) {
                len = (int)(length - position);
            }
            System.arraycopy(data, (int)position, b, offset, len);
        } else if (tempStorage != null) {
            if (position >= tempStorage.length()) { return -1; }
            len = tempStorage.read(position, b, offset, len);
        } else return -1;

        return len;
    }
    
    /**
     * Moves the value to a storage-backed body. Inline bytes are discarded rather than moved into
     * storage, and afterwards length follows the storage length.
     */
    public final void writeBytes(long position, byte b[], int offset, int len)
        throws Db2Exception,
               SQLException {
        data = null;
        
        if (tempStorage == null)
            tempStorage = new Db2ByteSource();
        
        tempStorage.write(position, b, offset, len);
        length = tempStorage.length();
    }

    public final int readChars(long offset, char[] c, int str, int len)
        throws Db2Exception, SQLException {
        throw DrdaDataTypes.unsupportedConversionError("BLOB", "char[]");
    }
    
    // utility
    
    public void writeScaledValue(DrdaRequest request, DrdaWriter writer, DrdaColumnDescriptor column, short precision, int scale) throws SQLException, Db2Exception {
      column.typeHandler.writeScaledValue(request, writer, column, this, precision, scale);
    }


//  implements WritableValue interface.
    
    @Override
    public final boolean isTypeCompatible(int type) {
        // Accepts the value's own sqlType and also type 19.
        return type == sqlType || type == 19;
    }


    /**
     * sendBytes and ensureLoaded use this transport, so it must be set before either runs.
     */
    public void setStream(DrdaQuery instream) throws SQLException {
        transport = instream;
    }

	/**
	 * Reads up to len bytes at a 1-based offset through the locator. A forward target moves by the
	 * distance, so position 1 and offset 101 give a move of 100. A backward target sets skip and
	 * moves offset - 1 from the start, so position 201 and offset 51 give a move of 50. skip
	 * reaches request as true only when the move is 0, as when rereading offset 1.
	 */
	public long sendBytes(long offset, byte[] buf, int index, int len)
			throws SQLException {
		try {
			boolean skip = offset < position;
			// positions are 1-based
			long move = (skip ? offset - 1 : offset - position);
			if (move != 0) {
				transport.skip(this, move, skip);
				position = offset;
				skip = false;
			}
			transport.request(lobToken, len, false, skip);
		} catch (Db2Exception e) {		    
            BaseImplConnection base = (BaseImplConnection)protocol.connection;
            throw base.exceptions.wrapException(e);
		}
		// position advances by the count actually received, not by len, so a short read leaves it
		// at the next byte due.
		int bytesWritten = transport.receive(this, false, false,
				buf, null, index, len);
		position += bytesWritten;
		return bytesWritten;
	}

	/**
	 * Fetches the whole locator body into this value. If earlier sendBytes calls moved position
	 * past 1, storage is emptied and position returns to 1 so that the fetch starts clean. A
	 * length of -1 left by reset is then taken from tempStorage.
	 */
	public void ensureLoaded() throws SQLException {
		// nothing to load without a locator token
		if (lobToken == null)
			return;

		if (position > 1) {
			position = 1;
			// there may be data from a previous source in here
			try {
				if (tempStorage != null)
					tempStorage.clear();
			} catch (Db2Exception e) {
				throw protocol.exceptions.wrapException(e);
			}
		}

		transport.fetch(this, 0, false, false);
		// populate the length, its needed
		if (length == -1)
			length = tempStorage.length();

        // the freshly loaded LOB is not modified
		modified = false;
	}
    
    /**
     * The buffer only ever grows: sizes 100 and then 50 return the same 100-byte array, so callers
     * must use their own size, not scratch.length.
     */
    public byte[] getScratch(int size) {
        if (scratch == null || scratch.length < size) {
            scratch = new byte[size];
        }
        return scratch;
    }

    @Override
    public int readFromStream(Db2UtilSource instream, byte[] b, int off, int len, boolean updateLOBLoc) throws Db2Exception, SQLException {
        throw DrdaDataTypes.internalError("Method not implemented.");
    }
}
