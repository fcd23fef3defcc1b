package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

/**
 * Command message carrying a single short value.
 */
public class ShortMessage extends NetPacket
{
  private static String footprint = "$Revision: #1 $";

  // The command to send to the server
  private short shortValue;


  /**
   * Construct this message
   */
  public ShortMessage( short shortValue )
  {
    super();
    this.messageType = 3;
    // The header types alone mark this as a command message.
    this.packetType = 8;
    this.shortValue = shortValue;
  }

  /**
   * Sets the cursor the message is about
   */
  public void setCursorId( short cursorId )
  {
    this.shortValue = cursorId;
  }

  /**
   * Write packet to network
   */
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
    // The body is the one short value, and read() takes nothing from the reader.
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
