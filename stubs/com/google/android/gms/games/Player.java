// Stand-in for Google Play games services: a player is a signed-in account; the name is the
// account's name before the @, the id is derived from the whole name.
package com.google.android.gms.games;

public class Player {
  private final String accountName;

  public Player(String accountName) {
    this.accountName = accountName;
  }

  public String getDisplayName() {
    int at = accountName.indexOf('@');
    return at < 0 ? accountName : accountName.substring(0, at);
  }

  public String getPlayerId() {
    return Long.toString(accountName.hashCode() & 0xffffffffL);
  }
}
