// Stand-in for Google Play games services: one achievement as one player sees it.
package com.google.android.gms.games.achievement;

public class Achievement {
  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_INCREMENTAL = 1;
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_REVEALED = 1;

  private final String id;
  private final String name;
  private final int totalSteps;
  private final int currentSteps;
  private final boolean unlocked;

  Achievement(String id, String name, int totalSteps, int currentSteps, boolean unlocked) {
    this.id = id;
    this.name = name;
    this.totalSteps = totalSteps;
    this.currentSteps = currentSteps;
    this.unlocked = unlocked;
  }

  public String getAchievementId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
  }

  /**
   * Locked achievements always read as revealed; the service can also report STATE_HIDDEN, which
   * this never gives.
   */
  public int getState() {
    return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
  }

  public int getCurrentSteps() {
    return currentSteps;
  }

  public int getTotalSteps() {
    return totalSteps;
  }
}
