/*
 * Represents a server-side LOB through its locator bytes and runs each LOB operation as a
 * request/reply exchange on the session's NetChannel: send, flush, read the response, process the
 * reply, and raise an error built from the reply when its error code is nonzero. Operations that
 * change the LOB replace the locator with the one left in the request after the reply. Each
 * replacement through setLocatorBytes reparses the locator for inline data, which length and
 * readAt then serve without a round trip. The length is cached until a write or truncate clears
 * it, and a temporary LOB is opened on the server before it is read or searched.
 */
package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.oracle.net8.DataMessage;
import com.dalretec.jdbc.oracle.net8.ExecuteRequest;
import com.dalretec.jdbc.oracle.net8.LobRequest;
import com.dalretec.jdbc.oracle.net8.NetChannel;
import com.dalretec.jdbc.oracle.net8.NetRequest;
import com.dalretec.jdbc.oracle.net8.ServerReply;
import com.dalretec.jdbc.oraclebase.BaseImplConnection;
import com.dalretec.jdbc.oraclebase.BaseLob;
import com.dalretec.jdbc.oraclebase.ErrorFactory;
import com.dalretec.jdbc.oraclebase.LobWrapper;
import com.dalretec.jdbc.oraclebase.StringEncoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

public class OracleLobLocator
  extends BaseLob
{
  private static String footprint = "$Revision: #1 $";
  
  public byte[] locator;
  private ConnectionContext context;
  private boolean isTemporary = false;
  private boolean isOpened = false;
  private long knownLength = 0;
  private boolean lengthKnown = false;
  /**
   * Bind pool reused by position and writeAt; each call clears it before acquiring entries, so its
   * contents belong only to the call that filled them.
   */
  private BindParameterPool batch = null;
  
  /**
   * Length of the data held inline in the locator, or 0 when there is none or inline reads are
   * disabled; inlineOffset means something only while this is positive.
   */
  private int inlineLength;
  private int inlineOffset;
  
  
  public OracleLobLocator(byte[] locatorValue, ConnectionContext ctx)
  {
    super(ctx.connection.errorFactory);
    isTemporary = false;
    lengthKnown = false;
    isOpened = false;
    // context must be set before setLocatorBytes, because parsing the inline header reads the
    // settings through it.
    context = ctx;
    setLocatorBytes(locatorValue);
  }

  public OracleLobLocator(byte[] locatorValue, ConnectionContext ctx, boolean v)
  {
    super(ctx.connection.errorFactory);
    isTemporary = v;
    lengthKnown = false;
    isOpened = false;
    context = ctx;
    setLocatorBytes(locatorValue);
  }

  
  // Creates a new LOB on the server and fills it from the wrapper or the given bytes.
  public OracleLobLocator(ConnectionContext ctx, LobWrapper wrapper, byte[] stringConvert) throws SQLException
  {
    super(ctx.connection.errorFactory);
    context = ctx;
    
    NetChannel netChannel = context.session.channel;
    // An 86-byte buffer goes out as the create request's bind data; whatever fe.bindData holds
    // after the reply becomes the locator.
    locator = new byte[86];
    
    locator[1] = 84;
    
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(272,context.session,null);
    fe.bindData = locator;
    fe.sourceKind = 10;
    fe.cursorId = 1L;
    fe.lobTypeCode = 113;
    fe.hasAmount = true;
    fe.amount = 2L;
    fe.hasLobType = true;
    fe.durationCode = 1;
    fe.extraFlags = new int[1];
    fe.extraFlags[0] = 0;
    
    netChannel.send(fe);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    setLocatorBytes(fe.bindData);
    
    // LOB positions are 1-based, so nextPos starts at 1 and the final length is nextPos - 1:
    // writing 10000 bytes ends with nextPos 10001 and knownLength 10000.
    long nextPos = 1;
    
    // With no pre-converted bytes the value comes from the wrapper: type code 10 takes its String
    // value and encodes it with the wrapper's encoding, and any other code reads the wrapper's
    // stream.
    if (stringConvert == null)
    {
      InputStream dataStream;
      
      if (wrapper.getTypeCode() == 10)
        dataStream = new ByteArrayInputStream(StringEncoder.encode((String) wrapper.getValue(),wrapper.encoding,context.connection.errorFactory));
      else
        dataStream = wrapper.openStream(-1,((BaseImplConnection) context.session).owner,context.connection.errorFactory);
      
      byte[] copyBuffer = context.session.getTransferBuffer();
      
      try
      {
        int read;
        
        // Copies in transfer-buffer-sized pieces until read returns 0 or -1; isTemporary is still
        // false in this constructor, so writeAt does not refuse these writes.
        while ((read = dataStream.read(copyBuffer)) > 0)
        {
          writeAt(nextPos,copyBuffer,0,read);
          nextPos += read;
        }
      }
      catch (IOException e)
      {
        throw context.connection.errorFactory.wrapIOException(e);
      }
      
      knownLength = nextPos - 1;
      lengthKnown = true;
    }
    else if (stringConvert.length != 0)
    {
      int toWrite;
      int totalToWrite = stringConvert.length;
      int offset = 0;
      
      int chunkSize = (int) getChunkSize();
      
      // Writes in pieces no larger than the session chunk size: 10000 bytes with a chunk size of
      // 4000 go out as 4000, 4000 and 2000.
      while (totalToWrite > 0)
      {
        toWrite = Math.min(chunkSize,totalToWrite);
        writeAt(nextPos,stringConvert,offset,toWrite);
        offset += toWrite;
        nextPos += toWrite;
        totalToWrite -= toWrite;
      }
      
      knownLength = nextPos - 1;
      lengthKnown = true;
    }
  }
  
  
  private final void setLocatorBytes(byte[] v)
  {
    locator = v;
    parseInlineHeader();
  }
  
  
  // Detects LOB data carried inline in the locator and records where it starts.
  protected void parseInlineHeader()
  {
    // Reset first so that every early return below leaves the locator treated as having no inline
    // data.
    inlineLength = 0;
    
    if (context.getSettings().isInlineReadDisabled())
      return;
    
    if (locator.length <= 101)
      return;
    
    boolean isVariant = (locator[7] == (byte) 0x80);
    
    int kdlolenOffset;
    int valueLength;
    
    // When byte 7 equals 0x80, the two-byte length field sits at 92 plus 1 (when byte 92 is 0) or
    // plus 2 (otherwise), and the marker byte checked next lies two bytes past the field's start,
    // so byte 92 = 1 gives the field at 94 and the marker at 96. Otherwise the field is at 94 and
    // the marker at 101.
    if (isVariant)
    {
      if (locator[92] == 0x21)
        return;
      
      if (locator[92] == 0)
        valueLength = 1;
      else if (locator[92] == 1)
        valueLength = 2;
      else
        valueLength = 2;
      
      inlineOffset = 92 + valueLength + 2;
      kdlolenOffset = 92 + valueLength;
    }
    else
    {
      valueLength = 7;
      kdlolenOffset = 94;
      inlineOffset = 94 + valueLength;
    }
    
    // Inline data is accepted only when the marker byte is 1 and the big-endian length exactly
    // fills the bytes after the marker: a 150-byte locator with its marker at 101 needs a length
    // of 48.
    if (locator[inlineOffset] != 0x01)
      return;
    
    int dataLength = (locator[kdlolenOffset] << 8) + (locator[kdlolenOffset + 1] & 0xFF);
    
    if (dataLength != locator.length - inlineOffset - 1)
      return;
    
    inlineLength = dataLength;
  }
  
  
  @Override
  public long getChunkSize()
  {
    return context.session.lobChunkSize;
  }
  
  
  @Override
  public boolean isReadable()
  {
    return true;
  }
  
  
  public boolean isTemp()
  {
    return isTemporary;
  }
  
  
  @Override
  public boolean isOpen()
  {
    return true;
  }
  
  
  // Searches the LOB with dbms_lob.instr; returns -1 when the pattern is not found.
  @Override
  public long position(byte[] pattern, long start) throws SQLException
  {
    // The start offset is narrowed to int and the bound pattern length is capped at 4096, so only
    // a pattern's first 4096 bytes are searched for.
    int startPos = (int) start;
    int patternLength = pattern.length > 4096 ? 4096 : pattern.length;
    
    if (isTemporary)
      openTemporary();
    
    NetChannel netChannel = context.session.channel;
    ExecuteRequest request = new ExecuteRequest(context.session);
    request.setFlags(1065);
    request.setSql("begin :rslt := dbms_lob.instr(:lctr,:ptrn,:offset,:occ); end;");
    request.setExecuteContext(context.session.getExecuteContext());
    
    // The pool is cleared rather than rebuilt, so the acquire order below fixes entry positions:
    // the result is acquired first and is read back from entries[0].
    if (batch == null)
      batch = new BindParameterPool();
    else
      batch.clear();
    
    BindParameter resultParam = batch.acquire();
    resultParam.initialize(6,0,0,16,0,0,null,context.connection.converter);
    resultParam.statusFlags = 16;
    
    BindParameter locatorParam = batch.acquire();
    
    if (isTemporary)
      locatorParam.initialize(114,0,0,locator.length,0,0,null,context.connection.converter);
    else
      locatorParam.initialize(113,0,0,locator.length,0,0,null,context.connection.converter);
    
    locatorParam.buffer = locator;
    locatorParam.length = locator.length;
    locatorParam.statusFlags = 32;
    
    BindParameter patternParam = batch.acquire();
    patternParam.initialize(23,0,0,patternLength,0,0,null,context.connection.converter);
    patternParam.buffer = pattern;
    patternParam.length = patternLength;
    patternParam.statusFlags = 32;
    
    BindParameter offsetParam = batch.acquire();
    offsetParam.initialize(6,0,0,16,0,0,null,context.connection.converter);
    byte[] offsetBytes = new byte[22];
    // Offset and occurrence are encoded by OracleNumber.encodeInt into 22-byte buffers; occurrence
    // is always 1, so only the first match at or after the start is found.
    int offsetLength = OracleNumber.encodeInt(offsetBytes,0,startPos);
    offsetParam.buffer = offsetBytes;
    offsetParam.length = offsetLength;
    offsetParam.statusFlags = 32;
    
    BindParameter occurrenceParam = batch.acquire();
    occurrenceParam.initialize(6,0,0,16,0,0,null,context.connection.converter);
    byte[] occurrenceBytes = new byte[22];
    int occurrenceLength = OracleNumber.encodeInt(occurrenceBytes,0,1);
    occurrenceParam.buffer = occurrenceBytes;
    occurrenceParam.length = occurrenceLength;
    occurrenceParam.statusFlags = 32;
    
    request.setBinds(batch);
    netChannel.send(request);
    
    // The bind values follow the execute request as a separate data message before a single flush,
    // and the same message object later receives the result value that is decoded as a long.
    DataMessage bindMessage = context.session.newDataMessage(7);
    
    bindMessage.setBinds(batch);
    netChannel.send(bindMessage);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply((NetRequest) null,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    netChannel.receive(bindMessage);
    
    BindParameter found = batch.entries[0];
    ErrorFactory errors = context.connection.errorFactory;
    long index = OracleNumber.decodeLong(found.valueBytes(errors),found.valueLength(errors),errors);
    
    return index == 0L ? -1L : index;
  }
  
  
  @Override
  public long length() throws SQLException
  {
    // Inline data answers first, then the cached value; only otherwise does a length request go to
    // the server, and its amount stays cached until writeAt or truncate clears lengthKnown.
    if (inlineLength > 0)
      return inlineLength;
    
    if (lengthKnown)
      return knownLength;
    
    NetChannel netChannel = context.session.channel;
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(1,context.session,locator);
    
    netChannel.send(fe);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    knownLength = fe.amount;
    lengthKnown = true;
    
    return knownLength;
  }
  
  
  @Override
  public void freeTemporary() throws SQLException
  {
    // Does nothing unless the LOB is temporary and openTemporary has opened it, so a temporary LOB
    // that was never read or searched is not freed here; the exchange runs while holding the
    // owner's monitor.
    if (isTemporary && isOpened)
    {
      synchronized (((BaseImplConnection) context.session).owner)
      {
        NetChannel netChannel = context.session.channel;
        LobRequest fe = context.session.newLobRequest();
        fe.setArgs(0x200,context.session,locator);
        
        netChannel.send(fe);
        netChannel.flush();
        netChannel.readResponse();
        
        ServerReply reply = context.session.newReply();
        
        context.session.processReply(fe,reply);
        
        if (reply.errorCode != 0)
        {
          String[] messageArgs = new String[1];
          
          messageArgs[0] = reply.errorMessage;
          throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
        }
        
        setLocatorBytes(fe.bindData);
        isOpened = false;
      }
    }
  }
  
  
  @Override
  public int readAt(byte[] buffer, int offset, long pos, int len) throws SQLException
  {
    if (inlineLength > 0)
    {
      // Serves bytes straight from the locator, clamped to what remains from the 1-based pos: with
      // 48 inline bytes, pos 41 and len 20 copy min(20, 48 - 40) = 8 bytes, and a pos past the end
      // returns 0.
      int available = (int) Math.max(0L, Math.min((long) len, inlineLength - (pos - 1)));
      if (available > 0)
        System.arraycopy(locator,(int) (inlineOffset + pos),buffer,offset,available);
      return available;
    }
    
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(2,context.session,null);
    
    int received = 0;
    
    if (isTemporary)
      openTemporary();
    
    NetChannel netChannel = context.session.channel;
    fe.bindData = locator;
    fe.hasAmount = true;
    fe.amount = len;
    fe.cursorId = pos;
    
    netChannel.send(fe);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    int returnCode = context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    // When processReply returns 14, a data message is received into the caller's buffer before the
    // reply is processed again for the rest of the response; any other code leaves received at 0.
    if (returnCode == 14)
    {
      DataMessage readData = context.session.newDataMessage(7);
      
      netChannel.receive(readData);
      received = readData.readInto(buffer,offset,netChannel.input,super.errorContext);
    }
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    return received;
  }
  
  
  @Override
  public void truncate(long newlen) throws SQLException
  {
    if (isTemporary)
      throw context.connection.errorFactory.buildStateException(7008, "S1000");
    
    NetChannel netChannel = context.session.channel;
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(32,context.session,locator);
    
    fe.hasAmount = true;
    fe.amount = newlen;
    
    netChannel.send(fe);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    // The reply's locator replaces the old one and the cached length is dropped, so the next
    // length() call asks the server unless inline data was found.
    setLocatorBytes(fe.bindData);
    lengthKnown = false;
  }
  
  
  @Override
  public int writeAt(long pos, byte[] buffer, int offset, int len) throws SQLException
  {
    // Temporary LOBs are rejected here with a state exception, as in truncate, before anything is
    // sent.
    if (isTemporary)
      throw context.connection.errorFactory.buildStateException(7008, "S1000");
    
    NetChannel netChannel = context.session.channel;
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(64,context.session,locator);
    fe.bindData = locator;
    fe.cursorId = pos;
    fe.hasAmount = true;
    fe.amount = len;
    
    netChannel.send(fe);
    
    if (batch == null)
      batch = new BindParameterPool();
    else
      batch.clear();
    
    BindParameter bp = batch.acquire();
    
    bp.initialize(23,0,0,0,0,0,null,context.connection.converter);
    bp.buffer = buffer;
    bp.offset = offset;
    bp.length = len;
    bp.statusFlags = 32;
    
    DataMessage writeData = context.session.newDataMessage(14);
    
    writeData.setBinds(batch);
    netChannel.send(writeData);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    setLocatorBytes(fe.bindData);
    lengthKnown = false;
    
    // Returns the amount the reply left in fe.amount, narrowed to int; the creating constructor
    // ignores it and advances nextPos by the count it asked to write.
    return (int) fe.amount;
  }
  
  
  private final boolean openTemporary() throws SQLException
  {
    // Returns false for a persistent LOB and true without a round trip once the LOB is opened;
    // otherwise it opens the LOB on the server, takes the returned locator and sets isOpened,
    // which freeTemporary requires.
    if (!isTemporary)
      return false;
    
    if (isOpened)
      return true;
    
    NetChannel netChannel = context.session.channel;
    LobRequest fe = context.session.newLobRequest();
    fe.setArgs(0x100,context.session,locator);
    
    fe.hasAmount = true;
    fe.amount = 11L;
    
    netChannel.send(fe);
    netChannel.flush();
    netChannel.readResponse();
    
    ServerReply reply = context.session.newReply();
    
    context.session.processReply(fe,reply);
    
    if (reply.errorCode != 0)
    {
      String[] messageArgs = new String[1];
      
      messageArgs[0] = reply.errorMessage;
      throw context.connection.errorFactory.buildException(6001, messageArgs, reply.getSqlState(), reply.errorCode);
    }
    
    setLocatorBytes(fe.bindData);
    isOpened = true;
    return true;
  }
}
