package com.dalretec.jdbc.sqlserverbase;

import com.dalretec.sqlserverutil.Collation;

import java.util.Properties;

/**
 * What a column's value is built from: its length (or precision), its base length (or scale), its
 * flags and its collation.
 */
public interface ColumnMetadata
{
    /**
     * For decimal kinds this is the precision, and getBaseLength the scale.
     */
    int getLength();

    int getBaseLength();

    int getFlags();

    Collation getCollation(Properties properties);
}
