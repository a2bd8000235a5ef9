// Stand-in for Google Play games services: the scores that a load gives.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
  private final List<LeaderboardScore> scores;

  LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
    this.scores = scores;
  }

  public int getCount() {
    return scores.size();
  }

  public LeaderboardScore get(int index) {
    return scores.get(index);
  }

  public void release() {
  }
}
