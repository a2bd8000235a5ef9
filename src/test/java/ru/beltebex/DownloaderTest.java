/*
 * Drives the expansion-file downloader helper against the plugin's downloader service, which
 * copies the source file named by a system property into the game's expansion file. Robolectric
 * only records service starts, so each test runs the requested service by hand and registers its
 * binder before the helper connects. The main looper is then advanced in timed steps so progress,
 * pause and completion reach the helper. The last test feeds states straight into the helper's
 * state callback to fix how each state sets the paused, dashboard and finished flags.
 */
package ru.beltebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.unity3d.plugin.downloader.UnityDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
  OverrideUnityPlayerNativeActivity game;
  /**
   * Shared by all tests: idle runs posted work, and idleFor advances the fake clock so delayed
   * copy steps run.
   */
  ShadowLooper looper = shadowOf(Looper.getMainLooper());

  @Before
  public void setUp() throws Exception {
    Host.setUp();
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    game = LaunchTest.startGame();
    // Deleting any expansion file left by an earlier test makes the helper start a new download
    // instead of reporting finished.
    DownloaderClientMarshaller.getExpansionFile(game).delete();
  }

  /** Runs the service that the helper asked for, as Android would start and bind it. */
  Intent runService() {
    // Takes the recorded start intent, creates and starts the service with it, and registers the
    // service's binder for that component so the helper's later bindService connects to this
    // instance. If the helper started no service, started is null and getComponent throws.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    UnityDownloaderService service = Robolectric.buildService(UnityDownloaderService.class, started).create().startCommand(0, 1).get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
    return started;
  }

  @Test
  public void copiesExpansionFileWithProgressPauseAndContinue() throws Exception {
    // 10000 seeded random bytes make the copy checkable byte for byte and large enough to be seen
    // part way through.
    byte[] bytes = new byte[10000];
    new Random(1).nextBytes(bytes);
    File source = File.createTempFile("main", ".obb");
    Files.write(source.toPath(), bytes);
    System.setProperty(UnityDownloaderService.SOURCE_PROPERTY, source.getPath());

    DownloaderHelper helper = new DownloaderHelper(game, "main");
    assertFalse(helper.IsFinished());
    Intent started = runService();
    // The service receives a pending intent that reopens the game activity.
    PendingIntent relaunch = started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
    assertEquals(OverrideUnityPlayerNativeActivity.class.getName(), shadowOf(relaunch).getSavedIntent().getComponent().getClassName());
    looper.idle();
    assertTrue(helper.CanConnect());
    helper.Connect();
    looper.idle();
    assertTrue(helper.IsConnected());
    assertEquals(IDownloaderClient.STATE_DOWNLOADING, helper.GetState());
    assertEquals(game.getString(R.string.state_downloading), helper.GetStateString());

    // After 100 ms of looper time 4096 of 10000 bytes are copied, so the copy runs in steps and
    // pausing can land between them.
    looper.idleFor(Duration.ofMillis(100));
    assertEquals(10000, helper.GetOverallTotal());
    assertEquals(4096, helper.GetOverallProgress());
    assertTrue(helper.GetCurrentSpeed() > 0);
    assertTrue(helper.GetTimeRemaining() > 0);
    // Progress stays at 4096 through 500 more milliseconds, so the pause stops further steps.
    helper.PauseDownload();
    looper.idleFor(Duration.ofMillis(500));
    assertTrue(helper.IsPaused());
    assertEquals(IDownloaderClient.STATE_PAUSED_BY_REQUEST, helper.GetState());
    assertEquals(4096, helper.GetOverallProgress());

    // Continuing copies the remaining 5904 bytes within 500 ms and the expansion file then equals
    // the source.
    helper.ContinueDownload();
    looper.idleFor(Duration.ofMillis(500));
    assertEquals(IDownloaderClient.STATE_COMPLETED, helper.GetState());
    assertTrue(helper.IsFinished());
    assertArrayEquals(bytes, Files.readAllBytes(DownloaderClientMarshaller.getExpansionFile(game).toPath()));
    helper.Disconnect();
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() == 1);

    // Clearing recorded starts lets the final assert show that the second helper, finding the
    // finished file at construction, starts no service and cannot connect.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    DownloaderHelper again = new DownloaderHelper(game, "main");
    assertTrue(again.IsFinished());
    looper.idle();
    assertFalse(again.CanConnect());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void missingSourceFails() {
    // A source path that does not exist ends in the fetch-failed state, which counts as paused,
    // shows no dashboard and is not finished.
    System.setProperty(UnityDownloaderService.SOURCE_PROPERTY, "/nonexistent/main.obb");
    DownloaderHelper helper = new DownloaderHelper(game, "main");
    runService();
    looper.idle();
    helper.Connect();
    looper.idle();
    assertEquals(IDownloaderClient.STATE_FAILED_FETCHING_URL, helper.GetState());
    assertTrue(helper.IsPaused());
    assertFalse(helper.IsShowDashboard());
    assertFalse(helper.IsFinished());
  }

  @Test
  public void stateRules() {
    DownloaderHelper helper = new DownloaderHelper(game, "main");
    // Each row holds a state, then the expected paused, dashboard and finished flags as 1 or 0;
    // the row for 99, a value with no named constant here, expects paused with dashboard.
    int[][] rules = { // state, paused, dashboard, finished
        {IDownloaderClient.STATE_IDLE, 0, 1, 0},
        {IDownloaderClient.STATE_CONNECTING, 0, 1, 0},
        {IDownloaderClient.STATE_PAUSED_ROAMING, 1, 1, 0},
        {IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION, 1, 0, 0},
        {IDownloaderClient.STATE_FAILED_CANCELED, 1, 0, 0},
        {IDownloaderClient.STATE_FAILED_UNLICENSED, 1, 0, 0},
        {99, 1, 1, 0},
        {IDownloaderClient.STATE_COMPLETED, 0, 0, 1},
    };
    for (int[] rule : rules) {
      helper.onDownloadStateChanged(rule[0]);
      assertEquals("paused " + rule[0], rule[1] == 1, helper.IsPaused());
      assertEquals("dashboard " + rule[0], rule[2] == 1, helper.IsShowDashboard());
      assertEquals("finished " + rule[0], rule[3] == 1, helper.IsFinished());
    }
  }
}
