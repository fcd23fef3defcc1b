/*
 * Holds the mutable state of one SQL request or described column, and keeps an internal type code
 * in step with a ColumnValue section built from that state. The constructor keeps either a
 * connection or a column accessor, not both, and leaves the section unset. setStatementType takes
 * an internal code directly, setMappedType first translates a DDM type code, and
 * advanceStatementType steps the current code by one. Each of them may change outputOnly, and each
 * rebuilds the section when its rowCount no longer matches the code. The section-based queries
 * assume that one of these setters has already run.
 */
package com.dalretec.jdbc.db2.drda;

import com.dalretec.db2util.IUtilCacheableArgs;
import com.dalretec.db2util.CcsidConverter;
import com.dalretec.jdbc.db2.drda.datatypes.DrdaDataTypes;
import com.dalretec.jdbc.db2base.DrdaColumnAccessor;
import com.dalretec.jdbc.db2.DrdaConnection;

/**
 * <p>Title: DrdaRequestState</p>
 * <p>Description: This class holds the current state associated with a client to
 * server SQL request</p>
 */
public class DrdaRequestState implements IUtilCacheableArgs
{
    private static String footprint = "$Revision: #1 $";

    public int sqlType;
    public int scale = 0;
    public int length = 0;
    /**
     * Read by setStatementType: for codes 48 to 65, a value of 65535 or -1 is what makes a request
     * that did not come from the driver output-only.
     */
    public int maxRows;
    /**
     * The current internal type code. Both type setters write it and then make sure
     * section.rowCount equals it, rebuilding the section when it does not.
     */
    public int statementType;
    public int precision;
    public int flags;
    public int resultSetType;
    public int displaySize;
    public int ccsid;

    public boolean scrollable;
    public boolean forUpdate = false;
    public boolean holdable = false;
    public boolean withReturn = false;
    /**
     * Changed by both type setters. setMappedType overwrites it outright, while setStatementType
     * changes it only for the code ranges it lists.
     */
    public boolean outputOnly = false;
    public boolean hasParameters;
    public boolean describeOnly;
    public boolean readOnly;
    public boolean returnsRows = false;
    public boolean cached = false;

    public String sqlText;
    public CcsidConverter requestBuffer;
    public String collection;
    public String cursorName;
    public String packageName;
    /** The column's name as the server describes it. */
    public String name;
    /** Set when the statement selects this LOB column through VARCHAR() or CAST ... AS LONG VARCHAR. */
    public boolean sentAsVarchar;
    public String paramPrefix = "";
    public String paramSuffix = "";

    /**
     * Its objectCache receives each section that a type setter replaces.
     */
    public DrdaContext session;
    /**
     * Null until a type setter runs; ColumnValue.createCommand builds it from this whole state
     * object.
     */
    public ColumnValue section;
    public DrdaConnection connection;
    public DrdaColumnAccessor dbInfo;
    public boolean closed;
    /**
     * For a code only a 006 data type reads (DataTypeColumnValue): that type, the column's
     * nullability, and the lengths and scale the type keeps.
     */
    public DrdaDataTypes dataType;
    public boolean nullable;
    public int byteLength;
    public int valueScale;
    public int textLength;
    public int maxLength;
    public boolean described;
    public boolean indicatorSet;

    /**
     * useConnection chooses which of con and desc is kept; the other field is set to null, so any
     * reader of connection or dbInfo must know which kind of request this is. The section stays
     * null here.
     */
    public DrdaRequestState(boolean useConnection, boolean readOnly, DrdaConnection con, boolean scrollable,
                            DrdaColumnAccessor desc, DrdaContext session) {

        if (useConnection) {
            connection = con;
            dbInfo = null;
        } else {
            dbInfo = desc;
            connection = null;
        }
        this.scrollable = scrollable;
        this.readOnly = readOnly;
        this.closed = false;
        this.session = session;
    }

    /**
     * This query and the next three read a flag straight off section, so they throw
     * NullPointerException until setStatementType or setMappedType has created one.
     */
    public boolean isReadOnlySection() {
        return section.isLast;
    }

