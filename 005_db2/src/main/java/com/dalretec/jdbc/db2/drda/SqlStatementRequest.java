/*
 * Builds the prepare, describe and fetch requests for one statement section on the shared output
 * stream. It also interprets a few reply code points before handing the rest to the base reader.
 * Each request opens a packet with beginPacket and nests length fields opened with
 * beginLengthField. Each length is then patched once its content is written. The section handle
 * built in the constructor is written into every request, so cursor name changes must reach it
 * too. writeDescribe stores the parameter descriptor that its trailing packet is built from, and
 * handleReply records some replies as pendingError instead of throwing.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2base.BaseParameters;
import com.dalretec.jdbc.db2base.DrdaReadContext;

import java.sql.SQLException;

/**
 * Building and parsing logic for requests and responses received and
 * sent by an SQL statement.
 */
public class SqlStatementRequest extends DrdaInputReader {
    //- PUBLIC

    /**
     * Construct a new statement.
     */
    public SqlStatementRequest(DB2ImplConnection connection,
                               DrdaContext context,
                               DrdaPacketReader inputStream,
                               DrdaOutputStream outputStream,
                               String databaseName,
                               String sectionNumber,
                               String usageType,
                               String packageSchemaName,
                               String packageName,
                               String packageConsistencyToken,
                               boolean holdable) {

        super(connection, context, inputStream, outputStream);

        this.sectionName = sectionNumber;

        this.usageType = usageType;

        this.schemaName = packageSchemaName;

        this.programName = packageName;

        this.authId = packageConsistencyToken;

        this.holdable = holdable;

        // The cursorName field is still null here because its initializer has already run, so a
        // name only reaches the handle through setCursorName.
        cursorHandle = new DrdaSection(connection.databaseName,
                this.sectionName,
                cursorName,
                0, null);
    }

    /**
     * Bind a cursor name to this statement and its section handle.
     */
    public void setCursorName(String cursorName) {

        this.cursorName = cursorName;

        // Both the field and the handle are updated, so later requests, which write the handle,
        // carry the new name.
        cursorHandle.setCursorName(cursorName);
    }

    /**
     * Update the holdable cursor mode for prepares created on
     * behalf of this statement.
     */
    public void setHoldable(boolean holdable) {
        this.holdable = holdable;
    }

    /**
     * Update the usage type for this statement.
     */
    public void setUsageType(String usageType) {
        this.usageType = usageType;
    }

    // method and implementation

