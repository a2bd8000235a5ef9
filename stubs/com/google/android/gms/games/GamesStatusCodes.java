// Stand-in for Google Play games services: the status codes that its calls answer.
package com.google.android.gms.games;

public class GamesStatusCodes {
  public static final int STATUS_OK = 0;
  public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
  public static final int STATUS_SNAPSHOT_COMMIT_FAILED = 4003;
  public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
