package com.dalretec.jdbc.oraclebase;

/**
 * What a value needs of the column it is read for: the error factory of its statement.
 */
public interface ColumnContext {
    /**
     * The factory used to build the exceptions of the value being read.
     */
    Binder getErrors();
}
