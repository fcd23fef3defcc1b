/*
 * Scans an EXEC statement with a token-driven state machine. For each called procedure, it asks
 * the server for that procedure's parameter metadata, then copies type names from the returned
 * rows onto the matching TdsParameter entries of the parameter list. Each metadata query opens a
 * TdsRequest in the shared tdsCommand field. The query is run with the name gathered so far, and
 * later rows are consumed one per parameter position. The request is closed when a new call starts
 * or the scan ends. The connection's protocol version selects both the metadata procedure and the
 * row layout that is read.
 */
package com.dalretec.jdbc.sqlserver;

import com.dalretec.jdbc.mysqlbase.MessageHolder;
import com.dalretec.jdbc.sqlserverbase.SqlToken;
import com.dalretec.jdbc.sqlserverbase.SqlTokenizer;
import com.dalretec.jdbc.sqlserver.tds.CollationCodec;
import com.dalretec.jdbc.sqlserver.tds.TdsParameter;
import com.dalretec.jdbc.sqlserver.tds.TdsRequest;

import java.sql.SQLException;

public class StoredProcParamLoader
{
    private static String footprint = "$Revision: #2 $";
    /**
     * This MessageHolder builds the wrapping exception and is also passed to getInt when column
     * values are read.
     */
    public MessageHolder connection;
    private String sql;

    /**
     * Positions in this list are matched by the running marked count; a marker numbered n updates
     * element n-1.
     */
    com.dalretec.sqlserverutil.ParameterList params;
    boolean directMode;
    CollationCodec tdsConnection;
    TdsSession context;
    TdsEventSink eventSink;

    /**
     * This is the current metadata request, or null when no request is open. Every action that
     * calls queryProcedureColumns replaces it.
     */
    TdsRequest tdsCommand;

    public StoredProcParamLoader(MessageHolder connection, CollationCodec tdsConnection, TdsSession context, TdsEventSink eventSink, String sql, com.dalretec.sqlserverutil.ParameterList params, boolean directMode)
    {
        this.connection  = connection;
        this.tdsConnection  = tdsConnection;
        this.context     = context;
        this.eventSink   = eventSink;
        this.sql         = sql;
        this.params      = params;
        this.directMode  = directMode;
    }

