package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

/**
 * A message that writes and reads no body.
 */
public class EmptyMessage extends NetPacket
{
  private static String footprint = "$Revision: #1 $";

  /**
   * Construct this message
   */
  public EmptyMessage()
  {
    super();
    this.messageType = 3;
    // The header types are the whole message. write() and read() leave the stream untouched.
    this.packetType = 14;
  }

  /**
   * Write packet to network
   */
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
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
