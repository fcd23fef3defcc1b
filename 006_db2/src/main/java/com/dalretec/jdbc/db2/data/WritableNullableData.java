/*
 * Combines WritableValue and DB2DataNullable into one type with no members of its own.
 */
package com.dalretec.jdbc.db2.data;

public interface WritableNullableData extends WritableValue, DB2DataNullable {
}
