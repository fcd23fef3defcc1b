package com.dalretec.jdbc.mysqlbase;

/**
 * What database metadata reports of the driver itself: its name and version.
 */
public class MetaDataInfo
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    public String driverName;
    /**
     * These fields are public and not final, so they can be changed after construction.
     */
    public int majorVersion, minorVersion;

    public MetaDataInfo(String driverName, int majorVersion, int minorVersion)
    {
        this.driverName = driverName;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
}
