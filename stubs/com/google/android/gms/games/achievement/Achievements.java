// Stand-in for Google Play games services' achievements, on the in-memory game server. The
// game's list is set up by define, as the developer console would; progress is kept per player.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
  public static class LoadAchievementsResult {
    private final AchievementBuffer achievements;

    LoadAchievementsResult(AchievementBuffer achievements) {
      this.achievements = achievements;
    }

    public Status getStatus() {
      return new Status(GamesStatusCodes.STATUS_OK);
    }

    public AchievementBuffer getAchievements() {
      return achievements;
    }
  }

  /** The game's achievements: id to name and total steps (0 for a standard one). */
  private static final Map<String, Object[]> defined = new LinkedHashMap<String, Object[]>();
  /** Steps done per player and achievement; a standard one counts 1 once unlocked. */
  private static final Map<String, Integer> steps = new HashMap<String, Integer>();

  public static void define(String id, String name, int totalSteps) {
    defined.put(id, new Object[] {name, totalSteps});
  }

  public static void reset() {
    defined.clear();
    steps.clear();
  }

  public Intent getAchievementsIntent(GoogleApiClient client) {
    client.getAccount();
    return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
  }

  public void unlock(GoogleApiClient client, String id) {
    if (defined.containsKey(id))
      steps.put(client.getAccount().name + "/" + id, Math.max(1, total(id)));
  }

  public void increment(GoogleApiClient client, String id, int numSteps) {
    if (defined.containsKey(id) && total(id) > 0) {
      String key = client.getAccount().name + "/" + id;
      Integer done = steps.get(key);
      steps.put(key, Math.min(total(id), (done == null ? 0 : done) + numSteps));
    }
  }

  public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
    String player = client.getAccount().name;
    List<Achievement> list = new ArrayList<Achievement>();
    for (Map.Entry<String, Object[]> a : defined.entrySet()) {
      Integer done = steps.get(player + "/" + a.getKey());
      int total = total(a.getKey());
      int current = done == null ? 0 : done;
      list.add(new Achievement(a.getKey(), (String) a.getValue()[0], total, current, current >= Math.max(1, total)));
    }
    return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(list)));
  }

  private static int total(String id) {
    return (Integer) defined.get(id)[1];
  }
}
