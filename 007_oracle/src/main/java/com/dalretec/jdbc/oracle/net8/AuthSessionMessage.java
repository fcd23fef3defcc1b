package com.dalretec.jdbc.oracle.net8;

import com.dalretec.oracleutil.NetException;

import java.net.InetAddress;
import java.sql.SQLException;

/**
 * JDBC Client authentication to create the session
 */
public class AuthSessionMessage extends NetPacket
{
  private static String footprint = "$Revision: #3 $";

  // The password for authentication
  private char[] password;
  private byte[] encryptedPassword;
  
  // The new password for authentication, if needed
  private byte[] newPassword;

  // Machine name sent to the server
  private String machineName;

  // Name of the client program
  private String programName;

  // Host name supplied by the caller
  private String hostName;
  
  // Process id
  private String processId;

  // Name sent for the terminal, also the fallback machine name
  private String terminalName = "unknown";
  
  // Session key received from the server
  private byte[] sessionKey;
  
  private boolean binaryMode;

  // Flags sent with the request
  private int sessionFlags;

  // Whether or not fields for internal name and external name are used
  private boolean noExternalName;

  private String sessionId= null;
  private String serialNum= null;

  // Session key supplied by the client
  private byte[] clientSessionKey;

  public  boolean hasVfrData= false;
  public  byte[]  vfrData;
  public  int     vfrDataLength;

  // Name values
  private String internalName;
  private String externalName;

  // Some flags to control the behaviour
  public static int flagSessionBit       = 0x0400;  // Create new session
  public static int flagPasswordBit      = 0x0020;
  public static int flagExtBit           = 0x0040;
  public static int flagNewPasswordBit   = 0x0002;  // Client supplies a new password
  public static int flagBitOne           = 0x0001;  // Always added to externally supplied flags
  public static int flagSessionKeyBit    = 0x0100;  // Session key received from the server


  /**
   * Construct a session authentication packet.
   * @param password optional user password
   * @param mode selects how the password bytes are written
   * @param flags session flags
   * @param hostName client computer name
   * @param appName application name
   * @param procId process id of the client application
   * @param internalName internal name, sent together with the external name
   * @param externalName external name, sent together with the internal name
   */
  public AuthSessionMessage( char[] password, boolean mode, 
                             int flags, String hostName, 
                             String appName, String procId, 
                             String internalName, String externalName )
  {
    super();
    messageType = 3;

    // packetType is 118 only when flags is not exactly flagSessionBit and a non-empty password is
    // given. Otherwise it is 115. read() moves 118 back to 115 once AUTH_SESSKEY arrives.
    if( flags==flagSessionBit )
      packetType = 115;
    else
    if( password!=null && password.length>0 )
      packetType = 118;
    else
      packetType = 115;

    // flagBitOne is always added, so flags of 0 is sent as 0x0001 and flagSessionBit becomes
    // 0x0401.
    sessionFlags = flags | flagBitOne;

    this.internalName = internalName;
    this.externalName = externalName;

    // The names are skipped only when both are null. If either one is set, writeNameInfo writes
    // both name pairs.
    noExternalName = this.internalName==null && this.externalName==null;
    this.password = password;
     
    // Some initializations for host name
    this.hostName= hostName;
    // A null or empty hostName falls back to InetAddress.toString() of the local host, which has
    // the form "name/address". Any failure there uses terminalName, "unknown".
    if( this.hostName==null || this.hostName.length()<=0 )
    {
      try
      {
        machineName = InetAddress.getLocalHost().toString();
      }
      catch( Exception e )
      {
        machineName = terminalName;
      }
    }
    else
    {
      machineName = this.hostName;
    }

    if( appName==null || appName.length()<=0 )
    {
      programName = "JDBC Connect Client";
    } 
    else
    {
      programName = appName;
    }

    // An empty processId means no AUTH_PID pair is written, and the pair count stays 3.
    if( procId==null || procId.length()<=0 )
    {
      processId = "";
    } 
    else
    {
      processId = procId;
    }

    // Selects how the password bytes are written.
    binaryMode = mode;
  }

  /**
   * Get session id issued from server.
   */
  public String getSessionId()
  {
    return sessionId;
  }

