// Stand-in for the obfuscated start-up hook that the launcher calls first. Its code is not part
// of these sources; this stand-in does nothing.
package unnamed;

import android.app.Activity;

public class u5104 {
  public static void 三(Activity activity) {
  }
}
