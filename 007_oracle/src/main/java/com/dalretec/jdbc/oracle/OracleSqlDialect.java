/*
 * Turns JDBC escape syntax into Oracle SQL text for an OracleImplConnection: outer joins get the
 * (+) marker, procedure calls become BEGIN ... END blocks, date and time literals become to_date
 * or to_timestamp calls, and scalar functions are rewritten or passed through. getStorageKind and
 * the timestamp formatting both vary with the connection's serverVersion.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.jdbc.oraclebase.BaseSqlDialect;
import com.dalretec.jdbc.oraclebase.DateTimeEscape;
import com.dalretec.jdbc.oraclebase.FunctionEscape;
import com.dalretec.jdbc.oraclebase.SqlToken;
import com.dalretec.jdbc.oraclebase.SqlTokenizer;

public class OracleSqlDialect extends BaseSqlDialect
{
  private static String footprint = "$Revision: #1 $";


  private OracleImplConnection connection = null;

  public OracleSqlDialect(OracleImplConnection connection)
  {
    this.connection = connection;
  }
  
  
  @Override
  public int getStorageKind(int sqlDataType)
  {
    int storageKind;
    
    // Only code 8212 always gives kind 1; 8208 gives 2 when serverVersion is at least 800000000
    // and below 900000000, and 1 otherwise; every other code, listed or not, gives 2.
    switch (sqlDataType)
    {
      case 8208:
        if (connection.serverVersion >= 800000000L && connection.serverVersion < 900000000L)
          storageKind = 2;
        else
          storageKind = 1;
        break;
        
      case 8212:
        storageKind = 1;
        break;
        
      case 8193:
      case 8194:
      case 8196:
        storageKind = 2;
        break;
        
      case 8209:
        storageKind = 2;
        break;
        
      case 8210:
        storageKind = 2;
        break;

      case 8200:
        storageKind = 2;
        break;
        
      default:
        storageKind = 2;
    }
    
    return storageKind;
  }
  
  
  // Marks the outer-joined side with Oracle's (+) operator.
  @Override
  public void applyOuterJoin(StringBuilder sb, int type)
  {
    // Type 1037 leaves the text unchanged, 1036 inserts a marker at each '=', and 1035 appends one
    // where the scan stops.
    if (type == 1037)
      return;
    
    SqlTokenizer scan = new SqlTokenizer();
    int spaces = 0;
    
    scan.setInput(sb.toString(),'\'','"');
    
    while (true)
    {
      SqlToken token = scan.nextToken();
      
      // Scanning ends at a token of type 6 or one starting with ')'; spaces sums the lengths of
      // the token texts seen so far and serves as the insert offset.
      if (token.type == 6 || token.text.charAt(0) == ')')
        break;
      
      spaces += token.text.length();
      
      if (token.text.charAt(0) == '=' && type == 1036)
      {
        // Inserts before the last character of the '=' token, then adds 5 for the inserted text so
        // later offsets still line up; if the tokenizer yields a, = and b for a=b, the result is a
        // (+) =b.
        sb.insert(spaces - 1," (+) ");
        spaces += 5;
      }
    }
    
    if (type == 1035)
      sb.insert(spaces," (+)");
  }

  
  @Override
  public String buildCallBlock(com.dalretec.jdbc.oraclebase.ProcedureCallEscape call)
  {
    String result = new String("BEGIN ");
    
    // Type 8210 adds an out placeholder, so procedure p with parameters ?,? gives "BEGIN  ? := p
    // (?,?) ; END;" and otherwise "BEGIN p (?,?) ; END;".
    if (call.getCallType() == 8210)
      result += " ? := ";
    
    result += call.getProcedureName() + " (" + call.getParameterList() + ") ; END;";
    
    return result;
  }
  
  
  @Override
  public String formatDateLiteral(DateTimeEscape dt)
  {
    String result = null;
    
    switch (dt.getType())
    {
      case 8193:
        // Modes 0 and 2 join the time to the server's current date (sysdate), and mode 1 joins it
        // to a fixed day; any other mode leaves the result null.
        switch (((BaseImplConnection) connection).owner.getTimeLiteralMode())
        {
          case 0:
          case 2:
            result = "to_date(to_char(sysdate,'YYYY-MM-DD') || ' ' || '" + dt.getTimeText() + "','YYYY-MM-DD HH24:MI:SS')";
            break;
            
          case 1:
            result = "to_date('1970-01-01 ' || '" + dt.getTimeText() + "','YYYY-MM-DD HH24:MI:SS')";
            break;
        }
        
        break;
        
      case 8194:
        result = "to_date('" + dt.getDateText() + "','YYYY-MM-DD')";
        break;

      default:
        String fraction = dt.getFraction();
        
        // Fractional seconds are kept with to_timestamp only when serverVersion is at least
        // 900000000; older servers get a warning, and the text is cut at its last '.', so a value
        // ending in 06.789 ends in 06.
        if (fraction != null && fraction.length() > 0)
        {
          if (connection.serverVersion >= 900000000L)
            result = "to_timestamp('" + dt.getTimestampText() + "','YYYY-MM-DD HH24:MI:SS.FF')";
          else
          {
            warnings.addWarning(7005); // Fraction of second truncated
            String s = dt.getTimestampText();
            result = "to_date('" + s.substring(0,s.lastIndexOf(".")) + "','YYYY-MM-DD HH24:MI:SS')";
          }
        }
        else
          result = "to_date('" + dt.getTimestampText() + "','YYYY-MM-DD HH24:MI:SS')";
        
        break;
    }
    
    return result;
  }
  
  
  // Translates a scalar function escape into Oracle syntax.
  @Override
  public String formatFunction(FunctionEscape func)
  {
    String function = null;
    
    switch (func.getFunctionId())
    {
      case 0:
      case 2:
      case 13:
      case 27:
      case 29:
      case 39:
      case 41:
      case 48:
      case 55:
      case 56:
      case 58:
      case 59:
      case 60:
      case 62:
      case 64:
        // These ids pass through as the escape's own name in lower case, with its arguments
        // unchanged.
        function = func.getName().toLowerCase() + "(" + func.getArguments() + ")" ;
        break;
        
      case 7:
        function = "ceil(" + func.getArguments() + ")";
        break;
        
      case 8:
        function = "chr(" + func.getArguments() + ")";
        break;
        
      case 11:
        // getArgument is 1-based; here the first two arguments are joined with the || operator.
        function = func.getArgument(1) + " || " + func.getArgument(2);
        break;
        
      case 12:
        // Only DECIMAL, DOUBLE, LONGVARCHAR and LONGVARBINARY are renamed; any other type name is
        // lower-cased as given, so INTEGER becomes cast(x as integer).
        String sourceType = func.getArgument(2).toString();
        
        if (sourceType.equals("DECIMAL"))
          sourceType = "decimal(8,4)";
        else if (sourceType.equals("DOUBLE"))
          sourceType = "float";
        else if (sourceType.equals("LONGVARCHAR"))
          sourceType = "clob";
        else if (sourceType.equals("LONGVARBINARY"))
          sourceType = "blob";
        
        function = "cast(" + func.getArgument(1) + " as " + sourceType.toLowerCase() + ")";
        break;

      case 14:
        function = "(1/tan(" + func.getArguments() + "))";
        break;
        
      case 16:
      case 15:
        function = "trunc(sysdate,'J')";
        break;
        
      case 18:
      case 44:
        function = "sysdate";
        break;
        
      case 21:
        function = "to_char(" + func.getArguments() + ",'fmDay')";
        break;
        
      case 22:
        function = "to_number(to_char(" + func.getArguments() + ",'DD'))";
        break;
        
      case 23:
        function = "to_number(to_char(" + func.getArguments() + ",'D'))";
        break;
        
      case 24:
        function = "to_number(to_char(" + func.getArguments() + ",'DDD'))";
        break;
        
      case 30:
        function = "to_number(to_char(" + func.getArguments() + ",'HH24'))";
        break;
        
      case 31:
        function = "nvl(" + func.getArguments() + ")";
        break;
        
      case 32:
        // Replaces arg3 characters of arg1, starting at arg2, with arg4: for 'abcdef', 2, 3, 'X'
        // it keeps substr 1..1 = 'a', appends 'X', then adds substr from 5 = 'ef', giving 'aXef'.
        function = "substr(" + func.getArgument(1) + ",1,(" + func.getArgument(2) + ")-1) || " + func.getArgument(4) + " || substr(" + func.getArgument(1) + ", (" + func.getArgument(2) + ")+(" + func.getArgument(3) + "))";
        break; 
        
      case 33:
        function = "lower(" + func.getArguments() + ")";
        break;
        
      case 34:
        function = "substr(" + func.getArgument(1) + ",1," + func.getArgument(2) + ")";
        break;

      case 35:
        function = "length(rtrim(" + func.getArguments() + "))";
        break;

      case 36:
        String indexOffset;
        
        // instr receives the escape's second argument as the string searched and its first as the
        // text sought; the start defaults to 1 when there is no third argument.
        if (func.getArgumentCount() < 3)
          indexOffset = "1";
        else
          indexOffset = func.getArgument(3).toString();
        
        function = "instr(" + func.getArgument(2) + "," + func.getArgument(1) + "," + indexOffset + ")";
        break;
        
      case 37: // Natural Log
        function = "ln(" + func.getArguments() + ")";
        break;
        
      case 38:
        function = "log(" + "10" + "," + func.getArguments() + ")";
        break;

      case 40:
        function = "to_number(to_char(" + func.getArguments() + ",'MI'))";
        break;
        
      case 42:
        function = "to_number(to_char(" + func.getArguments() + ",'MM'))";
        break;
        
      case 43:
        function = "to_char(" + func.getArguments() + ",'fmMonth')";
        break;
        
      case 46:
        function = "3.14159265358979";
        break;
        
      case 49:
        function = "to_number(to_char(" + func.getArguments() + ",'Q'))";
        break;
        
      case 52:
        // Repeats arg1 arg2 times by padding it with itself to arg2 times its trimmed length: 'ab'
        // and 3 give rpad('ab', 6, 'ab') = 'ababab'.
        function = "rpad(" + func.getArgument(1) + ",(" + func.getArgument(2) + "*length(rtrim(" + func.getArgument(1) + ")))," + func.getArgument(1) + ")";
        break;
        
      case 53:
        function = "replace(" + func.getArguments() + ")";
        break;
        
      case 54:
        // A negative start makes substr count from the end, so this yields the last arg2
        // characters of arg1.
        function = "substr(" + func.getArgument(1) + ", -(" + func.getArgument(2) + "))";
        break;
        
      case 57:
        function = "to_number(to_char(" + func.getArguments() + ",'SS'))";
        break;
        
      case 61:
        function = "rpad(' '," + func.getArguments() + ")";
        break;
        
      case 63:
        function = "substr(" + func.getArguments() + ")" ;
        break;
        
      case 67:
        function = "trunc(" + func.getArguments() + ")";
        break;
        
      case 68:
        function = "upper(" + func.getArguments() + ")" ;
        break;
        
      case 69:
        function = "user";
        break;
        
      case 70:
        function = "to_number(to_char(" + func.getArguments() + ",'WW'))";
        break;
        
      case 71:
        function = "to_number(to_char(" + func.getArguments() + ",'SYYYY'))";
        break;
        
      default:
        // Unlisted ids keep the escape's original text unchanged.
        function = func.getText();
        break;
    }
    
    return function;
  }
}