    // Walks the EXEC statement token by token with a small state machine and
    // fills in the parameter type names from the server's procedure metadata.
    protected void fetchParameters() throws SQLException
    {
        // procName is declared outside the try so that the catch can report the name built so far.
        String procName = "";

        try {
            SqlTokenizer tokenizer = new SqlTokenizer();
            SqlToken token;
            // The loop stops on state 11, which abandons the scan, or state 12. Action 10 has no
            // case below and does nothing.
            int state = 1;
            int action = 10;

            int paramIndex = 0;
            int marked = 0;

            tokenizer.init(sql, '\'', '"');

            // Each token is first classified by state, which sets an action and the next state,
            // and then the action is carried out. A token is therefore acted on under the state it
            // arrived in.
            while (state != 12 && state != 11) {
                token = tokenizer.nextToken();
                // Tokens of type 17 are skipped entirely and change neither state nor action.
                if (token.type == 17) {
                    continue;
                }
                switch (state) {
                case 1: {
                    // Keywords are matched without regard to case. A dd_exec keyword is treated
                    // like exec.
                    if (token.type == 9 && ((token.text.equalsIgnoreCase("execute")) || (token.text.equalsIgnoreCase("exec")))) {
                        action = 1;
                        state  = 2;
                    }
                    else if (token.type == 9 && (token.text.equalsIgnoreCase("dd_exec"))) {
                        token.text = "exec";
                        action = 1;
                        state  = 2;
                    }
                    else if (token.type == 8) {
                        action = 5;
                        state = 1;
                    }
                    else {
                        action = 10;
                        state = 1;
                    }
                }
                break;
                case 2: {
                    // A token of type 9 or 4 right after EXEC starts the procedure name. A type-8
                    // token leads through states 3 and 4, where a type-7 token must come before
                    // the name.
                    if (token.type == 9 || token.type == 4) {
                        action = 8;
                        state  = 5;
                    }
                    else if (token.type == 8) {
                        action = 6;
                        state  = 3;
                    }
                    else {
                        action = 10;
                        state  = 11;
                    }
                }
                break;
                case 3: {
                    if (token.type == 7) {
                        action = 10;
                        state  = 4;
                    }
                    else {
                        action = 10;
                        state  = 11;
                    }
                }
                break;
                case 4: {
                    if (token.type == 9 || token.type == 4) {
                        action = 8;
                        state  = 5;
                    }
                    else {
                        action = 10;
                        state  = 11;
                    }
                }
                break;
                case 5: {
                    // Once a name is being collected, a type-6 token ends the scan, and a new EXEC
                    // keyword starts the next call. Type 5 and type 15 tokens extend the name, and
                    // a type-8 token is the first marker after the name.
                    if (token.type == 6) {
                        action = 3;
                        state  = 12;
                    }
                    else if (token.type == 9 && ((token.text.equalsIgnoreCase("execute")) || (token.text.equalsIgnoreCase("exec")))) {
                        action = 2;
                        state  = 2;
                    }
                    else if (token.type == 5) {
                        action = 8;
                        state  = 6;
                    }
                    else if (token.type == 15) {
                        action = 8;
                        state  = 7;
                    }
                    else if (token.type == 8) {
                        action = 4;
                        state  = 9;
                    }
                    else if (token.type == 14 || token.type == 16) {
                        action = 11;
                        state  = 10;
                    }
                    else {
                        action = 3;
                        state  = 10;
                    }
                }
                break;
                case 6: {
                    if (token.type == 9 || token.type == 4) {
                        action = 8;
                        state  = 5;
                    }
                    else if (token.type == 5) {
                        action = 8;
                        state = 6;
                    }
                    else {
                        action = 10;
                        state  = 11;
                    }
                }
                break;
                case 7: {
                    // After a type-15 token, only a type-16 token is accepted; its text must parse
                    // as an integer before it is appended to the name.
                    if (token.type == 16) {
                        action = 7;
                        state  = 8;
                    }
                    else {
                        action = 10;
                        state  = 11;
                    }
                }
                break;
                case 8: {
                    if (token.type == 6) {
                        action = 3;
                        state  = 12;
                    }
                    else if (token.type == 9 && ((token.text.equalsIgnoreCase("execute")) || (token.text.equalsIgnoreCase("exec")))) {
                        action = 2;
                        state  = 2;
                    }
                    else if (token.type == 8) {
                        action = 4;
                        state  = 9;
                    }
                    else {
                        action = 3;
                        state  = 10;
                    }
                }
                break;
                case 9: {
                    // In states 9 and 10, the name is complete and its metadata request is open.
                    // These states only react to the end token, a new EXEC, further markers, or
                    // tokens of type 14 or 16.
                    if (token.type == 6) {
                        action = 10;
                        state = 12;
                    }
                    else if (token.type == 9 && ((token.text.equalsIgnoreCase("execute")) || (token.text.equalsIgnoreCase("exec")))) {
                        action = 1;
                        state  = 2;
                    }
                    else {
                        action = 10;
                        state = 10;
                    }
                }
                break;
                case 10: {
                    if (token.type == 6) {
                        action = 10;
                        state = 12;
                    }
                    else if (token.type == 9 && ((token.text.equalsIgnoreCase("execute")) || (token.text.equalsIgnoreCase("exec")))) {
                        action = 1;
                        state  = 2;
                    }
                    else if (token.type == 8) {
                        action = 9;
                        state = 9;
                    }
                    else if (token.type == 14 || token.type == 16) {
                        action = 12;
                        state  = 10;
                    }
                    else {
                        action = 10;
                        state = 10;
                    }
                }
                break;
                }

                switch (action) {
                case 1: {
                    // Starting a new call resets the per-call values and closes any metadata
                    // request left from a previous call.
                    paramIndex = 0;
                    procName = "";
                    if (tdsCommand != null) {
                        tdsCommand.close();
                        tdsCommand = null;
                    }
                }
                break;
                case 2: {
                    // The collected name is queried before the next EXEC. The first metadata row
                    // is then either skipped or, when paramIndex is 1 and directMode is off,
                    // applied to the current marker.
                    queryProcedureColumns(procName);
                    // With directMode on, or when no type-8 token came right after EXEC, the first
                    // row is skipped rather than assigned to a parameter.
                    if (directMode || (paramIndex == 0)) {
                        nextResult();
                    }
                    else {
                        if (tdsConnection.getProtocolVersion() < 3) {
                            setParamType(marked);
                        }
                        else {
                            setParamTypeSized(marked);
                        }
                    }
                    procName = "";
                    if (tdsCommand != null) {
                        tdsCommand.close();
                        tdsCommand = null;
                    }
                }
                break;
                case 3: {
                    queryProcedureColumns(procName);
                    if (directMode || (paramIndex == 0)) {
                        nextResult();
                    }
                    else {
                        if (tdsConnection.getProtocolVersion() < 3) {
                            setParamType(marked);
                        }
                        else {
                            setParamTypeSized(marked);
                        }
                    }
                }
                break;
                case 4: {
                    // For the first marker after the name, the current marker number first
                    // receives the first metadata row. marked then moves on, and the next row is
                    // applied to the new number.
                    queryProcedureColumns(procName);
                    if (directMode || (paramIndex == 0)) {
                        nextResult();
                    }
                    else {
                        if (tdsConnection.getProtocolVersion() < 3) {
                            setParamType(marked);
                        }
                        else {
                            setParamTypeSized(marked);
                        }
                    }
                    marked++;
                    if (tdsConnection.getProtocolVersion() < 3) {
                        setParamType(marked);
                    }
                    else {
                        setParamTypeSized(marked);
                    }
                }
                break;
                case 5: {
                    marked++;
                }
                break;
                case 6: {
                    // In directMode, this marker is not counted, so the following markers keep
                    // lower numbers.
                    if (!directMode) {
                        marked++;
                    }
                    paramIndex = 1;
                }
                break;
                case 7: {
                    try {
                        // The value is only parsed as a check. A non-integer sets state 11 and
                        // ends the loop before the following tokens are read.
                        Integer.parseInt(token.text);
                        procName += token.text;
                    }
                    catch (Exception e) {
                        state = 11;
                    }
                }
                break;
                case 8: {
                    procName += token.text;
                }
                break;
                case 9: {
                    // Each further marker consumes the next metadata row in order; if rows run
                    // out, setParamType and setParamTypeSized leave the parameter unchanged.
                    marked++;
                    if (tdsConnection.getProtocolVersion() < 3) {
                        setParamType(marked);
                    }
                    else {
                        setParamTypeSized(marked);
                    }
                }
                break;
                case 11: {
                    // Type 14 and 16 tokens right after the name query the metadata, handle the
                    // first row as for the other actions, and then skip one more row. In state 10,
                    // each later token of these types skips another row.
                    queryProcedureColumns(procName);

                    if (directMode || (paramIndex == 0)) {
                        nextResult();
                    }
                    else {
                        if (tdsConnection.getProtocolVersion() < 3) {
                            setParamType(marked);
                        }
                        else {
                            setParamTypeSized(marked);
                        }
                    }
                    nextResult();
                }
                break;
                case 12: {
                    nextResult();
                }
                break;
                }
            }
            // Closes the request left open by the final call once the scan stops.
            if (tdsCommand != null) {
                tdsCommand.close();
                tdsCommand = null;
            }
        }
        catch (SQLException e) {
            String[] boundStrings = new String[1];
            boundStrings[0] = procName;
            // Any SQLException from the scan is reported as message 7021 with the name gathered so
            // far and keeps the original exception as its cause.
            throw (SQLException) connection.newException(7021, boundStrings).initCause(e);
        }
    }

