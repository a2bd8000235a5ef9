// Stand-in for Google Play games services: a saved game opened at one version of the server's
// copy.
package com.google.android.gms.games.snapshot;

public class Snapshot {
  final String key;
  final int version;
  private final SnapshotContents contents;

  Snapshot(String key, int version, byte[] bytes) {
    this.key = key;
    this.version = version;
    this.contents = new SnapshotContents(bytes);
  }

  public SnapshotContents getSnapshotContents() {
    return contents;
  }
}
