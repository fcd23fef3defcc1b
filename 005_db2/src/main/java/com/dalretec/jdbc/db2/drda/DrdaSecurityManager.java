package com.dalretec.jdbc.db2.drda;

import com.dalretec.jdbc.db2.DB2ImplConnection;
import com.dalretec.jdbc.db2.DB2LocalMessages;
import com.dalretec.jdbc.db2base.DrdaCodecSettings;
import com.dalretec.jdbc.db2base.DrdaReadContext;
import com.dalretec.db2util.DRDAProtocolException;
import com.dalretec.db2util.DrdaCipher;
import com.dalretec.db2util.DrdaCipherFactory;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Performs the DRDA connection handshake and security check.
 */
public class DrdaSecurityManager extends DrdaInputReader {
    private static String footprint = "$Revision: #1 $";
    public boolean encryptionActive = false;
    public boolean passwordSecurityFlag = false;
    private short securityMechanism;
    private String encryptionType;
    private short encryptionAlgorithm;
    public boolean mismatchFlag;
    private String userId;
    private byte[] serverToken;
    private byte[] encryptedSecret;
    DrdaCipher keyCipher;
    private String savedPassword;

    public DrdaSecurityManager(DB2ImplConnection connection, DrdaContext context, DrdaPacketReader reader,
                               DrdaOutputStream output) throws SQLException {
        super(connection, context, reader, output);
        this.encryptionAlgorithm = 1;
    }

    /**
     * Set attributes for the prefered security mechanism.
     */
    public void setSecurityOption(String pw_encrypt_method, String propertyName) throws SQLException {
        encryptionType = pw_encrypt_method;

        if (propertyName.equalsIgnoreCase("DBEncryption") || propertyName.equalsIgnoreCase("requestDBEncryption")) {
            if (pw_encrypt_method == null
                    || pw_encrypt_method.equalsIgnoreCase("ClearText")
                    || pw_encrypt_method.equalsIgnoreCase("None")
                    || pw_encrypt_method.equalsIgnoreCase("EncryptedPassword")
                    || pw_encrypt_method.equalsIgnoreCase("EncryptedUIDPassword")) {
                securityMechanism = 13;
                session.closedFlag = true;
            } else {
                throw session.errorFactory.createException(7126);
            }
        } else {
            if (pw_encrypt_method == null ||
                    pw_encrypt_method.equalsIgnoreCase("ClearText") ||
                    pw_encrypt_method.equalsIgnoreCase("None")) {
                securityMechanism = 3;
            } else if (pw_encrypt_method.equalsIgnoreCase("EncryptedPassword")) {
                securityMechanism = 7;
            } else if (pw_encrypt_method.equalsIgnoreCase("EncryptedUIDPassword")) {
                securityMechanism = 9;
            } else if (pw_encrypt_method.equalsIgnoreCase("EncryptedPasswordAES")) {
                securityMechanism = 7;
                encryptionAlgorithm = 2;
            } else if (pw_encrypt_method.equalsIgnoreCase("EncryptedUIDPasswordAES")) {
                securityMechanism = 9;
                encryptionAlgorithm = 2;
            } else if (pw_encrypt_method.equalsIgnoreCase("NewPassword")) {
                securityMechanism = 5;
            } else if (pw_encrypt_method.equalsIgnoreCase("Client")) {
                securityMechanism = 4;
                connection.userName = System.getProperty("user.name");
            } else if (connection.cipherEnabled) {
                securityMechanism = 11;
            } else {
                securityMechanism = 3;
            }
            session.closedFlag = false;
        }
    }

