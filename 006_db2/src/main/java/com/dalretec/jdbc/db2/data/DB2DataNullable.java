/*
 * Marker interface with no members, implemented by the nullable value classes.
 */
package com.dalretec.jdbc.db2.data;

public interface DB2DataNullable extends DB2DataValue {
}
