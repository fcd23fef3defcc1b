/*
 * Holds the shared BaseClassCreator, which the static block picks once at class load, and builds
 * per-driver objects by naming convention. newConnection takes a BaseConnection from that creator
 * and attaches an implementation loaded by driver name. connectionFor first derives that name from
 * the driver's toString text using extractSegment.
 */
package com.dalretec.jdbc.mysqlbase;

public class DriverUtil {
	private static String footprint = "$Revision:   3.7.4.0  $";
	public static BaseClassCreator classCreator;
	
	// Direct construction from Java 1.6 on: the classes the reflective creator names are in no build.
	static {
		classCreator = null;
		if (com.dalretec.mysqlutil.VersionUtil.getJavaVersion() >= 1.6)
			classCreator = new DirectClassCreator();
		else 
			classCreator = new ReflectiveClassCreator();
	}

	protected static String getDriverName(BaseDriver driver) {
		return extractSegment(driver.toString(), "Driver");
	}

	protected static BaseConnection connectionFor(BaseDriver myDrv) {
		return newConnection(getDriverName(myDrv));
	}
	
	public static BaseConnection newConnection(String whichDriver) {
		BaseConnection connection = classCreator.createConnection();
		connection.implConnection = createConnectionImpl(whichDriver);
		connection.url = whichDriver;
		return connection;
	}

	/**
	 * For "Foo" this loads com.dalretec.jdbc.foo.FooImplConnection. Any failure yields null.
	 */
	public static DriverConnection createConnectionImpl(String whichConnection) {
		DriverConnection result = null;
		try {
			result = (DriverConnection) Class
					.forName(
							"com.dalretec.jdbc."
									+ whichConnection.toLowerCase() + "."
									+ whichConnection + "ImplConnection")
					.newInstance();
		} catch (Exception e) {
		}
		return result;
	}

	public static BaseURLParser createUrlParser(String driverName) {
		BaseURLParser urlParser = null;
		try {
			urlParser = (BaseURLParser) Class.forName(
					"com.dalretec.jdbc."
					+ driverName.toLowerCase() + "."
					+ driverName + "URLParser").newInstance();
		} catch (ClassNotFoundException e) {
			// Only a missing class falls back to BaseURLParserConnectDrivers. An instantiation or
			// access failure returns null, and a class of the wrong type throws
			// ClassCastException.
			urlParser = new BaseURLParserConnectDrivers();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return urlParser;
	}

	// Returns the text after the last '.' up to the first occurrence of the marker.
	public static String extractSegment(String str, String startAfterClass) {
		int offset = 0;
		int lastOffset = 0;

		// For "a.b.FooDriver" the loop ends with lastOffset 3, the last '.', so the result is
		// substring(4, 7) = "Foo". With no '.' at all, lastOffset stays 0 and the first character
		// is dropped. If the marker is missing, indexOf gives -1 and substring throws.
		while (true) {
			lastOffset = offset;
			offset = str.indexOf(".", lastOffset + 1);
			if (offset == -1)
				break;
		}
		lastOffset++;
		return str.substring(lastOffset, str.indexOf(startAfterClass,
				lastOffset));
	}

	public static boolean isNotSunSql() {
		return "com.dalretec".indexOf("sun.sql") == -1;
	}
}
