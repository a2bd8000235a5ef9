// Device stand-in for the Samsung S Pen SDK: told when the pen leaves or enters its slot.
package com.samsung.spensdk.applistener;

public interface SPenDetachmentListener {
  void onSPenDetached(boolean currentStatus);
}
