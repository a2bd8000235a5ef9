// Stand-in for Google Play games services: the signed-in player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
  public Player getCurrentPlayer(GoogleApiClient client) {
    return new Player(client.getAccount().name);
  }
}