  /** 
   * Set session id received from server.
   */
  public void setSessionId( String id )
  {
    sessionId = id;
  }

  /**
   * Get serial number assigned by server.
   */
  public String getSerialNum()
  {
    return serialNum;
  }

  /**
   * Set serial number received from server.
   */
  public void setSerialNum( String serial )
  {
    serialNum = serial;
  }

  /**
   * Set encrypted user password.
   */
  public void setPassword( byte[] password )
  {
    // A null argument becomes an empty array, so AUTH_PASSWORD is then sent with length 0.
    if( password==null )
	  encryptedPassword = new byte[0];
    else
      encryptedPassword = password;
  }

  /**
   * Send the new password to the server. A null value is ignored.
   */
  public void setNewPassword( byte[] password )
  {
    // A null argument leaves both newPassword and sessionFlags unchanged.
    if( password != null )
    {
      newPassword = password;
      // This replaces every earlier flag, including flagBitOne and flagSessionBit, with exactly
      // 0x0102.
      sessionFlags = flagSessionKeyBit |
                     flagNewPasswordBit;
    }
  }

  /**
   * Set session key from the client for the verification.
   */
  public void setClientSessionKey( byte[] clientKey )
  {
    clientSessionKey = clientKey;
  }

  /**
   * Get session key received from the server.
   */
  public byte[] getSessionKey()
  {
    return sessionKey;
  }

