// Stand-in for Google Play games services' saved games, on the in-memory game server: snapshots
// by player and name, each with a version. A commit over a snapshot that changed since it was
// opened is kept as a conflict, which the next open of that name reports until it is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public class Snapshots {
  public static class OpenSnapshotResult {
    private final Status status;
    private final Snapshot snapshot;
    private final String conflictId;
    private final Snapshot conflictingSnapshot;

    OpenSnapshotResult(int statusCode, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
      this.status = new Status(statusCode);
      this.snapshot = snapshot;
      this.conflictId = conflictId;
      this.conflictingSnapshot = conflictingSnapshot;
    }

    public Status getStatus() {
      return status;
    }

    public Snapshot getSnapshot() {
      return snapshot;
    }

    public String getConflictId() {
      return conflictId;
    }

    public Snapshot getConflictingSnapshot() {
      return conflictingSnapshot;
    }
  }

  public static class CommitSnapshotResult {
    private final Status status;

    CommitSnapshotResult(int statusCode) {
      status = new Status(statusCode);
    }

    public Status getStatus() {
      return status;
    }
  }

  public static final int MAX_DATA_SIZE = 3 * 1024 * 1024;

  /** The server's copy by player and name. */
  private static final Map<String, Snapshot> stored = new HashMap<String, Snapshot>();
  /** Conflicting commits by conflict id. */
  private static final Map<String, Snapshot> conflicts = new HashMap<String, Snapshot>();
  private static int conflictCount;

  public static void reset() {
    stored.clear();
    conflicts.clear();
  }

  /**
   * Gives the fixed MAX_DATA_SIZE, while the service reports the limit that its server applies.
   */
  public int getMaxDataSize(GoogleApiClient client) {
    client.getAccount();
    return MAX_DATA_SIZE;
  }

  public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
    return new PendingResult<OpenSnapshotResult>(open(client.getAccount().name + "/" + name, createIfNotFound));
  }

  private static OpenSnapshotResult open(String key, boolean createIfNotFound) {
    Snapshot current = stored.get(key);
    for (Map.Entry<String, Snapshot> conflict : conflicts.entrySet()) {
      if (conflict.getValue().key.equals(key))
        return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copy(current),
            conflict.getKey(), conflict.getValue());
    }
    if (current != null)
      return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy(current), null, null);
    if (createIfNotFound)
      return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, new Snapshot(key, 0, new byte[0]), null, null);
    return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
  }

  private static Snapshot copy(Snapshot snapshot) {
    return new Snapshot(snapshot.key, snapshot.version, snapshot.getSnapshotContents().bytes());
  }

  /**
   * The metadata change is ignored; the service saves it (description, cover image, played time)
   * together with the contents.
   */
  public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
      SnapshotMetadataChange change) {
    client.getAccount();
    int status;
    Snapshot current = stored.get(snapshot.key);
    if (snapshot.getSnapshotContents().bytes().length > MAX_DATA_SIZE) {
      status = GamesStatusCodes.STATUS_SNAPSHOT_COMMIT_FAILED;
    } else if (snapshot.version != (current == null ? 0 : current.version)) {
      conflicts.put("conflict-" + (++conflictCount), copy(snapshot));
      status = GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT;
    } else {
      store(snapshot);
      status = GamesStatusCodes.STATUS_OK;
    }
    return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(status));
  }

  /**
   * Does nothing; the service discards the snapshot's changes and closes it, while here the
   * snapshot stays usable and can still be committed.
   */
  public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    client.getAccount();
  }

  public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
      Snapshot snapshot) {
    client.getAccount();
    Snapshot conflict = conflicts.remove(conflictId);
    if (conflict == null)
      return new PendingResult<OpenSnapshotResult>(
          new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
    store(snapshot);
    return new PendingResult<OpenSnapshotResult>(open(snapshot.key, false));
  }

  private static void store(Snapshot snapshot) {
    Snapshot current = stored.get(snapshot.key);
    stored.put(snapshot.key, new Snapshot(snapshot.key, (current == null ? 0 : current.version) + 1,
        snapshot.getSnapshotContents().bytes()));
  }
}
