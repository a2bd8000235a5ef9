// Host setup shared by the start and the tests: Android's and the device's part. Robolectric
// doesn't create bound services, so each stand-in's binder is registered for the intent that
// binds it, and the billing intent is made to resolve; the game's achievements are set up as the
// console would.
package ru.beltebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;
import com.oblario.igp.InGamePurchaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import ru.beltebex.OverrideUnityPlayerNativeActivity;
import ru.beltebex.WaitingActivityResult;

public class Host {
  public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
  public static final String PURCHASE_BIND = "com.oblario.igp.InGamePurchaseService.BIND";

  public static void setUp() {
    BillingStore.reset();
    InGamePurchaseService.reset();
    Snapshots.reset();
    Leaderboards.reset();
    Achievements.reset();
    Achievements.define("first_win", "First win", 0);
    Achievements.define("collector", "Collector", 10);
    OverrideUnityPlayerNativeActivity.isStarted = false;
    WaitingActivityResult.SetActivityResultHandler(null);

    ComponentName store = register(BillingStore.class, BILLING_BIND, "com.android.vending");
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = store.getPackageName();
    info.serviceInfo.name = store.getClassName();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(BILLING_BIND), info);
    register(InGamePurchaseService.class, PURCHASE_BIND, "com.oblario.igp");
    // The device's shared storage with the package's OBB folder, which Robolectric has neither of.
    new File(ShadowEnvironment.addExternalDir("sdcard"), "Android/obb/" + RuntimeEnvironment.getApplication().getPackageName()).mkdirs();
  }

  private static ComponentName register(Class<? extends Service> type, String action, String packageName) {
    Intent intent = new Intent(action);
    ComponentName name = new ComponentName(packageName, type.getName());
    Service service = Robolectric.setupService(type);
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    return name;
  }

  public static void addGoogleAccount(String name) {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
  }
}