  /**
   * Write packet to network
   */
  @Override
  public void write( PacketWriter writer )
    throws NetException
  {
    byte[] sessionInfo;
    byte[] userInfo;

    // Convert the password to the byte stream that we can send to the 
    // server. Unless it starts with a quote, it is converted to upper case.
    if( password==null || password.length==0 )
    {
      userInfo = new byte[0];
    } 
    else
    {
      // 34 is the double-quote character. For example, abc is sent as ABC, while "abc" keeps its
      // case and its quote.
      if( password[0] != 34 )
      {
        char[] upper= new char[ password.length ];
        for( int idx=0; idx<password.length; idx++ )
        {
          upper[idx] = Character.toUpperCase( password[idx] );
        }
        userInfo = writer.getCharConverter().charsToBytes( upper, 0, upper.length );
      }
      else
      {
        userInfo = writer.getCharConverter().charsToBytes( password, 0, password.length );
      }
    }

    // Only one of the three bodies below is written. flagSessionBit in sessionFlags wins, then a
    // received sessionKey, and otherwise the first-contact pairs are sent.
    writer.writeByte( (byte)1 );
   
    // Length of the password field, which can be zero.
    writer.writeInt( userInfo.length );

    writer.writeInt( sessionFlags );
   
    writer.writeByte( (byte)1 );
   
    // If this is a session, then the password goes by itself.
    if( (sessionFlags & flagSessionBit) != 0 )
    {
      // This is the pair count. It is 2 for session id and serial number, or 4 when writeNameInfo
      // adds its two pairs.
      if( noExternalName )
      {
        writer.writeInt( 0x2 );
      } 
      else
      {
        writer.writeInt( 0x4 );
      }
  
      writer.writeByte( (byte)1 );
      writer.writeByte( (byte)1 );
   
      if( binaryMode )
      {
        writer.writeBytes( userInfo, 0, userInfo.length );
      } 
      else
      {
        writer.writeBytes( userInfo, 0, userInfo.length );
      }
   
      sessionInfo = null;
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_SESSION_ID" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      // sessionId and serialNum come from the setters or from a reply handled by read(). They are
      // not set by the constructor.
      sessionInfo = writer.getCharConverter().stringToBytes( sessionId );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );
      writer.writeInt( 0 );
   
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_SERIAL_NUM" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      sessionInfo = writer.getCharConverter().stringToBytes( serialNum );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );
      writer.writeInt( 0 );
   
      if( !noExternalName )
      {
        writeNameInfo( writer );
      } 
    } 
    else
    if( sessionKey != null )
    {
      // Start forming the name-value pairs that will be sent as an
      // environment and verification information.
      int countNamePairs = 1;

      // The count must match the pairs written below: 1 for AUTH_PASSWORD, 2 for the names, 1 for
      // a new password and 1 for a client key. With everything present the count is 5.
      if( !noExternalName )
        countNamePairs += 2;

      if( newPassword != null )
        countNamePairs++;

      if( clientSessionKey != null )
        countNamePairs++;
      
      writer.writeInt( countNamePairs );
     
      writer.writeByte( (byte)1 );
      writer.writeByte( (byte)1 );
   
      if( binaryMode )
      {
        writer.writeBytes( userInfo, 0, userInfo.length );
      } 
      else
      {
        writer.writeBytes( userInfo, 0, userInfo.length );
      }
     
      // Send password (encrypted) 
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_PASSWORD" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      // encryptedPassword is only set by setPassword(), so it must be called before a write that
      // takes this branch.
      writer.writeInt( encryptedPassword.length );
      writer.writeBytes( encryptedPassword, 0, encryptedPassword.length );
      writer.writeInt( 0 );

      // Accomodate changing password
      if( newPassword != null )
      {
        sessionInfo= writer.getCharConverter().stringToBytes( "AUTH_NEWPASSWORD" );
        writer.writeInt( sessionInfo.length );
        writer.writeBytes( sessionInfo, 0, sessionInfo.length );

        writer.writeInt( newPassword.length );
        writer.writeBytes( newPassword, 0, newPassword.length );
        writer.writeInt( 0 );
      }
      
      // Client passes its own session key to server for the 
      // verification. 
      if( clientSessionKey != null )
      {
        sessionInfo= writer.getCharConverter().stringToBytes( "AUTH_SESSKEY" );
        writer.writeInt( sessionInfo.length );
        writer.writeBytes( sessionInfo, 0, sessionInfo.length );

        writer.writeInt( clientSessionKey.length );
        writer.writeBytes( clientSessionKey, 0, clientSessionKey.length );
        // This pair ends with 1, while every other pair here ends with 0.
        writer.writeInt( 1 );
      }

      if( !noExternalName )
      {
        writeNameInfo( writer );
      } 
    } 
    else
    {
      // No session yet, proceed with authentication. This path does
      // not have encrypted creds.
      int countNamePairs = 3;
      // Program, terminal and machine are always sent. AUTH_PID adds a fourth pair, and the count
      // must match what follows.
      if( processId != null && processId.length()>0 )
      {
        countNamePairs += 1;
      }

      writer.writeInt( countNamePairs );
      writer.writeByte( (byte)1 );
      writer.writeByte( (byte)1 );
   
      if( binaryMode )
      {
        writer.writeBytes( userInfo, 0, userInfo.length );
      } 
      else
      {
        // In non-binary mode an empty password writes nothing. Binary mode always calls
        // writePrefixedBytes, even for zero bytes.
        if( userInfo.length > 0 )
        {
          writer.writeBytes( userInfo, 0, userInfo.length );
        }
      }
   
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_PROGRAM_NM" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      sessionInfo = writer.getCharConverter().stringToBytes( programName );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );
      writer.writeInt( 0 );
   
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_TERMINAL" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      sessionInfo = writer.getCharConverter().stringToBytes( terminalName );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );
      writer.writeInt( 0 );
   
      sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_MACHINE" );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );

      sessionInfo = writer.getCharConverter().stringToBytes( machineName );
      writer.writeInt( sessionInfo.length );
      writer.writeBytes( sessionInfo, 0, sessionInfo.length );
      writer.writeInt( 0 );
   
      if( processId != null && processId.length()>0 )
      {
        sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_PID" );
        writer.writeInt( sessionInfo.length );
        writer.writeBytes( sessionInfo, 0, sessionInfo.length );

        sessionInfo = writer.getCharConverter().stringToBytes( processId );
        writer.writeInt( sessionInfo.length );
        writer.writeBytes( sessionInfo, 0, sessionInfo.length );
        writer.writeInt( 0 );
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
    short numNameValuePairs;
    byte[][] valueBytes;
    byte[][] nameBytes;
    int[] values;

    // Unpack the name-value pairs
    numNameValuePairs = reader.readShort();
    // The count is a signed short from the reply. A negative value makes these allocations throw
    // NegativeArraySizeException, and 0 skips both loops.
    nameBytes = new byte[numNameValuePairs][];
    valueBytes = new byte[numNameValuePairs][];
    values = new int[ numNameValuePairs ];

    // Read in each name-value pair.
    readKeyValues(reader, nameBytes, valueBytes, values, numNameValuePairs);

    // Only an object still at 118 looks for AUTH_SESSKEY and AUTH_VFR_DATA. After AUTH_SESSKEY it
    // becomes 115, so the next write takes the sessionKey branch unless flagSessionBit is set.
    if( packetType == 118 )
    {
        // Inspect each name-value pair and stash away the salient data.
        for( int i=0; i<numNameValuePairs; i++ )
        {
            String paramName = reader.getEnvironment().bytesToString( nameBytes[i], 0, nameBytes[i].length );

            if( paramName.equalsIgnoreCase( "AUTH_SESSKEY" ) )
            {
              sessionKey = valueBytes[i];
              packetType = 115;
              sessionFlags |= flagSessionKeyBit;
            }
            else
            if( paramName.equalsIgnoreCase( "AUTH_VFR_DATA" ) )
            {
              hasVfrData = true;
              vfrData = valueBytes[i];
              // vfrDataLength is the trailing int of the pair, not the length of vfrData.
              vfrDataLength = values[i];
            }
        }
    }
    else
    {
      // Inspect each name-value pair and stash away the salient data.
      for( int i=0; i<nameBytes.length; i++ )
      {
        String paramName = reader.getEnvironment().bytesToString( nameBytes[i], 0, nameBytes[i].length );
       
        if( paramName.equalsIgnoreCase("AUTH_SESSION_ID") )
        {
          // new String(byte[]) decodes with the platform default charset, not the packet
          // converter.
          sessionId = new String( valueBytes[i] ); 
        }
        else
        if( paramName.equalsIgnoreCase("AUTH_SERIAL_NUM") )
        {
          serialNum = new String( valueBytes[i] ); 
        }
      }
    }
  }

  /**
   * Write the internal and external name pairs.
   */
  final void writeNameInfo( PacketWriter writer )
    throws NetException
  {
    byte[] sessionInfo;
   
    sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_INTERNALNAME_" );
    // The last converted byte, from the trailing '_', is replaced with 0. The length sent still
    // counts that byte.
    sessionInfo[ sessionInfo.length-1 ] = 0;
    writer.writeInt( sessionInfo.length );
    writer.writeBytes( sessionInfo, 0, sessionInfo.length );

    sessionInfo = writer.getCharConverter().stringToBytes( internalName );
    writer.writeInt( sessionInfo.length );
    writer.writeBytes( sessionInfo, 0, sessionInfo.length );
    writer.writeInt( 0 );
   
    sessionInfo = writer.getCharConverter().stringToBytes( "AUTH_EXTERNALNAME_" );
    sessionInfo[ sessionInfo.length-1 ] = 0;
    writer.writeInt( sessionInfo.length );
    writer.writeBytes( sessionInfo, 0, sessionInfo.length );

    sessionInfo = writer.getCharConverter().stringToBytes( externalName );
    writer.writeInt( sessionInfo.length );
    writer.writeBytes( sessionInfo, 0, sessionInfo.length );
    writer.writeInt( 0 );
  }

  /**
   * Read the given number of key, value and parameter triples.
   */
  final void readKeyValues( PacketReader reader,
                            byte[][] keys, byte[][] values, int[] parameters, int maxCount )
    throws NetException, SQLException
  {
    int keyLength, valLength, idx;

    // Each entry is an int key length, the key bytes, an int value length, the value bytes and an
    // int parameter. This mirrors the layout write() produces.
    for(idx=0; idx<maxCount; idx++)
    {
      keyLength = reader.readCompactInt();
      // A zero or negative length reads no bytes and leaves that array slot null.
      if( keyLength > 0  )
      {
        keys[idx] = reader.readBytesChunk( keyLength );
      }

      valLength = reader.readCompactInt();
      if( valLength > 0  )
      {
        values[idx] = reader.readBytesChunk( valLength );
      }

      parameters[idx] = reader.readCompactInt();
    }
  }

}  // AuthSessionMessage
