package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

/**
 * Message carrying a single short argument.
 */
public class ShortParamMessage extends NetPacket
{
  private static String footprint = "$Revision: #1 $";

  // The value to send to the server
  private short shortValue;


  /**
   * Construct this message
   */
  public ShortParamMessage( short shortValue )
  {
    super();
    this.messageType = 3;
    this.packetType = 20;
    this.shortValue = shortValue;
  }

  /**
   * Reset this message with a new value
   */
  public void setShortValue( short shortValue )
  {
    // The header types are set again to the constructor values, so a reused instance always goes
    // out as the same message.
    this.messageType = 3;
    this.packetType = 20;
    this.shortValue = shortValue;
  }

  /**
   * Write packet to network
   */
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
    // The body is only this short, and read() takes nothing from the reader.
    writer.writeShort( shortValue );
  }

  /**
   * Read data from network
   */
  @Override
  public void read( PacketReader reader )
    throws NetException
  {
  }
}