    /**
     * Write the prepare request.
     */
    public void writePrepare() throws DRDAProtocolException {

        // Every beginPacket or beginLengthField must be closed innermost first. The nested length
        // field is finished before the DSS prefix at the end.
        int prepareStartReqdss = output.beginPacket((short) 1,
                (short) 0, 1);

        // The returned position is passed to finishLengthField at the end, so the length can be
        // filled in once the body is written.
        int prepareNackStartLength = output.beginLengthField((short) 8194);

        // 0x16 is 22, the entry's own size: two bytes of length, two of code point and the 18-byte
        // padded database name.
        output.writeShort(0x16);

        output.writeShort(8464);

        output.writeFixedString(connection.databaseName, session.ebcdicConverter, 18, (byte) 0x40);

        output.writeSectionStatement(cursorHandle);

        // This block is written only from protocol version 6 with server platform code 3. A second
        // copy of authId under another code point is added only for holdable statements.
        if(session.protocolVersion >= 6 && session.serverPlatformCode == 3) {

            int mgrLength = output.beginLengthField((short) 4420);

            output.writeString(authId);

            output.finishLengthField(mgrLength);

            if(holdable) {

                int mgrLength2 = output.beginLengthField((short) 8493);

                output.writeString(authId);

                output.finishLengthField(mgrLength2);
            }
        }

        // Each fixed entry: length, code point, value.

        output.writeShort(0x06);

        output.writeShort(8475);

        output.writeShort(9244);

        output.writeShort(0x06);

        output.writeShort(8477);

        output.writeShort(9250);

        output.writeShort(0x06);

        output.writeShort(8496);

        output.writeShort(9274);

        // This entry is left out for platform code 8 and whenever supportsLevelEightAlt returns
        // true.
        if(session.serverPlatformCode != 8 &&
                !session.supportsLevelEightAlt()) {

            output.writeShort(0x06);

            output.writeShort(8454);

            output.writeShort(0x001f);
        }

        // The schema entry is optional. Like the database name entry, it is 22 bytes with an
        // 18-byte field padded with 0x40.
        if(schemaName != null) {

            output.writeShort(0x16);

            output.writeShort(8488);

            output.writeFixedString(schemaName,
                    session.ebcdicConverter, 18, (byte) 0x40);
        }

        output.writeShort(0x06);

        output.writeShort(8495);

        output.writeShort(0x01);

        output.writeShort(0x06);

        output.writeShort(8478);

        output.writeShort(0x2425);

        int cDefinedSqlTypeLevel;

        // The comparison ignores case, so "u" and "U" both give 0x2441. Any other letter throws
        // error 7072 with the letter as its argument, and a null usageType throws
        // NullPointerException from equalsIgnoreCase.
        if(usageType.equalsIgnoreCase("U"))   cDefinedSqlTypeLevel = 0x2441;

        else if(usageType.equalsIgnoreCase("C"))  cDefinedSqlTypeLevel = 0x2442;

        else if(usageType.equalsIgnoreCase("R"))  cDefinedSqlTypeLevel = 0x2443;

        else if(usageType.equalsIgnoreCase("S"))  cDefinedSqlTypeLevel = 0x2444;

        else if(usageType.equalsIgnoreCase("N"))  cDefinedSqlTypeLevel = 0x2445;

        else {

            String[] messageArguments = new String[1];

            messageArguments[0] = usageType;

            throw new DRDAProtocolException(7072, messageArguments);
        }

        output.writeShort(0x06);

        output.writeShort(8484);

        output.writeShort(cDefinedSqlTypeLevel);

        output.writeShort(0x06);

        output.writeShort(8476);

        // holdable picks one of two values for this entry; it also decides whether the second
        // authId entry above was written.
        if(holdable) {

            output.writeShort(0x241f);

        } else {

            output.writeShort(0x2420);
        }

        // The package name has no fixed size, so unlike the fixed entries it gets its own length
        // field.
        if(programName != null) {

            int mgrLength2 = output.beginLengthField((short) 8497);

            output.writeString(programName);

            output.finishLengthField(mgrLength2);
        }

        output.writeShort(0x06);

        output.writeShort(8498);

        output.writeShort(9239);

        output.writeShort(0x06);

        output.writeShort(8482);

        output.writeShort(9257);

        output.writeShort(0x06);

        output.writeShort(8483);

        output.writeShort(9262);

        // 5 is two bytes of length, two of code point and one value byte. The entry is sent only
        // from protocol version 7 when the platform code is not 3.
        if(session.protocolVersion >= 7 &&
                session.serverPlatformCode != 3) {

            output.writeShort(0x5); // length
            output.writeShort(8551);
            output.writeByte(0xf3);
        }

        output.finishLengthField(prepareNackStartLength);

        output.writeLengthPrefix(prepareStartReqdss);
    }

    /**
     * Descriptor of the parameters, set in the last
     * describe call.
     */
    public BaseParameters descriptor;

