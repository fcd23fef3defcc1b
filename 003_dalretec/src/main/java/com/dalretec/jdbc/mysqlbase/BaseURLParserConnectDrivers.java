package com.dalretec.jdbc.mysqlbase;

/**
 * The URL parser for a driver that has none of its own: takes any subprotocol, with no default
 * port.
 */
public class BaseURLParserConnectDrivers extends BaseURLParser
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    protected String getSubprotocol()
    {
        return null;
    }

    /**
     * This 0 is written to PortNumber unless the URL or the properties give a port.
     */
    protected int getDefaultPort()
    {
        return 0;
    }
}
