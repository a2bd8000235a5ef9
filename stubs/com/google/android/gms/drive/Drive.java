// Stand-in for Google Play services' Drive API: the app folder scope that the game asks for.
package com.google.android.gms.drive;

public class Drive {
  public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
}