    public boolean isDeferredPrepare() {
        return section.isCompressed;
    }

    public boolean isCallable() {
        return section.isTruncated;
    }

    public boolean isScrollableSection() {
        return section.isDescribed;
    }

    /** A LOB or LOB locator column: the type codes 24 to 27 and 196 to 207. */
    public boolean isLob() {
        return (statementType >= 24 && statementType <= 27) || (statementType >= 196 && statementType <= 207);
    }

    /**
     * Stores an internal code, possibly shifting it first. Depending on the code and on whether it
     * came from the driver, it may also change outputOnly, and then it rebuilds the section if
     * needed.
     */
    public void setStatementType(int type, boolean fromDriver) {
        switch (type) {
            // These codes always mark the request output-only, whatever fromDriver says.
            case 24:
            case 25:
            case 30:
            case 31:
            case 192:
            case 193:
            case 194:
            case 195:
            case 200:
            case 201:
                outputOnly = true;
                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                // From the driver, codes 38 to 43 are shifted up by ten into 48 to 53 and stay
                // writable; for example, 40 becomes 50. From anywhere else they keep their code
                // and become output-only.
                outputOnly = !fromDriver;
                if (fromDriver) {
                    type += 10;
                }
                break;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
                // This is output-only only when the code did not come from the driver and maxRows
                // is 65535 or -1. For example, fromDriver false with maxRows 100 clears
                // outputOnly.
                outputOnly = !fromDriver && (maxRows == 65535 || maxRows == -1);
                break;
            // Any other code leaves outputOnly as it was.
            default:
                break;
        }
        statementType = type;
        // A new section is built when none exists, when the current rowCount differs from the new
        // code, or, for a scrollable request, whenever the code is even. So a scrollable request
        // with code 50 gets a fresh section even if rowCount is already 50.
        if ((section == null) || (section.rowCount != statementType) ||
            (scrollable && ((statementType % 2) == 0)))
        {
            if (section != null) {
                // The old section goes back to the session cache through release before it is
                // replaced.
                session.objectCache.release(section, null);
            }
            section = ColumnValue.createCommand(this);
        }
    }

