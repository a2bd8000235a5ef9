/*
 * Tests the Google game services wrapper against the host's game services: sign-in and sign-out,
 * resolving a missing account through the game activity's result, cloud snapshots with save, load
 * and conflict, leaderboard queries, achievements and player facts. Each test starts the game with
 * the account request off and adds host accounts as it needs them. signedIn creates a wrapper,
 * calls init then SignIn, and drains the main looper so sign-in has finished before results are
 * read. Most requests complete on the main looper, so tests idle it between a request and reading
 * its result.
 */
package ru.beltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.beltebex.host.Host;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
  OverrideUnityPlayerNativeActivity game;

  @Before
  public void setUp() {
    Host.setUp();
    LaunchTest.setMeta("ru.beltebex.OverrideUnityPlayerProxyActivity.requestAccount", 0);
    game = LaunchTest.startGame();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * With an empty account name and one host account, the tests show the wrapper signs in to that
   * account.
   */
  GoogleGameServices signedIn(String account) {
    GoogleGameServices services = new GoogleGameServices();
    services.init(game, account);
    services.SignIn();
    idle();
    return services;
  }

  @Test
  public void signInWithAccountAndSignOut() {
    Host.addGoogleAccount("ann@gmail.com");
    GoogleGameServices services = signedIn("");
    assertEquals("success", services.GetAuthResult());
    assertTrue(services.HasAuthorised());
    services.SignOut();
    assertEquals("signedout", services.GetAuthResult());
    assertFalse(services.HasAuthorised());
    services.finish();
  }

  @Test
  public void signInWithoutAccountResolvesThroughGameActivity() {
    // With no host account, sign-in leaves the result null and instead starts a resolution through
    // the game activity with request code 9001.
    GoogleGameServices services = signedIn("");
    assertNull(services.GetAuthResult());
    assertEquals(9001, shadowOf(game).getLastIntentSenderRequest().requestCode);

    // A canceled resolution result is reported as error.
    game.onActivityResult(9001, Activity.RESULT_CANCELED, null);
    assertEquals("error", services.GetAuthResult());

    // Signing in again and adding an account before an OK result lets the resolution end in
    // success.
    services.SignIn();
    idle();
    Host.addGoogleAccount("ann@gmail.com");
    game.onActivityResult(9001, Activity.RESULT_OK, null);
    idle();
    assertEquals("success", services.GetAuthResult());
  }

  @Test
  public void cloudSaveLoadAndConflict() {
    GoogleGameServices out = new GoogleGameServices();
    out.init(game, "");
    // Without sign-in, saving fails synchronously and the maximum data size reads -1.
    out.SaveSnapshot("slot", "x");
    assertEquals("error", out.GetCloudLoadResult());
    assertEquals(-1, out.GetCloudMaxDataSize());

    Host.addGoogleAccount("ann@gmail.com");
    // Two wrappers signed in to one account share a cloud store, so they can compete for one slot.
    GoogleGameServices first = signedIn("ann@gmail.com");
    GoogleGameServices second = signedIn("ann@gmail.com");
    assertEquals(Snapshots.MAX_DATA_SIZE, first.GetCloudMaxDataSize());
    // Loading a slot never saved is an error.
    first.LoadSnapshot("never");
    idle();
    assertEquals("error", first.GetCloudLoadResult());

    // A non-ASCII string round-trips unchanged through save and load.
    first.SaveSnapshot("slot", "Привет, мир");
    idle();
    first.LoadSnapshot("slot");
    idle();
    assertEquals("success", first.GetCloudLoadResult());
    assertEquals("Привет, мир", first.GetLoadedData());

    // Both saves are posted before one idle: the first one completes, the second sees a conflict,
    // and loading keeps reporting conflict until ResolveConflict keeps the second wrapper's data;
    // resolving again with nothing pending reports error.
    first.SaveSnapshot("slot", "first");
    second.SaveSnapshot("slot", "second");
    idle();
    assertEquals("success", first.GetCloudLoadResult());
    assertEquals("conflict", second.GetCloudLoadResult());
    second.LoadSnapshot("slot");
    idle();
    assertEquals("conflict", second.GetCloudLoadResult());
    second.ResolveConflict();
    idle();
    assertEquals("success", second.GetCloudLoadResult());
    assertEquals("second", second.GetLoadedData());
    second.ResolveConflict();
    assertEquals("error", second.GetCloudLoadResult());
  }

  @Test
  public void leaderboards() {
    // A wrapper never initialised answers at once with a request that is finished but not
    // successful.
    GoogleGameServices.LeaderboardPlayerScoreRequest none = new GoogleGameServices().RequestLeaderboardPlayerScore("board");
    assertTrue(none.finished);
    assertFalse(none.success);

    Host.addGoogleAccount("ann@gmail.com");
    Host.addGoogleAccount("bob@gmail.com");
    GoogleGameServices ann = signedIn("ann@gmail.com");
    GoogleGameServices bob = signedIn("bob@gmail.com");
    // Leaderboard screens are started for result with request code 9002.
    ann.showLeaderBoards("board");
    assertEquals(9002, shadowOf(game).getNextStartedActivityForResult().requestCode);
    ann.showAllLeaderBoards();
    assertEquals(9002, shadowOf(game).getNextStartedActivityForResult().requestCode);
    // The first account's 50 is kept over its later 10, and the second account's 70 ranks above
    // it, giving rank 2; player names in these asserts equal the part of the email before the at
    // sign.
    ann.submitScore("board", 50);
    ann.submitScore("board", 10);
    bob.submitScore("board", 70);

    GoogleGameServices.LeaderboardPlayerScoreRequest mine = ann.RequestLeaderboardPlayerScore("board");
    // A board with no scores still succeeds but finds nothing.
    GoogleGameServices.LeaderboardPlayerScoreRequest empty = ann.RequestLeaderboardPlayerScore("other");
    // A top list of size 1 holds only the highest score, with the id of the player who posted it.
    GoogleGameServices.LeadeboardTopScoresRequest top = ann.RequestLeaderboardTopScores("board", 1);
    idle();
    assertTrue(mine.finished && mine.success && mine.found);
    assertEquals(50, mine.score);
    assertEquals(2, mine.rank);
    assertEquals("ann", mine.player);
    assertTrue(empty.success);
    assertFalse(empty.found);
    assertEquals(1, top.scores.size());
    assertEquals(70, top.scores.get(0).score);
    assertEquals("bob", top.scores.get(0).player);
    assertEquals(bob.GetPlayerID(), top.scores.get(0).playerId);
  }

  @Test
  public void achievements() {
    GoogleGameServices out = new GoogleGameServices();
    // Without init, loading achievements completes at once with none.
    out.LoadAchievements();
    assertTrue(out.IsAchievementsLoaded());
    assertEquals(0, out.GetNumberAchievements());

    Host.addGoogleAccount("ann@gmail.com");
    GoogleGameServices services = signedIn("");
    services.showAchievements();
    assertEquals(9002, shadowOf(game).getNextStartedActivityForResult().requestCode);
    services.LoadAchievements();
    idle();
    // Index 0 is out of range while the list is empty, which gives -2 steps.
    assertEquals(-2, services.GetAchievementSteps(0));

    // Unlocking gives steps -1 and total 0; incrementing by 3 gives 3 of 10; out-of-range indexes
    // give empty strings, steps -2 and total 0.
    services.unlockAchievement("first_win");
    services.incrementAchievement("collector", 3);
    services.LoadAchievements();
    // LoadAchievements clears the loaded flag until the posted load runs.
    assertFalse(services.IsAchievementsLoaded());
    idle();
    assertTrue(services.IsAchievementsLoaded());
    assertEquals(2, services.GetNumberAchievements());
    assertEquals("first_win", services.GetAchievementId(0));
    assertEquals("First win", services.GetAchievementName(0));
    assertEquals(-1, services.GetAchievementSteps(0));
    assertEquals(0, services.GetAchievementTotalSteps(0));
    assertEquals(3, services.GetAchievementSteps(1));
    assertEquals(10, services.GetAchievementTotalSteps(1));
    assertEquals("", services.GetAchievementId(2));
    assertEquals("", services.GetAchievementName(-1));
    assertEquals(-2, services.GetAchievementSteps(2));
    assertEquals(0, services.GetAchievementTotalSteps(2));

    // 3 + 9 = 12 passes the total of 10, and the achievement then reports -1 steps, as an unlocked
    // one does.
    services.incrementAchievement("collector", 9);
    services.LoadAchievements();
    idle();
    assertEquals(-1, services.GetAchievementSteps(1));
  }

  @Test
  public void player() {
    Host.addGoogleAccount("ann@gmail.com");
    GoogleGameServices services = signedIn("");
    assertEquals("ann", services.GetPlayerName());
    assertTrue(services.GetPlayerID().length() > 0);
    // Without GET_ACCOUNTS the account name is null and extended sign-in is false while the player
    // stays signed in; granting the permission again restores both.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
    assertNull(services.GetCurrentAccountName());
    assertFalse(services.CheckExtendedSignIn());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    assertEquals("ann@gmail.com", services.GetCurrentAccountName());
    assertTrue(services.CheckExtendedSignIn());
    // After sign-out both the player name and the account name are null.
    services.SignOut();
    assertNull(services.GetPlayerName());
    assertNull(services.GetCurrentAccountName());
  }
}
