package com.bellano.archicad.studserialization;

import java.util.Iterator;

public class GetMachineIdentifiers  implements Iterator {

  private long handle = 0;

  private long currentHandle() {
    if (handle == 0) {
      handle = ctx_create();
      if (ctx_getNext(handle)) {
        // Do nothing
      } else {
         // No context
         ctx_destroy(handle);
         handle = -1;
       }
     }
     return handle;
   }

  public boolean hasNext() {
    if (currentHandle() != -1) {
      return true;
    } else {
      return false;
    }
  }

  public Object next() {
    if (currentHandle() == -1) {
      return null;
    }
    CrtMath m = new CrtMath(ctx_getType(currentHandle()),
                          ctx_getData(currentHandle()));
    if (ctx_getNext(currentHandle())) {
      // Do nothing
    } else {
      // Context ended, no more data
      ctx_destroy(currentHandle());
      handle = -1;
    }
    return m;
  }

  public void remove() {
  }

  private static native long ctx_create();

  private static native void ctx_destroy(long handle);

  private static native boolean ctx_getNext(long handle);

  private static native byte[] ctx_getData(long handle);

  private static native int ctx_getType(long  handle);

}
