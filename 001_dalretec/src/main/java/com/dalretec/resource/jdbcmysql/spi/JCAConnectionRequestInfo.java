package com.dalretec.resource.jdbcmysql.spi;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * The user and password an application asks a connection for, passed by the connection factory
 * through the connection manager to the managed connection factory.
 */
public class JCAConnectionRequestInfo implements ConnectionRequestInfo {
    private static String footprint = "$Revision: #1 $";

    final String user;
    final String password;

    public JCAConnectionRequestInfo(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public boolean equals(Object obj) {
        return obj instanceof JCAConnectionRequestInfo && JCAUtil.isEqual(user, ((JCAConnectionRequestInfo)obj).user)
            && JCAUtil.isEqual(password, ((JCAConnectionRequestInfo)obj).password);
    }

    public int hashCode() {
        // Only the user is hashed, so requests that are equal by user and password still hash
        // alike; a null user hashes as the text "null".
        return String.valueOf(user).hashCode();
    }
}
