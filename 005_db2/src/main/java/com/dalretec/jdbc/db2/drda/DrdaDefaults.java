/*
 * Holds constant strings and byte arrays shared by the DRDA classes as public static fields.
 * Nothing here runs beyond field initialisation.
 */
package com.dalretec.jdbc.db2.drda;

/**
 * Shared constant values used by the DRDA classes.
 */
public class DrdaDefaults {
  /** Serves as a static footprint. */
  static String footprint = "$Revision: #3 $";
  public static final byte[] seedBytes = {118, -48};

	/**
	 * emptyBytes and emptyBytes2 are both zero-length arrays.
	 */
	public static final byte[] emptyBytes = {};
	public static String trueText = "true";
	public static String falseText = "false";
	public static String publicText = "PUBLIC";
	public static String dotText = ".";

	public static String versionText = "31";

	public static String quoteText = "'";
	public static String emptyText = "";
	public static String isoIsolation = "ISO";
	public static String isoCollation = "ISO";
	public static String sysdSchema = "SYSD";
	public static String emptyText2 = "";
	public static String nullPackageId = "NULLID";
	public static String emptyText3 = "";
	public static String versionId = "01";
	public static String versionCode = "200";

  /** Empty byte values. */
	public static final byte[] emptyBytes2 = {};

}
