// Stand-in for Google Play games services' leaderboards, on the in-memory game server: each
// player's best (highest) score per board; ranks and top scores are computed from them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {
  public static class LoadPlayerScoreResult {
    private final LeaderboardScore score;

    LoadPlayerScoreResult(LeaderboardScore score) {
      this.score = score;
    }

    public Status getStatus() {
      return new Status(GamesStatusCodes.STATUS_OK);
    }

    public LeaderboardScore getScore() {
      return score;
    }
  }

  public static class LoadScoresResult {
    private final LeaderboardScoreBuffer scores;

    LoadScoresResult(LeaderboardScoreBuffer scores) {
      this.scores = scores;
    }

    public Status getStatus() {
      return new Status(GamesStatusCodes.STATUS_OK);
    }

    public LeaderboardScoreBuffer getScores() {
      return scores;
    }
  }

  /** Best score per board and player's account name. */
  private static final Map<String, Map<String, Long>> boards = new HashMap<String, Map<String, Long>>();

  public static void reset() {
    boards.clear();
  }

  public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
    client.getAccount();
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
  }

  public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
    client.getAccount();
    return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
  }

  public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
    Map<String, Long> board = boards.get(leaderboardId);
    if (board == null)
      boards.put(leaderboardId, board = new HashMap<String, Long>());
    Long best = board.get(client.getAccount().name);
    // Always keeps the higher score; the service lets a board rank lower scores as better.
    if (best == null || score > best)
      board.put(client.getAccount().name, score);
  }

  /**
   * span and leaderboardCollection are ignored: every call ranks one all-time public board, while
   * the service answers per time span and collection.
   */
  public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
      String leaderboardId, int span, int leaderboardCollection) {
    String playerId = new Player(client.getAccount().name).getPlayerId();
    LeaderboardScore found = null;
    for (LeaderboardScore score : ranked(leaderboardId))
      if (score.getScoreHolder().getPlayerId().equals(playerId))
        found = score;
    return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(found));
  }

  public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span,
      int leaderboardCollection, int maxResults, boolean forceReload) {
    client.getAccount();
    List<LeaderboardScore> scores = ranked(leaderboardId);
    scores = new ArrayList<LeaderboardScore>(scores.subList(0, Math.min(maxResults, scores.size())));
    return new PendingResult<LoadScoresResult>(new LoadScoresResult(new LeaderboardScoreBuffer(scores)));
  }

  /** The board's scores, best first; equal scores share a rank. */
  private static List<LeaderboardScore> ranked(String leaderboardId) {
    List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>();
    Map<String, Long> board = boards.get(leaderboardId);
    if (board == null)
      return ranked;
    List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(board.entrySet());
    Collections.sort(entries, (a, b) -> Long.compare(b.getValue(), a.getValue()));
    for (Map.Entry<String, Long> e : entries) {
      long better = 0;
      for (Long other : board.values())
        if (other > e.getValue())
          better++;
      ranked.add(new LeaderboardScore(new Player(e.getKey()), e.getValue(), better + 1));
    }
    return ranked;
  }
}
