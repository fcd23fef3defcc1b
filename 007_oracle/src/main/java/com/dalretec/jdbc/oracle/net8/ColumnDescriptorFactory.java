package com.dalretec.jdbc.oracle.net8;

import com.dalretec.jdbc.oracle.ColumnDescriptor;
import com.dalretec.jdbc.oracle.OracleImplConnection;
import com.dalretec.oracleutil.CharConverter;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/**
 * Read the descriptor information for one or more columns.
 */
public class ColumnDescriptorFactory extends NetPacket
  {
  private static String footprint = "$Revision: #1 $";

  // Cursor to describe
  private short cursorId;

  // SQL code to compile
  private String sqlText;

  // Column definitions
  private ColumnDescriptor[] columns;

  // Number of columns in the statement
  private int columnCount;

  // Flag to decide variable length encoding
  private boolean lengthPrefixed = true;

  // Connection to generate the database strings
  private OracleImplConnection connection;


  /**
   * Construct a describe message for an open cursor.
   */
  public ColumnDescriptorFactory( short cursorid, OracleImplConnection conn )
  {
    super();
    this.messageType = 3;
    this.packetType = 98;

    this.lengthPrefixed = conn.lengthPrefixed;
    this.connection = conn;

    this.cursorId = cursorid;
    this.sqlText = "";
    // -1 means no reply has been read yet. read() replaces it with the count from the server.
    this.columnCount = -1;
  }
  
  /**
   * Construct a describe message for a SQL statement.
   */
  public ColumnDescriptorFactory( String sql, OracleImplConnection conn )
  {
    super();
    this.messageType = 3;
    this.packetType = 98;

    this.lengthPrefixed = conn.lengthPrefixed;
    this.connection = conn;

    // Cursor 0 goes with SQL text. The other constructor pairs a cursor id with empty text.
    this.cursorId = 0;
    this.sqlText = sql;
    this.columnCount = -1;
  }

  /**
   * Write packet to network
   */
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
    byte [] b = null;

    // The text is converted once up front, so the presence flag and the prefixed length both use
    // the converted bytes.
    b = writer.getCharConverter().stringToBytes( sqlText );

    writer.writeByte( (byte)7 );

    /* Cursor ID */
    writer.writeShort( this.cursorId );

    /* Whether there is any text */
    writer.writeBoolean( b.length>0 );

    /* Cooked bytes need to account for the string conversion */
    if(lengthPrefixed)
    {
      writer.writeInt( b.length );   // string byte length
    } 
    else
    {
      // This sends the char count, not the byte count. A 3-character string that converts to 5
      // bytes sends 3 here, but 5 when length-prefixed.
      writer.writeInt( sqlText.length() );
    }
    writer.writeInt( 0x02 );

    writer.writeByte( (byte)1 );
    writer.writeByte( (byte)1 );

    if(lengthPrefixed)
    {
      writer.writeBytes( b, 0, b.length );
    } 
    else
    {
      // Empty SQL writes nothing in this mode, while prefixed mode always calls
      // writePrefixedBytes.
      if(b.length > 0)
      {
        writer.writeBytes( b, 0, b.length );
      }
    }
  }

  /**
   * Read data from network
   */
  @Override
  public void read( PacketReader reader )
    throws NetException, SQLException
  {
    ColumnDescriptor column = null;
    
    // A negative count throws NegativeArraySizeException on allocation, and 0 gives an empty
    // array.
    columnCount = reader.readShort();
	
    columns = new ColumnDescriptor[columnCount];
    for( int idx=0; idx<columnCount; idx++ )
    {
      column = readColumn( connection, reader );
      columns[idx] = column;
    }
  }

  /**
   * Read one column descriptor.
   */
  public static ColumnDescriptor readColumn( OracleImplConnection conn, 
                                       PacketReader reader )
    throws NetException, SQLException
  {
    ColumnDescriptor column;
    byte[] b;
    int dataType, datasize, charLength;
    short precision, precision_rad;
    byte flags, charsetForm, typeVersion;
    String name, schema, typeName;
    CharConverter datumAccessor;

    dataType    = reader.readByte();
    // readByte is signed, so adding 256 maps -128..-1 to 128..255. For example, -76 becomes 180.
    if(dataType < 0)
    {
      dataType += 256;
    }

    // Skipped field
    reader.readByte();
    flags       = reader.readByte();       /* flags */

    // These data types carry a short here and all others a single byte. Reading the wrong width
    // shifts every later field.
    if( dataType==2 || dataType==180 ||
        dataType==181 || dataType==183 ||
        dataType==231 )
    {
      precision_rad = reader.readShort();
    }
    else
    {
      precision_rad = reader.readByte();
    }

    datasize    = reader.readCompactInt();    /* length */

    // Skipped fields
    reader.readCompactInt();
    reader.readCompactInt();
    reader.readLengthPrefixedBytes();
    reader.readShort();

    precision = reader.readShort();

    charsetForm = reader.readByte();         /* char set form */

    // Servers below 900000000 send no char length, and charLength falls back to datasize.
    if( conn.serverVersion >= 900000000L )
    {
      charLength = reader.readCompactInt();           /* max char length of string */
    } 
    else
    {
      charLength = datasize;
    }
    typeVersion = reader.readByte();         /* type version information */

    // Skipped field
    reader.readByte();

    b = reader.readLengthPrefixedBytes();
    name = reader.getEnvironment().bytesToString( b, 0, b.length );

    b = reader.readLengthPrefixedBytes();
    // A null or empty value gives a null typeName, not an empty string. The same holds for schema
    // below.
    if( b!=null && b.length>0 )
      typeName = reader.getEnvironment().bytesToString( b, 0, b.length );
    else
      typeName = null;

    b = reader.readLengthPrefixedBytes();
    if( b!=null && b.length>0 )
      schema = reader.getEnvironment().bytesToString( b, 0, b.length );
    else
      schema = null;


    // Fine tuning the convertor to accomodate national character set
    // when the column is defined.
    if( (dataType==1 || dataType==96 || dataType==112) && charsetForm==2 )
    {
      datumAccessor = reader.getOptions();
    }
    else
    {
      datumAccessor = reader.getEnvironment();
    }

    // Newer servers send additional fields that are skipped
    if( conn.serverVersion >= 1000000000L )
      reader.readCompactInt();


    // The extra int is read only when protocolVersion is above 8 and serverVersion is at least
    // 1102000000.
    if( conn.protocolVersion > 8 )
    {
      if( conn.serverVersion >= 1102000000L )
        reader.readCompactInt();
    }

    column = new ColumnDescriptor( dataType, 
                             name, 
                             datasize, 
                             flags, 
                             charLength, 
                             precision_rad, 
                             typeVersion, 
                             precision, 
                             charsetForm, 
                             typeName, 
                             schema, 
                             conn,
                             datumAccessor );

    return column;
  }  // readColumn()


  /**
   * Return an array of the column metadata.
   */
  public ColumnDescriptor[] getColumns()
  {
    return this.columns;
  }
  
}  // ColumnDescriptorFactory