    private final void queryProcedureColumns(String procName) throws SQLException
    {
        // the name goes into a quoted string literal, so embedded quotes are doubled
        procName = procName.replace("'", "''");

        tdsCommand  = new TdsRequest(tdsConnection, context, eventSink);

        if (tdsConnection.getProtocolVersion() < 3) {
            tdsCommand.setSql("sp_sproc_columns @procedure_name = '" + procName + "'");
        }
        else {
            // The schema is taken from between the last and first dots. For example, dbo.p gives
            // schema dbo and name p, and a.dbo.p gives schema dbo and name p. For a..p, where the
            // dots are adjacent, and for a name without a dot, only the name is sent.
            int index1 = procName.lastIndexOf('.');
            int index2 = procName.indexOf  ('.');

            if ((index1 == -1) || (index1 == index2+1)) {
                tdsCommand.setSql("sys.sp_procedure_params_managed @procedure_name = '" + procName.substring(index1+1) + "'");
            }
            else {
                if (index1 == index2) {
                    index2 = -1;
                }
                tdsCommand.setSql("sys.sp_procedure_params_managed @procedure_name = '" + procName.substring(index1+1) + "',@procedure_schema = '" + procName.substring(index2+1, index1) + "'");
            }
        }
        tdsCommand.setOptions((TdsRequestOptions)null);
        tdsCommand.execute(1, null);
    }

    private final void nextResult() throws SQLException
    {
        // Advances the metadata request by one row without reading it, so that row's position is
        // not assigned to any parameter.
        tdsCommand.next(null);
    }

    private final void setParamType(int index) throws SQLException
    {
        // Only rows whose column 5 value is 5 or 2 set a type name; other rows are consumed
        // without changing any parameter.
        if (tdsCommand.next(null)) {
            tdsCommand.readColumns(7,10);
            int columnType = tdsCommand.getColumn(5).value.getInt(connection);
            if (columnType == 5 ||
                columnType == 2) {
                ((TdsParameter)params.get(index-1)).typeName = tdsCommand.getColumn(7).value.getString();
            }
        }
    }

    private final void setParamTypeSized(int index) throws SQLException
    {
        if (tdsCommand.next(null)) {
            // This layout is read when the protocol version is 3 or higher; it takes the type from
            // column 6, the size from column 12 and the name from column 16.
            tdsCommand.readColumns(16,10);
            int columnType = tdsCommand.getColumn(6).value.getInt(connection);
            int columnSize = tdsCommand.getColumn(12).value.getInt(connection);
            if (columnType == 5 ||
                columnType == 2) {

                TdsParameter param = ((TdsParameter)params.get(index-1));

                param.typeName = tdsCommand.getColumn(16).value.getString();
                // A size of -1 on varchar, nvarchar or varbinary turns the name into its (max)
                // form and sets the precision to 65535; other types keep their plain name.
                if (columnSize == -1) {
                    if (param.typeName.equalsIgnoreCase("varchar")) {
                        param.typeName += "(max)";
                        param.precision  = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("nvarchar")) {
                        param.typeName += "(max)";
                        param.precision  = 65535;
                    }
                    else if (param.typeName.equalsIgnoreCase("varbinary")) {
                        param.typeName += "(max)";
                        param.precision  = 65535;
                    }
                }
            }
        }
    }
}