    /**
     * Write the request for the given statement text, followed by
     * the parameter descriptors if a descriptor is given.
     */
    public void writeDescribe(String describeCName,
                              int blockSize,
                              BaseParameters descriptor)
            throws DRDAProtocolException, SQLException {

        // Kept in the field because writeDescriptorsExtended and writeDescriptors read it instead
        // of taking a parameter; it also stays set after this call.
        this.descriptor = descriptor;

        // In this method, 80 is passed as the second beginPacket argument exactly when another
        // packet follows in the same request. That is always true here, true for the data packet
        // only when a descriptor comes after it, and never true for the descriptor packet.
        int rqsStart = output.beginPacket((short) 1,
                (short) 80, 1);

        int messageNack = output.beginLengthField((short) 8196);

        output.writeShort(0x16);

        output.writeShort(8464);

        output.writeFixedString(connection.databaseName, session.ebcdicConverter,
                0x12,
                (byte) 0x40);

        // The block size is set on the handle before the handle is written, and it is also sent as
        // its own entry below. That entry's length of 8 is two bytes of length, two of code point
        // and the four-byte int.
        cursorHandle.setBlockSize(blockSize);

        output.writeStatementSection(cursorHandle,
                false,
                false);

        output.writeShort(8);

        output.writeShort(8471);

        output.writeInt(blockSize);

        if(session.protocolVersion >= 7) {

            output.writeShort(0x06);

            output.writeShort(8486);

            output.writeShort(9270);
        }

        output.finishLengthField(messageNack);

        output.writeLengthPrefix(rqsStart);

        // The data packet uses flag value 3, or 4 when closedFlag is set. closedFlag also decides
        // below whether the packet is closed with finishDataPacket or writeLengthPrefix.
        int returnReqdssFlags = 0x03;

        if(session.closedFlag) returnReqdssFlags++;

        int targetStart;

        if(descriptor != null) {
            targetStart = output.beginPacket((short) returnReqdssFlags,
                    (short) 80, 1);
        }
        else targetStart = output.beginPacket((short) returnReqdssFlags,
                (short) 0, 1);

        int nestedSqlDta = output.beginLengthField((short) 9236);

        // Above protocol version 6 the statement text is preceded by the two bytes 0xff and 0x00;
        // otherwise it is written alone.
        if(session.protocolVersion > 6) {
            output.writeByte(0xff);
            output.writeByte(0x00);

            output.writeVarcharWithConverter(describeCName, session.serverSbcsConverter);
        }
        else {
            output.writeVarcharWithConverter(describeCName, session.serverSbcsConverter);
        }

        output.finishLengthField(nestedSqlDta);

        if(session.closedFlag) output.finishDataPacket(targetStart);

        else output.writeLengthPrefix(targetStart);

        // The descriptor packet is sent only when a descriptor was given. Its contents come from
        // writeDescriptorsExtended, which reads the field set at the start of this method.
        if(descriptor != null) {

            int sqlDardStart = output.beginPacket((short) 0x03,
                    (short) 0, 1);

            nestedSqlDta = output.beginLengthField((short) 9241);

            writeDescriptorsExtended();

            output.finishLengthField(nestedSqlDta);

            output.writeLengthPrefix(sqlDardStart);
        }
    }

    /**
     * Write a request for this statement's section with the given size.
     */
    public void writeFetch(int cursorFetchSize)
            throws DRDAProtocolException {

        // Same opening as writePrepare: the database name entry and the section handle. Then a
        // single fixed entry carries the fetch size as a two-byte value.
        int dssStart = output.beginPacket((short) 1,
                (short) 0, 1);

        int nestedCDTA = output.beginLengthField((short) 8201);

        output.writeShort(0x16);

        output.writeShort(8464);

        output.writeFixedString(connection.databaseName, session.ebcdicConverter,
                0x12,
                (byte) 0x40);

        output.writeSectionStatement(cursorHandle);

        output.writeShort(0x06);

        output.writeShort(8487);

        output.writeShort(cursorFetchSize);

        output.finishLengthField(nestedCDTA);

        output.writeLengthPrefix(dssStart);
    }

    /**
     * Process a reply frame; unhandled code points go to the base class.
     */
    @Override
    public boolean handleReply(int structure,
                        int codepoint,
                        DrdaReadContext context)
            throws SQLException {

        try {
            switch (codepoint)
            {
                // The rest of the reply is skipped, leaving out the four bytes that structure
                // counts but this code does not skip. For example, a structure of 10 skips 6
                // bytes.
                case 47:
                case 53:
                    inputStream.skipBytes(structure - 4);
                    return true;

                // These replies are accepted without reading anything further.
                case 8712:
                case 8728:
                    return true;

                case 8710:
                    // The error is only stored in pendingError, not thrown, and true is still
                    // returned. A later reply of this kind overwrites the earlier one.
                    pendingError = session.errorFactory.create(7041);
                    return true;

                case 8713:
                    pendingError = session.errorFactory.create(7039);
                    return true;
            }

            // Any code point not listed above goes to the base reader with the same arguments.
            return super.handleReply(structure,
                    codepoint,
                    context);
        }
        catch(DRDAProtocolException protocolException) {
            // Protocol errors from skipping or from the base class are rethrown as SQLException
            // through the session's error factory.
            throw session.errorFactory.create(protocolException);
        }
    }

    //- PRIVATE


    /**
     * Usage class.
     */
    protected String usageType;

    /**
     * Schema name for the statement.
     */
    protected String schemaName;

    /**
     * Package name.
     */
    protected String programName;

    /**
     * Section identifier.
     */
    protected String sectionName;

    /**
     * Consistency token of the package.
     */
    protected String authId;

    /**
     * Holdability of the cursor for
     * this statement.
     */
    protected boolean holdable;

    /**
     * Section handle written with each request.
     */
    protected DrdaSection cursorHandle;

