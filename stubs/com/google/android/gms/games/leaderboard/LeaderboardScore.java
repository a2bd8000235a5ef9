// Stand-in for Google Play games services: one player's score and rank on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
  private final Player holder;
  private final long rawScore;
  private final long rank;

  LeaderboardScore(Player holder, long rawScore, long rank) {
    this.holder = holder;
    this.rawScore = rawScore;
    this.rank = rank;
  }

  public long getRank() {
    return rank;
  }

  public long getRawScore() {
    return rawScore;
  }

  public String getScoreHolderDisplayName() {
    return holder.getDisplayName();
  }

  public Player getScoreHolder() {
    return holder;
  }
}
