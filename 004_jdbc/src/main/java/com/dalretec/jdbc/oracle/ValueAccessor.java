/*
 * Common contract for column value objects: setCallback sets the protocol step each read hands the
 * reader to, readValue and readDefined fill the value, readRaw keeps or skips the raw bytes, and
 * writeValue loads the value from an object image.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.Net8DataOutput;
import com.dalretec.jdbc.oracle.net8.PacketReader;
import com.dalretec.jdbc.oracle.net8.PacketReader2;
import com.dalretec.oracleutil.NetException;

import java.sql.SQLException;

public interface ValueAccessor {

  public void setCallback(ProtocolStep callback);
  
  public void readValue(PacketReader reader) throws NetException, SQLException;

  public void readRaw(PacketReader2 reader) throws NetException, SQLException;

  public void readDefined(PacketReader reader) throws NetException, SQLException;

  public void writeValue(Net8DataOutput out, int type) throws NetException, SQLException;

  public void reset();

}
