/*
 * Keeps a reusable pool of BindParameter objects. allocate hands out the next slot, reusing an
 * existing object after clearing its value references. releaseAll closes any streams and resets
 * the count without dropping the objects.
 */
package com.dalretec.jdbc.oracle;

public class BindParameterArray {

    private static String footprint = "$Revision: #3 $";

    public BindParameter[] items = null;
    private int count;

    public void releaseAll() {
        for (int idx = 0; idx < count; idx++) {
            BindParameter param = items[idx];
            if (param.stream != null) {
                try {
                    // Close errors are ignored so the remaining streams are still released.
                    param.stream.close(false);
                } catch (Exception e) {
                }
                param.stream = null;
            }
        }
        count = 0;
    }

    /**
     * Growth happens in steps of five slots; grow keeps the first count entries, which is the
     * whole array when allocate calls it.
     */
    public BindParameter allocate() {
        BindParameter param;
        if (items == null) {
            items = new BindParameter[5];
            param = new BindParameter();
        } else if (count >= items.length) {
            grow();
            param = new BindParameter();
        } else {
            param = items[count];
            if (param == null) {
                param = new BindParameter();
            } else {
                // Only these three fields are cleared; all other fields keep the previous
                // execution's values.
                param.lobLocator = null;
                param.stringValue = null;
                param.valueNull = false;
            }
        }
        items[count++] = param;
        return param;
    }

    public boolean isEmpty() {
        return (items == null || count == 0);
    }

    public void grow() {
        if (items == null) {
            items = new BindParameter[5];
            return;
        }

        BindParameter[] newItems = new BindParameter[count + 5];
        for (int idx = 0; idx < count; idx++) {
            newItems[idx] = items[idx];
        }
        items = newItems;
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return count;
    }
}