    @Override
    public void finishRequest() throws SQLException {
        try {
            claimConnection();
            output.reset();
            writeAccessRequest(false);
            output.flush();
            inputStream.fillBufferAndSetState();
            processReplies(((DrdaCodecSettings) connection).readContext);
            switch (securityMechanism) {
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    if (encryptionAlgorithm == 1 && session.batchCount > 8) {
                        if (DrdaSecurityContext.isAes256Available() && !session.closedFlag) {
                            encryptionAlgorithm = 2;
                        } else {
                            ((DrdaCodecSettings) connection).readContext.addWarning(7131);
                        }
                    }
                    session.lockManager = new DrdaSecurityContext(session, encryptionAlgorithm);
                    writeSecurityParams(false);
                    output.flush();
                    inputStream.fillBufferAndSetState();
                    processReplies(((DrdaCodecSettings) connection).readContext);
                    try {
                        if (connection.cipherEnabled) {
                            if (connection.password == null || connection.password.equalsIgnoreCase("")) {
                                if (savedPassword == null) {
                                    throw session.errorFactory.createException(7120);
                                } else {
                                    connection.password = savedPassword;
                                }
                            }
                            keyCipher = DrdaCipherFactory.create(connection.password);
                        }
                    } catch (DRDAProtocolException drdaProtocolException) {
                        throw ((DrdaCodecSettings) connection).errors.createException(drdaProtocolException);
                    }
                }
                break;
                default: {
                    writeSecurityParams(true);
                }
                break;
            }
            writeCredentials((short) 3);
            writeClientInfo();
            output.flush();
            inputStream.fillBufferAndSetState();
        } catch (DRDAProtocolException drdaProtocolException) {
            if (drdaProtocolException.getErrorCode() == 1002) {
                pendingError = session.errorFactory.createException(7113);
            } else {
                pendingError = session.errorFactory.createException(drdaProtocolException);
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    protected void writeAccessRequest(boolean continuation) throws DRDAProtocolException {
        int autoCommit = '\u0000';
        int rdbalcrmStart;
        if (continuation) {
            rdbalcrmStart = output.beginPacket((short) 1, (short) 64, 1);
        } else {
            rdbalcrmStart = output.beginPacket((short) 1, (short) autoCommit, 1);
        }
        int esrvrqStart = output.beginLengthField((short) 4161);
        int srvnamStart = output.beginLengthField((short) 4446);
        output.writeString(session.applicationId);
        output.finishLengthField(srvnamStart);
        int secmgrnStart = output.beginLengthField((short) 5124);
        output.writeShort(5123);
        output.writeShort(7);
        output.writeShort(5236);
        output.writeShort(session.tcpIpLevel);
        output.writeShort(9223);
        if (encryptionActive) {
            output.writeShort(6);
        } else {
            output.writeShort(session.protocolVersion);
        }
        output.writeShort(9231);
        output.writeShort(8);
        output.writeShort(5184);
        output.writeShort(9);
        if (passwordSecurityFlag) {
            output.writeShort(7169);
            output.writeShort(7);
        }
        output.finishLengthField(secmgrnStart);
        int clcibufStart = output.beginLengthField((short) 4423);
        output.writeString(session.clientIdentifier);
        output.finishLengthField(clcibufStart);
        int clhostStart = output.beginLengthField((short) 4461);
        output.writeString(session.hostName);
        output.finishLengthField(clhostStart);
        String clientString = null;
        String releaseVersion = ((DrdaCodecSettings) connection).properties.getProperty("serverReleaseLevel");
        if (releaseVersion == null) {
            clientString = session.clientIdentifier;
        } else if (releaseVersion.startsWith("enable_")) {
            clientString = releaseVersion.substring(7);
        } else {
            clientString = session.clientIdentifier;
        }
        int clientReleaseStart = output.beginLengthField((short) 4442);
        output.writeString(clientString);
        output.finishLengthField(clientReleaseStart);
        output.finishLengthField(esrvrqStart);
        output.writeLengthPrefix(rdbalcrmStart);
    }

    //-------------------------------------------------------------------------------------------
    private final void writeSecurityParams(boolean continuation) throws DRDAProtocolException, SQLException {
        int autoCommit = '\u0000';
        int secchkmStart;
        if (continuation) {
            secchkmStart = output.beginPacket((short) 1, (short) 64, 2);
        } else {
            secchkmStart = output.beginPacket((short) 1, (short) autoCommit, 2);
        }
        int seccatStart = output.beginLengthField((short) 4205);
        output.writeShort(6);
        output.writeShort(4514);
        output.writeShort(securityMechanism);
        output.writeShort(22);
        output.writeShort(8464);
        output.writeFixedString(connection.databaseName, session.ebcdicConverter, 18, (byte) 64);
        switch (securityMechanism) {
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14: {
                int platformCpftStart = output.beginLengthField((short) 4572);
                output.writeBytes(session.lockManager.generatePublicValue());
                output.finishLengthField(platformCpftStart);
                if (encryptionAlgorithm == 2) {
                    int algrsnStart = output.beginLengthField((short) 6409);
                    output.writeShort(2);
                    output.finishLengthField(algrsnStart);
                }
            }
            break;
        }
        output.finishLengthField(seccatStart);
        output.writeLengthPrefix(secchkmStart);
    }

    //-------------------------------------------------------------------------------------------
    private final void writeCredentials(short command) throws DRDAProtocolException, SQLException {
        int sequenceId = 3;
        int secchkStart;

        if (connection.cipherEnabled) {
            secchkStart = output.beginPacket((short) 1, (short) 80, command);
        } else {
            secchkStart = output.beginPacket((short) 1, (short) 64, sequenceId);
        }
        int seccatStart = output.beginLengthField((short) 4206);
        output.writeShort(22);
        output.writeShort(8464);
        output.writeFixedString(connection.databaseName, session.ebcdicConverter, 18, (byte) 64);
        output.writeShort(6);
        output.writeShort(4514);
        output.writeShort(securityMechanism);
        if (securityMechanism == 5 || securityMechanism == 4 || securityMechanism == 7 ||
                securityMechanism == 3) {
            int usridStart = output.beginLengthField((short) 4512);
            if (!session.supportsMixedCcsid()) {
                connection.userName = connection.userName.toUpperCase();
            }
            output.writeSensitiveString(connection.userName);
            output.finishLengthField(usridStart);
        }
        if (securityMechanism == 5 || securityMechanism == 3) {
            int passwdStart = output.beginLengthField((short) 4513);
            char[] workPassword = ((DrdaCodecSettings) connection).properties.getPasswordChars();
            output.writeChars(workPassword);
            for (int i = 0; i < workPassword.length; i++) {
                workPassword[i] = 0;
            }
            output.finishLengthField(passwdStart);
        }
        if (securityMechanism == 5) {
            int newpwdStart = output.beginLengthField((short) 4574);
            char[] newPasswordChars = ((DrdaCodecSettings) connection).properties.getProperty("NewPassword", "").toCharArray();
            output.writeChars(newPasswordChars);
            for (int i = 0; i < newPasswordChars.length; i++) {
                newPasswordChars[i] = 0;
            }
            output.finishLengthField(newpwdStart);
        }
        if (securityMechanism == 10 || securityMechanism == 9 ||
                securityMechanism == 7 || securityMechanism == 13) {
            byte[] secKey = session.lockManager.deriveSharedSecret();
            session.lockManager.deriveKeys(secKey);
            if (securityMechanism == 7) {
                session.lockManager.deriveIv(session.ebcdicConverter.encode(connection.userName));
            } else {
                session.lockManager.deriveIv(serverToken);
            }
            int encryptedCredentialStart;
            byte[] encryptedWithAES;
            if (securityMechanism != 7) {
                encryptedCredentialStart = output.beginLengthField((short) 4572);
                encryptedWithAES = session.lockManager.encryptString(connection.userName, session.ebcdicConverter);
                output.writeBytes(encryptedWithAES);
                output.finishLengthField(encryptedCredentialStart);
            }
            encryptedCredentialStart = output.beginLengthField((short) 4572);
            char[] workPassword = ((DrdaCodecSettings) connection).properties.getPasswordChars();
            encryptedWithAES = session.lockManager.encryptChars(workPassword, session.ebcdicConverter);
            output.writeBytes(encryptedWithAES);
            for (int i = 0; i < workPassword.length; i++) {
                workPassword[i] = 0;
            }
            output.finishLengthField(encryptedCredentialStart);
            if (securityMechanism == 10) {
                encryptedCredentialStart = output.beginLengthField((short) 4572);
                encryptedWithAES = session.lockManager.encryptString(userId, session.ebcdicConverter);
                output.writeBytes(encryptedWithAES);
                output.finishLengthField(encryptedCredentialStart);
            }
        }
        output.finishLengthField(seccatStart);
        output.writeLengthPrefix(secchkStart);
        if (connection.cipherEnabled) {
            sequenceId = 3;
            secchkStart = output.beginPacket((short) 3, (short) 64, sequenceId);
            int clrtknStart = output.beginLengthField((short) 4572);
            encryptedSecret = keyCipher.encrypt(serverToken);
            output.writeBytes(encryptedSecret);
            output.finishLengthField(clrtknStart);
            output.writeLengthPrefix(secchkStart);
        }
    }

    //-------------------------------------------------------------------------------------------
    private final void writeClientInfo() throws DRDAProtocolException, SQLException {
        int sequenceId = 4;
        int rdbcinStart = output.beginPacket((short) 1, (short) 0, sequenceId);
        int clcacciStart = output.beginLengthField((short) 8193);
        output.writeShort(6);
        output.writeShort(8463);
        output.writeShort(9223);
        int clcausrStart = output.beginLengthField((short) 8501);
        writeClientIdentifier();
        output.finishLengthField(clcausrStart);
        output.writeShort(22);
        output.writeShort(8464);
        output.writeFixedString(connection.databaseName, session.ebcdicConverter, 18, (byte) 64);
        String userid = session.fullClientId;
        int j;

        if (connection.userName.length() > 7) {
            userid = userid.concat(connection.userName.substring(0, 8));
        } else {
            userid = userid.concat(connection.userName);
            int i = 0;
            j = 8 - connection.userName.length();
            while (i < j) {
                userid = userid.concat(" ");
                i++;
            }
        }
        userid = userid.concat(session.clientIdentifier + session.hostName +
                "                            ");
        output.writeShort(userid.length() + 5);
        output.writeShort(8452);
        output.writeByte(userid.length());
        output.writeString(userid);
        output.writeShort(12);
        output.writeShort(4398);
        if (connection.authorizationId.length() == 8) {
            output.writeString(connection.authorizationId);
        } else {
            output.writeString(session.clientIdentifier);
        }
        output.writeShort(13);
        output.writeShort(47);
        output.writeString("QTDSQLASC");
        output.writeShort(22);
        output.writeShort(53);
        output.writeShort(6);
        output.writeShort(4508);
        output.writeShort(session.serverCcsid);
        output.writeShort(6);
        output.writeShort(4509);
        output.writeShort(session.utf16Ccsid);
        output.writeShort(6);
        output.writeShort(4510);
        output.writeShort(session.utf8Ccsid);
        output.writeShort(5);
        output.writeShort(8474);
        output.writeByte(241);
        // STTDECDEL and STTSTRDEL: Derby, of server class "Apache Derby", ends the connection on them
        if (!"Apache Derby".equalsIgnoreCase(session.serverProductId)) {
            output.writeShort(6);
            output.writeShort(8481);
            output.writeShort(9276);
            output.writeShort(6);
            output.writeShort(8480);
            output.writeShort(9254);
        }
        output.finishLengthField(clcacciStart);
        output.writeLengthPrefix(rdbcinStart);
    }

    //-------------------------------------------------------------------------------------------
    /**
     * Methods for handling specific reply messages.
     */
    @Override
    public boolean handleReply(int length, int codepoint, DrdaReadContext readContext) throws SQLException {
        try {
            int bfl;
            switch (codepoint) {
                case 4516:
                    byte severity = inputStream.readByte();
                    if (severity != 0) {
                        inputStream.skipBytes(length - 4 - 1);
                        int sqlAttnSeverity = -1;
                        String[] tokens = new String[2];
                        sqlAttnSeverity = -1403;
                        tokens[0] = connection.databaseName.toUpperCase();
                        switch (severity) {
                            case 1:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7016, null);
                                break;
                            case 2:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7017, null);
                                break;
                            case 3:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7018, null);
                                break;
                            case 4:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7019, null);
                                break;
                            case 5:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7020, null);
                                break;
                            case 6:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7021, null);
                                break;
                            case 7:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7022, null);
                                break;
                            case 8:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7023, null);
                                break;
                            case 9:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7024, null);
                                break;
                            case 10:
                                pendingSize = 1;
                                if (encryptionAlgorithm != 2 || session.batchCount <= 8) {
                                    tokens[1] = session.errorFactory.getOwner().getMessages().
                                            getMessage(7025, null);
                                    break;
                                } else if (encryptionType != null &&
                                        (encryptionType.equalsIgnoreCase("EncryptedPasswordAES") ||
                                        encryptionType.equalsIgnoreCase("EncryptedUIDPasswordAES"))) {
                                    tokens[1] = session.errorFactory.getOwner().getMessages().getMessage(7134, null);
                                    tokens[1] = tokens[1].concat(session.errorFactory.getOwner().getMessages().getMessage(7025, null));
                                    break;
                                }
                                // AES was not explicitly requested: redo the handshake with DES
                                encryptionAlgorithm = 1;
                                return retryWithoutEncryption();
                            case 11:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7026, null);
                                break;
                            case 14:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7027, null);
                                break;
                            case 15:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7028, null);
                                break;
                            case 16:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7029, null);
                                break;
                            case 18:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7030, null);
                                break;
                            case 19:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7031, null);
                                break;
                            case 20:
                                tokens[1] = session.errorFactory.getOwner().getMessages().
                                        getMessage(7032, null);
                                break;
                            case 25:
                                return processSecurityToken(tokens);
                            case 27:
                                if (encryptionAlgorithm == 2) {
                                    tokens[0] = "AES";
                                } else {
                                    tokens[0] = "DES";
                                }
                                pendingError = session.errorFactory.createException(7129, tokens, "28000",
                                        sqlAttnSeverity);
                                return false;
                        }
                        if (pendingSize == 4) {
                            readContext.addWarning(7037, tokens);
                        } else if (pendingSize != 0) {
                            pendingError = session.errorFactory.createException(7037, tokens, "28000",
                                    sqlAttnSeverity);
                            return false;
                        }
                    }
                    return true;
                case 4398:
                    session.serverType = inputStream.readStringOfLength(length - 4);
                    StringBuilder major = new StringBuilder();
                    StringBuilder minor = new StringBuilder();
                    if (session.serverType.charAt(3) != '0') {
                        major.append(session.serverType.charAt(3));
                        major.append(session.serverType.charAt(4));
                    } else if (session.serverType.charAt(4) != '0') {
                        major.append(session.serverType.charAt(4));
                    }
                    if (session.serverType.charAt(5) != '0') {
                        minor.append(session.serverType.charAt(5));
                        minor.append(session.serverType.charAt(6));
                    } else if (session.serverType.charAt(6) != '0') {
                        minor.append(session.serverType.charAt(6));
                    }
                    if (session.serverType.length() >= 8) {
                        session.serverRelease = session.serverType.substring(7);
                    }
                    if (minor.length() == 0) {
                        minor.append('0');
                    }
                    if (major.length() == 0) {
                        major.append('0');
                    }
                    session.serverMajorVersion = Integer.valueOf(major.toString());
                    session.serverMinorVersion = Integer.valueOf(minor.toString());
                    return true;
                case 4423:
                    session.serverProductId = inputStream.readStringOfLength(length - 4);
                    return true;
                case 4442:
                    session.clientId = inputStream.readStringOfLength(length - 4);
                    return true;
                case 4446:
                    session.serverName = inputStream.readStringOfLength(length - 4);
                    return true;
                case 4461:
                    session.serverVersionString= inputStream.readStringOfLength(length - 4);
                    return true;
                case 4572:
                    serverToken = new byte[length - 4];
                    inputStream.readBytes(serverToken, 0, length - 4);
                    if (session.lockManager != null) {
                        session.lockManager.peerKeyData = serverToken;
                    }
                    return true;
                case 4512:
                case 8485:
                case 8501:
                case 9294:
                    inputStream.skipBytes(length - 4);
                    return true;
                case 4584:
                    byte[] addr = new byte[length - 4];
                    inputStream.readBytes(addr, 0, length - 4);
                    int unsignedAddr;
                    if (session.tcpIpLevel < 8) {
                        session.connection.serverHost = String.valueOf(addr[0] & 255)
                                + "." + String.valueOf(addr[1] & 255) + "."
                                + String.valueOf(addr[2] & 255) + "."
                                + String.valueOf(addr[3] & 255);
                        unsignedAddr = (addr[4] & 255) << 8;
                        session.connection.serverPort
                                = Integer.toString(unsignedAddr + (addr[5] & 255));
                        return true;
                    } else {
                        session.connection.serverHost =
                                session.rowsetCache.toHex(addr[0]) +
                                session.rowsetCache.toHex(addr[1]) + ":" +
                                session.rowsetCache.toHex(addr[2]) +
                                session.rowsetCache.toHex(addr[3]) + ":" +
                                session.rowsetCache.toHex(addr[4]) +
                                session.rowsetCache.toHex(addr[5]) + ":" +
                                session.rowsetCache.toHex(addr[6]) +
                                session.rowsetCache.toHex(addr[7]) + ":" +
                                session.rowsetCache.toHex(addr[8]) +
                                session.rowsetCache.toHex(addr[9]) + ":" +
                                session.rowsetCache.toHex(addr[10]) +
                                session.rowsetCache.toHex(addr[11]) + ":" +
                                session.rowsetCache.toHex(addr[12]) +
                                session.rowsetCache.toHex(addr[13]) + ":" +
                                session.rowsetCache.toHex(addr[14]) +
                                session.rowsetCache.toHex(addr[15]);
                        unsignedAddr = (addr[16] & 255) << 8;
                        session.connection.serverPort = Integer.toString(unsignedAddr + (addr[17] & 255));
                        return true;
                    }
                case 4585:
                    inputStream.skipBytes(length - 4);
                    ((DrdaCodecSettings) session.connection).readContext.addWarning(7112);
                    return true;
                case 5187:
                case 5292:
                case 8705:
                    return true;
                case 4633:
                    return true;
                case 5124:
                    int secchkiLength = length - 4;
                    int secchkiTotalLength = 0;
                    do {
                        bfl = 4;
                        short pvl = inputStream.readShort();
                        short pval = inputStream.readShort();
                        secchkiTotalLength += bfl;
                        switch (pvl) {
                            case 5123:
                                session.requestCounter = pval;
                                break;
                            case 5184:
                                session.batchCount = pval;
                                if (session.batchCount < 9 && encryptionAlgorithm == 2) {
                                    String[] tokens = new String[2];
                                    tokens[0] = "AES";
                                    pendingError = session.errorFactory.createException(7129, tokens, "28000", -1403);
                                    return false;
                                }
                                break;
                            case 5236:
                                session.tcpIpLevel = pval;
                                break;
                            case 7169:
                                session.serverVersionMajor = pval;
                                if (connection.encryptionRequired && pval == 0) {
                                    throw session.errorFactory.createException(7115);
                                }
                                break;
                            case 5312:
                                session.rowsetSize = pval;
                                break;
                            case 5313:
                                session.fetchSize = pval;
                                break;
                            case 9231:
                                session.serverOsLevel = pval;
                                break;
                            case 9223:
                                session.protocolVersion = pval;
                                if (session.protocolVersionNumber > session.protocolVersion) {
                                    String[] tokens = new String[2];
                                    tokens[0] = (String.valueOf(session.protocolVersionNumber));
                                    throw ((DrdaCodecSettings) session.connection).errors.createException(7139, tokens);
                                }
                                break;
                        }
                    } while (secchkiTotalLength < secchkiLength);
                    return true;
                case 4514:
                    // Look for our security mechanism among the ones the server accepts
                    secchkiLength = length - 4;
                    short valueCheck = inputStream.readShort();
                    secchkiLength -= 2;
                    while (valueCheck != securityMechanism && secchkiLength > 1) {
                        valueCheck = inputStream.readShort();
                        secchkiLength -= 2;
                    }
                    if (secchkiLength > 0) {
                        inputStream.skipBytes(secchkiLength);
                    }
                    if (securityMechanism != valueCheck) {
                        mismatchFlag = true;

                        throw session.errorFactory.createException(7108, "08000");
                    } else {
                        mismatchFlag = false;
                    }
                    return true;
                case 6418:
                    byte[] rdbPortByte = new byte[2];
                    byte[] rdbServerName = new byte[length - 6];
                    inputStream.readBytes(rdbPortByte, 0, 2);
                    session.connection.serverPort = Integer.toString(((rdbPortByte[0] & 255) << 8) + (rdbPortByte[1] & 255));
                    int rdbNameLength = inputStream.readShort() - 4;
                    inputStream.skipBytes(2);
                    session.connection.serverHost = inputStream.readStringOfLength(rdbNameLength);
                    return true;
                case 6409:
                    short serverAlgorithm = inputStream.readShort();
                    if (serverAlgorithm != 2 && encryptionType != null &&
                            (encryptionType.equalsIgnoreCase("EncryptedPasswordAES") ||
                            encryptionType.equalsIgnoreCase("EncryptedUIDPasswordAES"))) {
                        String[] tokens = new String[2];
                        tokens[0] = "AES";
                        pendingError = session.errorFactory.createException(7129, tokens, "28000", -1403);
                        return false;
                    }
                    encryptionAlgorithm = serverAlgorithm;
                    return true;
                case 7170:
                    savedPassword = inputStream.readStringOfLength(length - 4);
                    return true;
                case 8451:
                    connection.serverSeed = new byte[length - 4];
                    inputStream.readBytes(connection.serverSeed, 0, length - 4);
                    return true;
                case 47:
                    session.serverOsId = inputStream.readStringOfLength(length - 4);
                    return true;
                case 53:
                    int ccsidmcLength = length - 4;
                    int ccsidmcTotalLength = 0;
                    do {
                        inputStream.skipBytes(2);
                        short ccsidmcCodpnt = inputStream.readShort();
                        short ccsidmc = inputStream.readShort();
                        ccsidmcTotalLength += 6;
                        switch (ccsidmcCodpnt) {
                            case 4508:
                                session.sbcsCcsid = ccsidmc;
                                break;
                            case 6419:
                                session.mixedCcsidAlt = ccsidmc;
                                break;
                            case 4509:
                                session.dbcsCcsid = ccsidmc;
                                session.dataSentFlag = true;
                                break;
                            case 4510:
                                session.mixedCcsid = ccsidmc;
                                break;

                        }
                    } while (ccsidmcTotalLength < ccsidmcLength);
                    session.initConverters();
                    return true;
                default:
                    return super.handleReply(length, codepoint, readContext);
            }
        } catch (DRDAProtocolException drdaProtocolException) {
            throw session.errorFactory.createException(drdaProtocolException);
        }
    }

    //-------------------------------------------------------------------------------------------
    private final void writeClientIdentifier() throws DRDAProtocolException, SQLException {
        String listenerAddr = "";
        String javaVersionHex = session.hostAddressHex + ".";
        int listenerPort = session.getSocket().getLocalPort();
        String listenerPortHex = Integer.toHexString(listenerPort);
        int k = 0;

        if (listenerPortHex.length() < 4) {
            while (k < 4 - listenerPortHex.length()) {
                listenerPortHex = "0" + listenerPortHex;
                k++;
            }
        } else {
            if (listenerPortHex.length() > 4) {
                listenerPortHex = listenerPortHex.substring(0, 4);
            }
        }
        if (listenerPort < 40960) {
            char[] makeUpper = {'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P'};
            char[] listenerPort4xCharsWork = listenerPortHex.toCharArray();
            listenerPort4xCharsWork[0] = makeUpper[listenerPort / 4096];
            listenerPortHex = new String(listenerPort4xCharsWork);
        }

        listenerAddr = javaVersionHex + listenerPortHex.toUpperCase();
        output.writeStringWithConverter(listenerAddr, session.ebcdicConverter);
        Calendar cal = Calendar.getInstance();
        short hour = (short) cal.get(Calendar.HOUR);
        short minute = (short) cal.get(Calendar.MINUTE);
        short second = (short) cal.get(Calendar.SECOND);
        byte[] time = {(byte) ((hour >>> 8) & 0xff), (byte) (hour & 0xff),
                       (byte) ((minute >>> 8) & 0xff), (byte) (minute & 0xff),
                       (byte) ((second >>> 8) & 0xff), (byte) (second & 0xff)};
        output.writeBytes(time);
    }

    //-------------------------------------------------------------------------------------------
    final boolean processSecurityToken(String[] messageTokens) throws SQLException, DRDAProtocolException {
        int codepoint = inputStream.readDssHeader();
        int length = inputStream.commandLength;
        if (codepoint != 4572) {
            messageTokens[1] = session.errorFactory.getOwner().getMessages().getMessage(7016, null);
            pendingError = session.errorFactory.createException(7037, messageTokens, "28000", -1403);
            return false;
        }
        serverToken = new byte[length - 4];
        inputStream.readBytes(serverToken, 0, length - 4);
        if (session.lockManager != null) {
            session.lockManager.peerKeyData = serverToken;
        }
        claimConnection();
        output.reset();
        writeCredentials((short) 1);
        output.flush();
        inputStream.fillBufferAndSetState();
        return true;
    }

    //-------------------------------------------------------------------------------------------
    final boolean retryWithoutEncryption() throws SQLException, DRDAProtocolException {
        session.reconnect();
        output.setSocket(session.getSocket());
        inputStream.setSocket(session.getSocket());
        writeAccessRequest(false);
        output.flush();
        inputStream.fillBufferAndSetState();
        processReplies(((DrdaCodecSettings) connection).readContext);
        claimConnection();
        output.reset();
        encryptionAlgorithm = 1;
        session.lockManager = new DrdaSecurityContext(session, encryptionAlgorithm);
        writeSecurityParams(false);
        output.flush();
        inputStream.fillBufferAndSetState();
        return true;
    }
} // DrdaSecurityManager
