// Stand-in for Google Play services: the status code of a call.
package com.google.android.gms.common.api;

import com.google.android.gms.games.GamesStatusCodes;

public class Status {
  private final int statusCode;

  public Status(int statusCode) {
    this.statusCode = statusCode;
  }

  public boolean isSuccess() {
    return statusCode == GamesStatusCodes.STATUS_OK;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
