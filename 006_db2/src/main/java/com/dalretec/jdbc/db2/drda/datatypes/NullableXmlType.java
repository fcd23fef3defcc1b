package com.dalretec.jdbc.db2.drda.datatypes;

import com.dalretec.jdbc.db2.drda.DrdaConfig;

/**
 * Variant of the XML type that uses DRDA type code 0xc4.
 *
 */
public class NullableXmlType extends XmlType {
    /**
     * The revision field is not read by any of the shown code.
     */
    static private String revision = "$Revision: #1 $";


    /**
     * Same as XmlType except for the DRDA type code 0xc4.
     */
    public NullableXmlType(DrdaConfig config) {
        super(config);
        drdaType = 0xc4;
        codePoint = 988;
    }
}
