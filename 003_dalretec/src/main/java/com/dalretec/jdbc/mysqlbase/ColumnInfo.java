/*
 * Plain holder of one column's description, with public fields that callers fill in.
 */
package com.dalretec.jdbc.mysqlbase;

public class ColumnInfo
{

    public ColumnInfo()
    {
    }

    public void setTypeId(int id)
    {
        typeId = id;
        // Entries 1 and 2 of the size table give precision and scale; an entry of -1 leaves the
        // current value in place.
        int asizes[] = ValueHolder.getTypeSizes(id);
        if(asizes[1] != -1)
            precision = asizes[1];
        if(asizes[2] != -1)
            scale = asizes[2];
        typeName = ValueHolder.getTypeName(id);
    }

    private static String footprint = "$Revision:   3.2.6.0  $";
    public int typeId;
    public int maxLength;
    public int displaySize;
    public boolean unsigned;
    public int precision;
    public int scale;
    public String columnName;
    public com.dalretec.mysqlutil.CharsetInfo charset;
    public String typeName;

}
