/*
 * Holds the DB2 driver's message table as rows of a number string and a text, with {0}-style slots
 * for arguments. getContents hands back the base class's rows followed by these rows, and
 * getMessage turns a message number and its argument strings into text through a BaseMessages
 * built around this object. Nothing here changes after class loading: texts is a static final
 * array that each getContents call reads.
 */
package com.dalretec.jdbc.db2;

import com.dalretec.jdbc.mysqlbase.BaseLocalMessages;
import com.dalretec.jdbc.mysqlbase.BaseMessages;

/**
 * The DB2 driver's message texts: those of BaseLocalMessages and the DRDA ones below, which
 * take the place of a base text where a number is in both. The DRDA reply messages are named
 * by their DDM names.
 */
public final class DB2LocalMessages extends BaseLocalMessages
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Each row is a key and its text; keys are decimal numbers written as strings, including the
     * negative -10013. Rows 7016 to 7032 and 7043 to 7062 are lower-case phrases without a closing
     * stop, shaped as a value for an argument slot such as {1} of 7037 or 7129 rather than as
     * sentences of their own. Rows 7122 to 7125 repeat the texts of 7007, 7001, 7003 and 7064 with
     * a second slot {1} for detail. Slots in each text count from {0}, so a caller passes its
     * arguments in that order.
     */
    private static final Object[][] texts = {
        {"-10013", "The procedure returned no row for its output parameters."},
        {"6001", "The connection to the server could not be opened: {0}"},
        {"6008", "Internal error: the data type of the column does not support this operation."},
        {"6009", "The LOB holds no data."},
        {"6053", "A statement of the batch returned a result set; a batch may only update."},
        {"6069", "{0} cannot be used: the LOB data could not be read from the server."},
        {"6078", "The statement was cancelled."},
        {"6090", "A query cannot be run in a batch."},
        {"6091", "The rest of the reply could not be read."},
        {"6104", "The value is outside the range of the target type."},
        {"7001", "Permanent agent error (AGNPRMRM), severity {0}."},
        {"7002", "Not authorized to the command (CMDATHRM)."},
        {"7003", "Command check (CMDCHKRM), severity {0}."},
        {"7004", "The server does not support the command (CMDNSPRM)."},
        {"7005", "Manager dependency error (MGRDEPRM)."},
        {"7006", "The server does not support the manager level (MGRLVLRM)."},
        {"7007", "Conversational protocol error (PRCCNVRM), severity {0}."},
        {"7008", "The server does not support parameter {0} (PRMNSPRM)."},
        {"7009", "A resource limit of the server was reached (RSCLMTRM): {0} {1}"},
        {"7010", "Data stream syntax error (SYNTAXRM): {0}{1}"},
        {"7011", "The server does not support the target (TRGNSPRM)."},
        {"7012", "The server does not support the value of parameter {0} (VALNSPRM)."},
        {"7013", "The reply holds code point {0}, which is not expected here."},
        {"7015", "Database {0} was not found (RDBNFNRM)."},
        {"7016", "the security mechanism is not supported"},
        {"7017", "DCE information status"},
        {"7018", "DCE retryable error"},
        {"7019", "DCE non-retryable error"},
        {"7020", "GSSAPI information status"},
        {"7021", "GSSAPI retryable error"},
        {"7022", "GSSAPI non-retryable error"},
        {"7023", "local security service information status"},
        {"7024", "local security service retryable error"},
        {"7025", "local security service non-retryable error"},
        {"7026", "the security token is missing or not valid"},
        {"7027", "the password has expired"},
        {"7028", "the password is not valid"},
        {"7029", "the password is missing"},
        {"7030", "the user ID is missing"},
        {"7031", "the user ID is not valid"},
        {"7032", "the user ID has been revoked"},
        {"7034", "The server does not support an object of the request (OBJNSPRM)."},
        {"7035", "Not authorized to database {0} (RDBATHRM)."},
        {"7036", "Access to database {0} failed (RDBAFLRM)."},
        {"7037", "Connection authorization failure for database {0}: {1}."},
        {"7039", "A package binding process is already active (PKGBPARM)."},
        {"7041", "No package binding process is active (PKGBNARM)."},
        {"7043", "the DSS header is not valid"},
        {"7044", "an object length is not valid"},
        {"7045", "the extended length field of a large object is not valid"},
        {"7046", "the code point index of an object is not supported"},
        {"7047", "a required object was not found"},
        {"7048", "too many command data objects were sent"},
        {"7049", "mutually exclusive objects are present"},
        {"7050", "too few command data objects were sent"},
        {"7051", "an object is present twice"},
        {"7052", "the request correlator is not valid"},
        {"7053", "a required value was not found"},
        {"7054", "a reserved value is not allowed"},
        {"7055", "a DSS continuation is two bytes or less"},
        {"7056", "the objects are not in the required order"},
        {"7057", "the DSS chaining bit is not set, but the DSS format says it is"},
        {"7058", "the previous DSS announced the same request correlator"},
        {"7059", "the DSS chaining bit is not set, but error continuation was requested"},
        {"7060", "mutually exclusive parameter values were given"},
        {"7061", "the code point is not a valid command"},
        {"7062", "a syntax error of an unknown kind"},
        {"7063", "The data does not match its descriptor (DTAMCHRM)."},
        {"7064", "The unit of work ended abnormally and was rolled back (ABNUOWRM), severity {0}."},
        {"7071", "The data descriptor is not valid (DSCINVRM)."},
        {"7074", "The procedure returned fewer values than it has output parameters."},
        {"7078", "The LOB cannot grow past {0} bytes."},
        {"7082", "Position {0} is past the end of the LOB ({1} bytes)."},
        {"7085", "The server refused the data stream: an object length is not valid for this server."},
        {"7086", "The SQL statement is empty."},
        {"7087", "The reply holds data after the SQLCA of a statement that succeeded."},
        {"7089", "The server returned the unexpected value {0}."},
        {"7090", "The server could not interrupt the request."},
        {"7093", "The SQL statement is {0} bytes long; the server takes at most {1}."},
        {"7104", "The transaction log of the database is full."},
        {"7105", "The server does not have enough storage for the request."},
        {"7107", "Encryption failed: {0}"},
        {"7108", "The server chose a security mechanism other than the one asked for."},
        {"7110", "The object is in use by this connection and cannot be changed or dropped."},
        {"7111", "The server reported a condition it could recover from; the request went on."},
        {"7112", "The server sent security data that the driver does not use; it was skipped."},
        {"7113", "The server closed the connection during the security exchange."},
        {"7115", "The connection requires encryption, which the server does not support."},
        {"7120", "A password is needed to encrypt the security token."},
        {"7121", "Internal error: {0} was raised without a message."},
        {"7122", "Conversational protocol error (PRCCNVRM), severity {0}: {1}"},
        {"7123", "Permanent agent error (AGNPRMRM), severity {0}: {1}"},
        {"7124", "Command check (CMDCHKRM), severity {0}: {1}"},
        {"7125", "The unit of work ended abnormally and was rolled back (ABNUOWRM), severity {0}: {1}"},
        {"7126", "The encryption method is not known; use ClearText, None, EncryptedPassword or EncryptedUIDPassword."},
        {"7129", "Connection authorization failure with {0} encryption: {1}."},
        {"7130", "AES encryption with 256-bit keys is not available in this Java."},
        {"7131", "AES encryption is not available; DES is used instead."},
        {"7134", "AES encryption is not supported by the server: "},
        {"7136", "The server''s CCSID {0} is not supported; CCSID 1208 is used instead."},
        {"7138", "ProtocolVersion {0} is not valid; use a value from 6 to 10."},
        {"7139", "The server does not support protocol version {0}."},
    };

    /**
     * Returns a new array on each call, with the base rows first and this class's rows after them.
     * For a base table of 100 rows and 120 rows here, the result has 220 slots: base rows at 0 to
     * 99 and these at 100 to 219.
     */
    protected Object[][] getContents()
    {
        // Read before sizing so that the new array holds exactly the two tables together.
        Object[][] base = super.getContents();
        // Only the outer array is new; its slots are filled below with references to the existing
        // row arrays, not copies of them.
        Object[][] all = new Object[base.length + texts.length][];
        System.arraycopy(base, 0, all, 0, base.length);
        // Starting at base.length places these rows right after the base ones, so no row here
        // overwrites a base row in the array; a number found in both tables appears twice in the
        // result.
        System.arraycopy(texts, 0, all, base.length, texts.length);
        return all;
    }

    /**
     * The text of a message number with its arguments filled in; a number that has no text
     * gives a text that still names it.
     */
    public String getMessage(int number, String[] args)
    {
        // A new BaseMessages is made around this object on every call and dropped afterwards, so
        // no lookup or formatted text is kept from one call to the next.
        return new BaseMessages(this).formatMessage(number, args);
    }
}
