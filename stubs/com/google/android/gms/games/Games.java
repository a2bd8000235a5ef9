// Stand-in for Google Play games services' entry point: the in-memory game server's parts.
package com.google.android.gms.games;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public class Games {
  /**
   * Here API is a plain Object, unlike Google Play services, where Games.API is an Api that
   * GoogleApiClient.Builder.addApi takes.
   */
  public static final Object API = new Object();
  public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
  public static final Snapshots Snapshots = new Snapshots();
  public static final Leaderboards Leaderboards = new Leaderboards();
  public static final Achievements Achievements = new Achievements();
  public static final Players Players = new Players();

  public static String getCurrentAccountName(GoogleApiClient client) {
    if (client.getContext().checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS)
        != PackageManager.PERMISSION_GRANTED)
      throw new SecurityException("Missing android.permission.GET_ACCOUNTS");
    return client.getAccount().name;
  }
}