    /**
     * Translates a DDM type code into an internal code and stores it. Most codes come in even/odd
     * pairs that map to neighbouring internal codes. The length and ccsid parameters only steer
     * the mapping; the fields with the same names are not changed.
     */
    public void setMappedType(int ddmType, boolean negotiatedReadOnly, int length, int ccsid) {
        int type;

        // This overwrites outputOnly before any mapping is done, so whatever it held before is
        // lost.
        outputOnly = negotiatedReadOnly;
        switch (ddmType) {
            case 384:
                type = 32;
                break;
            case 385:
                type = 33;
                break;
            case 388:
                type = 34;
                break;
            case 389:
                type = 35;
                break;
            case 392:
                type = 36;
                break;
            case 393:
                type = 37;
                break;
            case 404:
                type = 200;
                break;
            case 405:
                type = 201;
                break;
            case 408:
                // For 408 and 409, ccsid 1200 and ccsid 1208 each get their own code, and every
                // other ccsid gets a third.
                switch (ccsid) {
                    case 1200:
                        type = 204;
                        break;
                    case 1208:
                        type = 206;
                        break;
                    default:
                        type = 202;
                        break;
                }
                break;
            case 409:
                switch (ccsid) {
                    case 1200:
                        type = 205;
                        break;
                    case 1208:
                        type = 207;
                        break;
                    default:
                        type = 203;
                        break;
                }
                break;
            case 412:
                type = 204;
                break;
            case 413:
                type = 205;
                break;
            case 448:
                // For 448 through 457, a negotiated read-only request gets a code from 38 to 43;
                // otherwise ccsid chooses among three codes. For example, 449 with
                // negotiatedReadOnly false and ccsid 1208 gives 63.
                if (negotiatedReadOnly) {
                    type = 40;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 56;
                            break;
                        case 1208:
                            type = 62;
                            break;
                        default:
                            type = 50;
                            break;
                    }
                }
                break;
            case 449:
                if (negotiatedReadOnly) {
                    type = 41;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 57;
                            break;
                        case 1208:
                            type = 63;
                            break;
                        default:
                            type = 51;
                            break;
                    }
                }
                break;
            case 452:
                if (negotiatedReadOnly) {
                    type = 38;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 54;
                            break;
                        case 1208:
                            type = 60;
                            break;
                        default:
                            type = 48;
                            break;
                    }
                }
                break;
            case 453:
                if (negotiatedReadOnly) {
                    type = 39;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 55;
                            break;
                        case 1208:
                            type = 61;
                            break;
                        default:
                            type = 49;
                            break;
                    }
                }
                break;
            case 456:
                if (negotiatedReadOnly) {
                    type = 42;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 58;
                            break;
                        case 1208:
                            type = 64;
                            break;
                        default:
                            type = 52;
                            break;
                    }
                }
                break;
            case 457:
                if (negotiatedReadOnly) {
                    type = 43;
                } else {
                    switch (ccsid) {
                        case 1200:
                            type = 59;
                            break;
                        case 1208:
                            type = 65;
                            break;
                        default:
                            type = 53;
                            break;
                    }
                }
                break;
            case 464:
                type = 56;
                break;
            case 465:
                type = 57;
                break;
            case 468:
                type = 54;
                break;
            case 469:
                type = 55;
                break;
            case 472:
                type = 58;
                break;
            case 473:
                type = 59;
                break;
            case 480:
                // The length parameter decides here: 480 with length 4 gives 12, and any other
                // length gives 10.
                if (length == 4)
                    type = 12;
                else
                    type = 10;
                break;
            case 481:
                if (length == 4)
                    type = 13;
                else
                    type = 11;
                break;
            case 484:
                type = 14;
                break;
            case 485:
                type = 15;
                break;
            case 488:
                // 488 and 489 map to the same codes as 484 and 485 when negotiated read-only, and
                // to 16 and 17 otherwise.
                if (negotiatedReadOnly)
                    type = 14;
                else
                    type = 16;
                break;
            case 489:
                if (negotiatedReadOnly)
                    type = 15;
                else
                    type = 17;
                break;
            case 492:
                type = 22;
                break;
            case 493:
                type = 23;
                break;
            case 496:
                type = 2;
                break;
            case 497:
                type = 3;
                break;
            case 500:
                type = 4;
                break;
            case 501:
                type = 5;
                break;
            case 904:
                type = 30;
                break;
            case 905:
                type = 31;
                break;
            case 908:
                type = 194;
                break;
            case 909:
                type = 195;
                break;
            case 912:
                type = 192;
                break;
            case 913:
                type = 193;
                break;
            case 960:
                type = 24;
                break;
            case 961:
                type = 25;
                break;
            case 964:
                type = 26;
                break;
            case 965:
                type = 27;
                break;
            case 988:
                type = 198;
                break;
            case 989:
                type = 199;
                break;
            case 996:
                type = 186;
                break;
            case 997:
                type = 187;
                break;
            case 2436:
                type = 190;
                break;
            case 2437:
                type = 191;
                break;
            case 2448:
                type = 182;
                break;
            case 2449:
                type = 183;
                break;
            default:
                // Any DDM code not listed falls back to 48.
                type = 48;
                break;
        }
        statementType = type;
        // Unlike setStatementType, only a missing section or a rowCount mismatch triggers a
        // rebuild. The scrollable flag is not checked, and the old section is passed to discard
        // rather than release.
        if ((section == null) || (section.rowCount != statementType)) {
            if (section != null) {
                session.objectCache.discard(section);
            }
            section = ColumnValue.createCommand(this);
        }
    }

    public void advanceStatementType() {
        // Does nothing while the section reports data. Otherwise it moves to the next code with
        // fromDriver false, so setStatementType's rules apply: for example, 48 becomes 49, which
        // is output-only if maxRows is 65535 or -1. Like the flag queries, this needs a section to
        // exist.
        if (!section.hasData) {
            setStatementType(statementType + 1, false);
        }
    }
}
