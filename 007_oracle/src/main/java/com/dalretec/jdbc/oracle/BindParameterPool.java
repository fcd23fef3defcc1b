/*
 * Keeps a growable array of reusable BindParameter objects: acquire hands out the next slot,
 * reusing any object already there, and clear releases active LOB locators and resets the count.
 */
package com.dalretec.jdbc.oracle;

public class BindParameterPool
{
  private static String footprint = "$Revision: #1 $";
  public BindParameter[] bindings = null;
  private int size;

  public void clear()
  {
    for (int i = 0; i < size; i++) {
      BindParameter bp = bindings[i];

      if (bp.locator != null) {
        try {
          bp.locator.release(false); } catch (Exception e) {
        }
        bp.locator = null;
      }
    }
    size = 0;
  }

  public BindParameter acquire()
  {
    BindParameter bp;
    // The first call makes five slots; a full array grows by five, so the sixth acquire sees ten
    // slots.
    if (bindings == null) {
      bindings = new BindParameter[5];
      bp = new BindParameter();
    } else {
      if (size >= bindings.length) {
        grow();
        bp = new BindParameter();
      }
      else {
        bp = bindings[size];
        if (bp == null) {
          bp = new BindParameter();
        }
        // A reused object keeps all its other fields from its last use.
        bp.lobSource = null;
      }
    }

    bindings[(size++)] = bp;
    return bp;
  }

  public boolean isEmpty() {
    return (bindings == null) || (size == 0);
  }

  public void grow()
  {
    if (bindings == null)
      bindings = new BindParameter[5];
    else {
      BindParameter[] newArray = new BindParameter[size + 5];
      for (int i = 0; i < size; i++) {
        newArray[i] = bindings[i];
      }
      bindings = newArray;
    }
  }

  public int getCount() {
    return bindings == null ? 0 : size;
  }
}
