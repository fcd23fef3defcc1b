/*
 * Sequential reader over a byte array: each read or skip advances pos, and reads past the end
 * throw ArrayIndexOutOfBoundsException.
 */
package com.dalretec.jdbc.oracle.net8;

public class ByteArrayReader
{
  public ByteArrayReader(byte[] bytes)
  {
    data = bytes;
    length = data.length;
    pos = 0;
  }
  public byte readByte()
  {
    return data[pos++];
  }
  public int readInt()
  {
    // Big-endian. The first byte keeps its sign, so 0, 0, 1, 44 gives 300 and a leading 0xFF gives
    // a negative int.
    int i = data[pos] << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    pos += 4;
    return i;
  }
  public void readBytes(byte[] target,int i, int j)
  {
    System.arraycopy(data, pos, target, i, j);
    pos += j;
  }
  public boolean isMarker()
  {
    // Peeks at the current byte without advancing pos.
    if(data[pos] == -3)
      return true;
    else
      return false;
  }
  // -1 means null, -2 is followed by a four-byte length
  public int readLengthPrefixed()
  {
    byte first = data[pos++];
    if(first == -1)
      return -1;
    if(first == -2)
      return readInt();
    else
      return first & 0xff;
  }
  public void skipChunk()
  {
    skip(readByte() & 0xff);
  }
  public void skip(int i)
  {
    pos += i;
  }
  byte[] data;
  int pos;
  int length;
}
