// Stand-in for Google Play games services: a change to a snapshot's metadata (none is kept).
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
  public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
