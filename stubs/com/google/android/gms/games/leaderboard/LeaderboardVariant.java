// Stand-in for Google Play games services: the leaderboard variant that the game asks for.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {
  public static final int TIME_SPAN_ALL_TIME = 2;
  public static final int COLLECTION_PUBLIC = 0;
}
