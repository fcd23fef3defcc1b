package com.dalretec.jdbc.oracle;

import com.dalretec.jdbc.mysqlbase.BaseLocalMessages;

public class OracleLocalMessages extends BaseLocalMessages {
    private static String footprint = "$Revision: #6 $";
} // OracleLocalMessages
