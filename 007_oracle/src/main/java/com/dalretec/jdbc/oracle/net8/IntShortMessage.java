/*
 * Carries a short and an int, set through the two setters, and writes them as the body of a type 5
 * message; reading consumes nothing from the reply.
 */
package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

/* 
 * Message carrying a short value followed by an int value.
 */
public class IntShortMessage extends NetPacket
{
  private static String footprint = "$Revision: #1 $";
  
  /* 
   * Packet members
   */
  private short shortValue;
  private int intValue;
  
  
  
  /* 
   * Constructor
   */
  public IntShortMessage()
  {
    super();
    messageType = 3;
    packetType = 5;
  }
  
  @Override
  public void read( PacketReader reader )
    throws NetException, SQLException
  {
  }
  
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
    // The short is written before the int, whatever the class name suggests; a value whose setter
    // was never called goes out as zero.
    writer.writeShort( shortValue );
    writer.writeInt( intValue );
  }
  
  
  /* 
   * Get/Set value fields
   */
  public void setIntValue( int i )
  {
    intValue = i;
  }
  
  public void setShortValue( short s )
  {
    shortValue = s;
  }

  
}  // IntShortMessage