    /**
     * Bind a cursor name.
     */
    protected String cursorName = null;

    /**
     * Write data in the format of an extended descriptor.
     */
    private final void writeDescriptorsExtended()
            throws DRDAProtocolException {

        try {
            // Platform codes 3 and 8 get this layout. Every other platform goes to
            // writeDescriptors with little-endian numbers.
            if(session.serverPlatformCode == 3 ||
                    session.serverPlatformCode == 8) {

                output.writeShort(descriptor.count());

                // Parameters are fetched one-based, so loop index 0 asks for parameter 1.
                for(int i=0; i < descriptor.count(); i++) {

                    DrdaColumnAccessor metaData = descriptor.getData(i+1, 1);

                    output.writeShort(0);

                    output.writeShort(0);

                    // A length of 44, or 0 for Types.OTHER, is written as eight bytes from
                    // protocol version 6 and as four bytes before that.
                    if(session.protocolVersion >= 6) {
                        if(metaData.sqlType == java.sql.Types.OTHER) {
                            output.writeLong(0L);
                        }
                        else {
                            output.writeLong(44L);
                        }
                    }
                    else {
                        if(metaData.sqlType == java.sql.Types.OTHER) {
                            output.writeInt(0);
                        }
                        else {
                            output.writeInt(44);
                        }
                    }
                    // The type is mapped by the converter. Types.OTHER also gets a CCSID of 0
                    // instead of the server's.
                    output.writeShort(converter.mapType(metaData.sqlType, false));

                    if(metaData.sqlType == java.sql.Types.OTHER) {
                        output.writeShort(0);
                    }
                    else {
                        output.writeShort(session.serverCcsid);
                    }

                    // Only this layout adds eight zero bytes, and only from protocol version 9.
                    if(session.protocolVersion >= 9) {
                        output.writeLong(0L);
                    }

                    String name = metaData.getString(-1, session.errorFactory);

                    // A null name is sent as a single zero short instead of a varchar.
                    if(name != null) output.writeVarcharWithConverter(name, session.serverSbcsConverter);

                    else output.writeShort(0);

                    output.writeInt(0);

                    // From protocol version 7 each entry ends with a 0xff byte.
                    if(session.protocolVersion >= 7) {
                        output.writeByte(0xff);
                    }
                }
            }
            else {

                writeDescriptors();
            }
        }
        catch(SQLException exceptionCaught) {
            // Any SQLException while reading descriptor data becomes protocol error 6024, and the
            // original exception is not passed along.
            throw new DRDAProtocolException(6024);
        }
    }

    /**
     * Write data in the format of a classic descriptor,
     * with little-endian numbers.
     */
    private final void writeDescriptors()
            throws DRDAProtocolException {

        try {
            // Same field order as writeDescriptorsExtended, without the protocol-9 bytes. The
            // count, the zero shorts, the lengths, the CCSID and the trailing int use
            // little-endian writers, while the mapped type and the name use the same writers as
            // the other layout.
            output.writeShortLittleEndian(descriptor.count());

            for(int i=0; i < descriptor.count(); i++) {

                DrdaColumnAccessor metaData = descriptor.getData(i+1, 1);

                output.writeShortLittleEndian(0);
                output.writeShortLittleEndian(0);

                if(session.protocolVersion >= 6) {
                    if(metaData.sqlType == java.sql.Types.OTHER) {
                        output.writeLongLittleEndian(0L);
                    }
                    else {
                        output.writeLongLittleEndian(44L);
                    }
                }
                else {
                    if(metaData.sqlType == java.sql.Types.OTHER) {
                        output.writeIntLittleEndian(0);
                    }
                    else {
                        output.writeIntLittleEndian(44);
                    }
                }

                output.writeShort(converter.mapType(metaData.sqlType, false));

                if(metaData.sqlType == java.sql.Types.OTHER) {
                    output.writeShortLittleEndian(0);
                }
                else {
                    output.writeShortLittleEndian(session.serverCcsid);
                }

                String name = metaData.getString(-1, session.errorFactory);
                if(name != null) {
                    output.writeVarcharWithConverter(name, session.serverSbcsConverter);
                }
                else {
                    output.writeShort(0);
                }

                output.writeIntLittleEndian(0);

                if(session.protocolVersion >= 7) {
                    output.writeByte(0xff);
                }
            }
        }
        catch(SQLException exceptionCaught) {
            throw new DRDAProtocolException(6024);
        }
    }
}
