// Stand-in for Google Play games services: the bytes of an open snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
  private byte[] bytes;

  SnapshotContents(byte[] bytes) {
    this.bytes = bytes.clone();
  }

  public boolean writeBytes(byte[] content) {
    bytes = content.clone();
    return true;
  }

  public byte[] readFully() throws IOException {
    return bytes();
  }

  byte[] bytes() {
    return bytes.clone();
  }
}
