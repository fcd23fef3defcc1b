package com.dalretec.jdbc.db2.drda;

/**
 * A section of a package: where a statement runs on the server (PKGNAMCSN: database, collection
 * and package names, consistency token and section number), with the query instance the server
 * gave its open cursor (QRYINSID), the cursor name and the query block size.
 */
public class DrdaSection {
    private static String footprint = "$Revision:   1.0.0.0  $";

    /** The consistency token of the dynamic SQL packages. */
    private static final byte[] defaultToken = { 0x53, 0x59, 0x53, 0x4C, 0x56, 0x4C, 0x30, 0x31 };

    public String rdbName;
    public String collectionId;
    public String packageId;
    public int sectionNumber;
    public byte[] consistencyToken;
    /** The three names as written: each exactly 18 characters, padded with spaces. */
    public String rdbNameField;
    public String collectionIdField;
    public String packageIdField;
    public boolean prepared;
    /** The query instance id of the section's open query; sent back with each fetch. */
    public byte[] extendedData;
    public String cursorName;
    public int blockSize;

    public DrdaSection(String rdbName, String collectionId, String packageId, int sectionNumber, byte[] consistencyToken) {
        this.rdbName = rdbName;
        this.collectionId = collectionId;
        this.packageId = packageId;
        this.sectionNumber = sectionNumber;
        this.consistencyToken = consistencyToken;
    }

    /** Fills the name fields and the token the output writes; once per section. */
    public void prepare(DrdaContext context, DrdaOutputStream output) {
        // Computed once per section; the output writes these fixed-width fields rather than the
        // raw names.
        rdbNameField = field(rdbName);
        collectionIdField = field(collectionId);
        packageIdField = field(packageId);
        // Without a token the section uses the default token of the dynamic SQL packages.
        if (consistencyToken == null) {
            consistencyToken = defaultToken;
        }
        prepared = true;
    }

    /**
     * Pads or cuts a name to 18 characters, for example "ABC" becomes "ABC" and 15 spaces; null
     * gives 18 spaces; a longer name loses everything after the 18th character.
     */
    private static String field(String name) {
        StringBuilder b = new StringBuilder(name == null ? "" : name);
        while (b.length() < 18) {
            b.append(' ');
        }
        return b.substring(0, 18);
    }

    public void setCursorName(String cursorName) {
        this.cursorName = cursorName;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
