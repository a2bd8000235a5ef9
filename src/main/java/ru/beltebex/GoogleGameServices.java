/*
 * Bridges a Unity game to Google Play Games. It builds a GoogleApiClient with the games and
 * app-folder scopes and signs the player in, launching the sign-in resolution screen when a
 * failure allows one. Once connected, it serves saved-game snapshots, leaderboards, achievements
 * and player details. Each long operation is asynchronous: a public method resets a status field
 * or returns a request object, and a result callback fills it in later, so the caller polls
 * GetAuthResult, GetCloudLoadResult, IsAchievementsLoaded or a request's finished flag. Calls must
 * follow init and then SignIn; until the client is connected, the service methods return early
 * with an error or a default value.
 */
package ru.beltebex;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Registers itself as both the connection callback and the failure listener on the client built in
 * init, so sign-in progress reaches onConnected and onConnectionFailed.
 */
public class GoogleGameServices implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static String TAG = "GoogleGameServices";

    /**
     * Static, so every instance shares it. The constructor fills it from Unity's current activity,
     * and init can replace it. It anchors the client, the resolution screen and the Games UI
     * screens.
     */
    public static Activity parentActivity = null;

    /* Request code used to invoke sign in user interactions. */
    static final int RC_RESOLVE = 9001;

    /* Request code used to invoke UI user interactions. */
    static final int RC_UNUSED = 9002;

    /* Client used to interact with Google APIs. */
    GoogleApiClient googleApiClient = null;

    /**
     * Sign-in status returned by GetAuthResult: null while no outcome is known, then "success",
     * "error" or "signedout". It is volatile because callbacks write it while the caller polls it.
     */
    volatile String authResult = null;
    /**
     * Status of the latest snapshot save, load or conflict resolution: null while pending, then
     * "success", "error" or "conflict".
     */
    volatile String cloudLoadResult = null;
    String cloudLoadConflictVersion = null;
    int cloudLoadKey = -1;
    /**
     * Raw bytes of the last snapshot read by GetCloudData. Each save or load clears it first, so
     * after a failed load, or after any save, GetLoadedData returns null.
     */
    byte[] cloudLoadData = null;

    /**
     * Set only by ProcessOpenSnapshotResult when an open reports a conflict. It is consumed by
     * ResolveConflict, which needs both this snapshot and conflictId.
     */
    Snapshot conflictSnapshot = null;
    String conflictId = null;

    /*
     * mSignedInProcess is used to track whether user sign-in is currently in
     * progress.
     */
    boolean mSignedInProcess = false;

    /*
     * mIsResolving exists to track whether there is already an Intent in
     * progress for resolving connection issues.
     */
    boolean mIsResolving = false;

    /**
     * Completion flag for LoadAchievements. It is set to true on every outcome, so
     * loadedAchievements stays null after a failed load.
     */
    volatile boolean achievementsLoaded = false;
    ArrayList<AchievementData> loadedAchievements = null;

    /**
     * One entry per loaded achievement. steps encodes the state: -1 when unlocked, the current
     * step count for a locked incremental achievement, and -2 for a locked standard one.
     * totalSteps is 0 for standard achievements.
     */
    class AchievementData
    {
        public AchievementData(String id, int steps, int totalSteps, String name)
        {
            this.id = id;
            this.steps = steps;
            this.totalSteps = totalSteps;
            this.name = name;
        }
        public String id;
        public int steps;
        public int totalSteps;
        public String name;
    }

    /**
     * Needs a non-null UnityPlayer.currentActivity, because the activity's class name is read
     * immediately for the log.
     */
    public GoogleGameServices() {

        parentActivity = UnityPlayer.currentActivity;
        DebugLog("ParentActivity name is " + parentActivity.getClass().getName());
    }

    /**
     * Clears earlier status, stores the activity and builds the client without connecting it. An
     * empty accountName lets the Games API choose the account, a non-empty one fixes it, and a
     * null one throws at the length check. Every path returns false, so callers learn readiness
     * from SignIn.
     */
    public boolean init(Activity parent, String accountName) {
        authResult = null;
        cloudLoadResult = null;
        cloudLoadKey = -1;

        if (parent == null) {
            DebugLog("ParentActivity handle required");
            return false;
        } else {
            parentActivity = parent;
        }

        DebugLog("ParentActivity name is " + parentActivity.getClass().getName());

        /*
         * Build the GoogleApiClient; connecting happens later in SignIn().
         */
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(
                parentActivity).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Games.API)
                .addScope(Games.SCOPE_GAMES).addScope(Drive.SCOPE_APPFOLDER);

        if (accountName.length() != 0) {
            builder.setAccountName(accountName);
        }

        googleApiClient = builder.build();

        return false;
    }

    /**
     * Detaches this object's callbacks from the client without disconnecting it, so later client
     * events no longer reach onConnected or onConnectionFailed. Any exception is only logged.
     */
    public void finish() {
        if (googleApiClient != null) {
            try {
                googleApiClient.unregisterConnectionCallbacks(this);
                googleApiClient.unregisterConnectionFailedListener(this);
            } catch (Exception e) {
                DebugLog("finish Exception " + e.toString() + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Authorised means the client exists and is connected right now. Most service methods gate on
     * this check.
     */
    public boolean HasAuthorised() {
        return googleApiClient != null && googleApiClient.isConnected();
    }

    public void SignOut() {
        try {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
            // Set even when the client was null or already disconnected.
            authResult = "signedout";
        } catch (Exception e) {
            DebugLog("signOut Exception " + e.toString() + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when init has not built a client. If the client is already connected, it
     * returns true and leaves authResult as it is. Otherwise it clears authResult and marks
     * sign-in as in progress before connecting, so a failure that reaches onConnectionFailed opens
     * the resolution screen.
     */
    public boolean SignIn() {
        if (googleApiClient == null)
            return false;

        if (!HasAuthorised()) {
            authResult = null;
            mSignedInProcess = true;
            googleApiClient.connect();
        }

        return true;
    }

    void DebugLog(String message) {
        Log.d(TAG, message);
    }

    public String GetAuthResult() {
        return authResult;
    }

	public String GetCloudLoadResult() {
		return cloudLoadResult;
	}

    /**
     * Decodes the bytes as UTF-8, matching the encoding SaveSnapshot uses, and returns null when
     * nothing has been loaded.
     */
    public String GetLoadedData() {
        if (cloudLoadData != null) {
            try {
                return new String(cloudLoadData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DebugLog("GetLoadedData UnsupportedEncodingException");
            }
        }
        return null;
    }

    /**
     * -1 means not signed in; otherwise the value is the byte limit reported by the Snapshots API.
     */
    public int GetCloudMaxDataSize() {
        if (!HasAuthorised())
            return -1;

        return Games.Snapshots.getMaxDataSize(googleApiClient);
    }

	/**
	 * Clearing mSignedInProcess here means a later connection failure will not open the resolution
	 * screen.
	 */
	@Override
	public void onConnected(Bundle hint) {
		DebugLog("All requested clients connected. Sign-in succeeded!");
		authResult = "success";
		mSignedInProcess = false;
	}

	/**
	 * Reconnects at once without setting mSignedInProcess. If that reconnect fails, no resolution
	 * screen is shown and authResult keeps its earlier value.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
        DebugLog("onConnectionSuspended: " + cause);
        googleApiClient.connect();
    }

	/**
	 * Starts resolution only for a failure during a sign-in begun by SignIn, ProcessActivityResult
	 * or a failed launch, and only when no resolution is already open. Clearing mSignedInProcess
	 * first stops a second failure from starting another resolution. Failures outside sign-in are
	 * only logged.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
        DebugLog("onConnectionFailed");

		if (mIsResolving) {
            DebugLog("onConnectionFailed: already resolving");
		} else if (mSignedInProcess) {
			mSignedInProcess = false;

            DebugLog("onConnectionFailed: begin resolution.");
			mIsResolving = ResolveConnectionFailure(result);
			return;
		}

	}

	/**
	 * Returns true when the resolution screen was launched, and the caller stores that in
	 * mIsResolving. With no resolution available, it sets authResult to "error". If the screen
	 * cannot be launched, it reconnects and sets mSignedInProcess again, so the next failure tries
	 * resolution once more.
	 */
	boolean ResolveConnectionFailure(ConnectionResult result) {
		if (result.hasResolution()) {
			try {
                // Registered before the launch so it is in place when the result returns. It
                // removes itself only for RC_RESOLVE and returns false for any other request code.
                WaitingActivityResult.SetActivityResultHandler(new WaitingActivityResult.HandleActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {

                        if (requestCode == RC_RESOLVE) {
                            WaitingActivityResult.SetActivityResultHandler(null);
                            ProcessActivityResult(resultCode, intent);
                            return true;
                        }

                        return false;
                    }
                });
				result.startResolutionForResult(parentActivity, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
				googleApiClient.connect();
				mSignedInProcess = true;
				return false;
			}
			return true;
		} else {
			DebugLog("Can't resolve " + result.getErrorCode());
			authResult = "error";
			return false;
		}

	}

    /**
     * Ends the resolution. RESULT_OK reconnects with sign-in marked in progress, so a further
     * failure can open resolution again. Any other result code, such as the player cancelling,
     * sets authResult to "error".
     */
    void ProcessActivityResult(int resultCode, Intent intent) {
        mIsResolving = false;

        if (resultCode == Activity.RESULT_OK) {
            DebugLog("onActivityResult: RC_RESOLVE (OK)");
            mSignedInProcess = true;
            googleApiClient.connect();
        } else {
            DebugLog("onActivityResult: RC_RESOLVE (Error)");
            authResult = "error";
        }
    }

	/**
	 * Opens or creates the snapshot, writes the UTF-8 bytes of data, then commits. On a conflict,
	 * conflictSnapshot is kept for ResolveConflict and cloudLoadResult becomes "conflict".
	 */
	public void SaveSnapshot(final String snapshotId, final String data) {
		// Reset before the authorisation check so that polling sees only this call's outcome. null
		// remains the pending state until a callback writes a result.
		cloudLoadData = null;
		cloudLoadResult = null;

		conflictId = null;
		conflictSnapshot = null;

		if (!HasAuthorised()) {
			cloudLoadResult = "error";
			return;
		}

        // Encoded before opening, so an encoding failure is reported without touching the
        // snapshot. The final array is captured by the callback.
        final byte[] bytes;
        try {
            bytes = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            DebugLog("SaveSnapshot UnsupportedEncodingException");
            cloudLoadResult = "error";
            return;
        }

        try {

            // The true argument creates the snapshot when snapshotId does not exist yet.
            Games.Snapshots
                    .open(googleApiClient, snapshotId, true)
                    .setResultCallback(
                            new ResultCallback<Snapshots.OpenSnapshotResult>() {
                                @Override
                                public void onResult(
                                        Snapshots.OpenSnapshotResult ret) {

                                    // A failed open has already set cloudLoadResult, plus the
                                    // conflict fields on a conflict, so nothing more is needed
                                    // here.
                                    if (ProcessOpenSnapshotResult(ret)) {
                                        Snapshot snapshot = ret.getSnapshot();

                                        SnapshotContents contents = snapshot
                                                .getSnapshotContents();

                                        contents.writeBytes(bytes);

                                        // Writing the contents does not store anything by itself;
                                        // the commit uploads the data, and its callback sets the
                                        // final status.
                                        CommitSnapshot(snapshot);
                                    }

                                }

                            });

        } catch (Exception ex) {
            DebugLog("Exception SaveSnapshot: " + ex.getMessage());
            cloudLoadResult = "error";
        }

    }

    /**
     * Commits without metadata changes and closes the snapshot. The callback maps the status to
     * "success", "conflict" or "error", and cloudLoadResult stays null until then.
     */
    void CommitSnapshot(Snapshot data) {
        try {

            Games.Snapshots
                    .commitAndClose(googleApiClient, data,
                            SnapshotMetadataChange.EMPTY_CHANGE)
                    .setResultCallback(
                            new ResultCallback<Snapshots.CommitSnapshotResult>() {

                                @Override
                                public void onResult(
                                        Snapshots.CommitSnapshotResult result) {
                                    if (result.getStatus().isSuccess()) {
                                        cloudLoadResult = "success";
                                    } else {
                                        int err = result.getStatus()
                                                .getStatusCode();

                                        if (err == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                                            DebugLog("Conflict snapshot");
                                            cloudLoadResult = "conflict";
                                        } else {
                                            DebugLog("Error reading snapshot: "
                                                    + err);
                                            cloudLoadResult = "error";
                                        }

                                    }

                                }
                            });
        } catch (Exception ex) {
            DebugLog("Exception CommitSnapshot: " + ex.getMessage());
            cloudLoadResult = "error";
        }
    }

    /**
     * Opens with create set to false. Success hands the result to GetCloudData, and any failure
     * status is mapped by ProcessOpenSnapshotResult.
     */
    public void LoadSnapshot(final String snapshotId) {
        cloudLoadData = null;
        cloudLoadResult = null;

        conflictId = null;
        conflictSnapshot = null;

        if (!HasAuthorised()) {
            cloudLoadResult = "error";
            return;
        }

        try {
            Games.Snapshots
                    .open(googleApiClient, snapshotId, false)
                    .setResultCallback(
                            new ResultCallback<Snapshots.OpenSnapshotResult>() {
                                @Override
                                public void onResult(
                                        Snapshots.OpenSnapshotResult ret) {

                                    if (ProcessOpenSnapshotResult(ret)) {
                                        GetCloudData(ret);
                                    }

                                }

                            });

        } catch (Exception ex) {
            DebugLog("Exception LoadSnapshot: " + ex.getMessage());

            cloudLoadResult = "error";
        }

    }

    /**
     * Resolves the last conflict by choosing conflictSnapshot as the winner. The resolved snapshot
     * is then read as if it had been loaded. Fails at once if there is no pending conflict.
     */
    public void ResolveConflict() {
        cloudLoadResult = null;

        // conflictSnapshot is non-null only after an open reported a conflict and no later save or
        // load cleared it.
        if (conflictSnapshot == null || !HasAuthorised()) {
            cloudLoadResult = "error";
            return;
        }

        try {

            // The conflicting snapshot is chosen as the winner under conflictId. The result is
            // another open, which may itself report a new conflict.
            PendingResult<Snapshots.OpenSnapshotResult> con = Games.Snapshots
                    .resolveConflict(googleApiClient, conflictId,
                            conflictSnapshot);

            // clear conflict
            conflictId = null;
            // Cleared before the callback is registered, so a new conflict recorded by
            // ProcessOpenSnapshotResult during this resolution is kept.
            conflictSnapshot = null;

            con.setResultCallback(
                            new ResultCallback<Snapshots.OpenSnapshotResult>() {
                                @Override
                                public void onResult(
                                        Snapshots.OpenSnapshotResult ret) {

                                    if (ProcessOpenSnapshotResult(ret)) {
                                        GetCloudData(ret);
                                    }

                                }

                            });
        } catch (Exception ex) {
            DebugLog("Exception ResolveConflict: " + ex.getMessage());
            cloudLoadResult = "error";
        }
    }

    /**
     * Returns true only on success and leaves the status to the caller's next step. On failure it
     * sets cloudLoadResult itself: a conflict also stores conflictId and the conflicting snapshot
     * for ResolveConflict, and any other code gives "error".
     */
    boolean ProcessOpenSnapshotResult(Snapshots.OpenSnapshotResult ret) {
        if (ret.getStatus().isSuccess()) {
            return true;
        } else {
            int err = ret.getStatus().getStatusCode();

            if (err == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
                DebugLog("Conflict snapshot");

                conflictId = ret.getConflictId();
                conflictSnapshot = ret.getConflictingSnapshot();

                cloudLoadResult = "conflict";
            } else {
                DebugLog("Error reading snapshot: " + err);
                cloudLoadResult = "error";
            }
        }

        return false;
    }

    /**
     * Reads the whole snapshot into cloudLoadData, then discards and closes it. "success" is set
     * only after the read completes.
     */
    void GetCloudData(Snapshots.OpenSnapshotResult ret) {
        Snapshot snapshot = ret.getSnapshot();

        SnapshotContents contents = snapshot.getSnapshotContents();

        try {

            cloudLoadData = contents.readFully();
            cloudLoadResult = "success";

        } catch (IOException e) {
            DebugLog("Exception reading snapshot: " + e.getMessage());

            cloudLoadResult = "error";
        }
        // Runs whether the read succeeds or throws IOException, so the opened snapshot is released
        // in both cases. Nothing was written, so discarding loses no data.
        Games.Snapshots.discardAndClose(googleApiClient, snapshot);
    }

    /**
     * Open the interface to a single leaderboard.
     */
    public void showLeaderBoards(String id) {
        if (!HasAuthorised())
            return;

        if (parentActivity != null) {
            Intent i = Games.Leaderboards.getLeaderboardIntent(
                    googleApiClient, id);
            // RC_UNUSED is passed because the listener in ResolveConnectionFailure reacts only to
            // RC_RESOLVE.
            if (i != null)
                parentActivity.startActivityForResult(i, RC_UNUSED);
        }
    }

    /**
     * Open the interface listing all leaderboards.
     */
    public void showAllLeaderBoards() {
        if (!HasAuthorised())
            return;

        if (parentActivity != null) {
            Intent i = Games.Leaderboards
                    .getAllLeaderboardsIntent(googleApiClient);
            if (i != null)
                parentActivity.startActivityForResult(i, RC_UNUSED);
        }
    }

    /**
     * Open the interface to the user's achievements
     */
    public void showAchievements() {
        if (!HasAuthorised())
            return;

        if (parentActivity != null) {
            Intent i = Games.Achievements.getAchievementsIntent(googleApiClient);
            if (i != null)
                parentActivity.startActivityForResult(i, RC_UNUSED);
        }
    }

    /**
     * Report a score for a given leaderboard.
     */

    public void submitScore(String leaderBoardname, long scoreIn) {
        if (!HasAuthorised())
            return;

        // No result callback is registered, so the caller gets no success or failure signal. The
        // call is skipped entirely when not signed in.
        Games.Leaderboards.submitScore(googleApiClient, leaderBoardname,
                scoreIn);
    }

    /**
     * Polled by the caller: finished becomes true once a callback or Error has set the outcome.
     * success is written before the volatile finished, so a caller that reads finished as true
     * also sees the final success value.
     */
    public class PendingRequest {
        public volatile boolean finished = false;
        public boolean success = false;

        public void Error() {
            success = false;
            finished = true;
        }

    }

    /**
     * found separates "no score yet" from a failure. A successful load with no score ends with
     * success true and found false, leaving score and rank at 0 and player null.
     */
    public class LeaderboardPlayerScoreRequest extends PendingRequest {
        public long score = 0;
        public long rank = 0;
        public String player;
        public boolean found = false;
    }

    public LeaderboardPlayerScoreRequest RequestLeaderboardPlayerScore(
            final String leaderboardId) {
        final LeaderboardPlayerScoreRequest ret = new LeaderboardPlayerScoreRequest();

        if (!HasAuthorised()) {
            ret.Error();
            return ret;
        }

        // Loads all-time public scores only. finished is set on every callback, after success, so
        // a failure ends with finished true and success false.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(googleApiClient,
                leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(
                new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadPlayerScoreResult result) {
                        if (result.getStatus().isSuccess()) {
                            LeaderboardScore score = result.getScore();

                            if (score != null) {
                                ret.rank = score.getRank();
                                ret.score = score.getRawScore();
                                ret.player = score.getScoreHolderDisplayName();
                                ret.found = true;
                            }

                            ret.success = true;
                        }
                        ret.finished = true;

                    }
                });

        return ret;
    }

    public class LeaderboardEntry {
        public LeaderboardEntry() {
            score = 0;
            rank = 0;
        }

        public long score;
        public long rank;
        public String player;
        public String playerId;
    }

    /**
     * scores is final and starts empty, so a failed load leaves an empty list rather than null.
     */
    public class LeadeboardTopScoresRequest extends PendingRequest {
        public final ArrayList<LeaderboardEntry> scores = new ArrayList<LeaderboardEntry>();
    }

    public LeadeboardTopScoresRequest RequestLeaderboardTopScores(
            final String leaderboardId, final int scoreCount) {

        final LeadeboardTopScoresRequest ret = new LeadeboardTopScoresRequest();

        if (!HasAuthorised()) {
            ret.Error();
            return ret;
        }

        // scoreCount is passed straight to the API as the maximum number of results, and false
        // accepts cached data instead of forcing a reload.
        Games.Leaderboards.loadTopScores(googleApiClient, leaderboardId,
                LeaderboardVariant.TIME_SPAN_ALL_TIME,
                LeaderboardVariant.COLLECTION_PUBLIC, scoreCount, false)
                .setResultCallback(
                        new ResultCallback<Leaderboards.LoadScoresResult>() {
                            @Override
                            public void onResult(Leaderboards.LoadScoresResult result) {
                                if (result.getStatus().isSuccess()) {
                                    LeaderboardScoreBuffer data = result.getScores();

                                    for (int i = 0; i < data.getCount(); i++) {
                                        LeaderboardScore score = data.get(i);

                                        LeaderboardEntry newEntry = new LeaderboardEntry();
                                        newEntry.rank = score.getRank();
                                        newEntry.score = score.getRawScore();
                                        newEntry.player = score
                                                .getScoreHolderDisplayName();
                                        // A score with no holding player gets an empty playerId
                                        // rather than null.
                                        newEntry.playerId = score
                                                .getScoreHolder() != null ? score
                                                .getScoreHolder().getPlayerId()
                                                : "";
                                        ret.scores.add(newEntry);
                                    }
                                    // Released after copying; each entry holds copied values, not
                                    // objects from the buffer.
                                    data.release();
                                    ret.success = true;
                                }
                                ret.finished = true;
                            }
                        });

        return ret;
    }

    public void unlockAchievement(String achievement) {
        if (!HasAuthorised())
            return;

        Games.Achievements.unlock(googleApiClient, achievement);
    }

    public void incrementAchievement(String achievement, int steps) {
        if (!HasAuthorised())
            return;

        // Adds steps to the current count. As with unlock, no result callback is registered.
        Games.Achievements.increment(googleApiClient, achievement,
                steps);
    }

	/**
	 * Any exception from the Players API is swallowed, so null can mean not signed in, no player,
	 * or a failure.
	 */
	public String GetPlayerName() {
		if (!HasAuthorised())
			return null;

        String ret = null;
        try {
            Player p = Games.Players.getCurrentPlayer(googleApiClient);
            if (p != null)
                ret = p.getDisplayName();
        }
		catch (Exception ex)
		{}

        return ret;
    }

    /**
     * Same pattern as GetPlayerName: null covers not signed in, no player, and any swallowed
     * exception.
     */
    public String GetPlayerID() {
        if (!HasAuthorised())
            return null;

        String ret = null;
        try {
            Player p = Games.Players.getCurrentPlayer(googleApiClient);
            if (p != null)
                ret = p.getPlayerId();
        }
        catch (Exception ex)
        {}

        return ret;
    }

	public String GetCurrentAccountName() {
		if (!HasAuthorised())
			return null;

		String ret = null;
		try {
			ret = Games.getCurrentAccountName(googleApiClient);
		}
		catch (Exception ex)
		{}
		
		
		return ret;
	}
	
	/**
	 * True only when the account-name query returns without throwing; the name itself is
	 * discarded. This separates a connected client whose account lookup works from one whose
	 * lookup fails.
	 */
	public boolean CheckExtendedSignIn() {
		if (!HasAuthorised())
			return false;

		boolean ret = false;
		try {
			Games.getCurrentAccountName(googleApiClient);
			ret = true;
		}
		catch (Exception ex)
		{}
		
		
		return ret;
	}
	
	/**
	 * Resets the flag and the list first, so IsAchievementsLoaded reads false until this load
	 * ends. The true argument forces a fresh load instead of using cached data.
	 */
	public void LoadAchievements()
	{
		achievementsLoaded = false;
		loadedAchievements = null;

        if (!HasAuthorised())
        {
            achievementsLoaded = true;
            return;
        }

        Games.Achievements.load(googleApiClient, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>(){

            @Override
            public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                Status status = loadAchievementsResult.getStatus();
                if (status.isSuccess()) {
                    AchievementBuffer achievements = loadAchievementsResult.getAchievements();
                    loadedAchievements = new ArrayList<AchievementData>();
                    for (int i = 0; i < achievements.getCount(); ++i)
                    {
                        Achievement ach = achievements.get(i);
                        // -2 marks a locked standard achievement, and the unlock check below
                        // overrides it. Example: an incremental achievement at 3 of 10 and still
                        // locked gives steps 3 and totalSteps 10; the same one unlocked gives
                        // steps -1 and totalSteps 10.
                        int steps = -2;
                        int totalSteps;
                        if (ach.getType() == Achievement.TYPE_INCREMENTAL)
                        {
                            steps = ach.getCurrentSteps();
                            totalSteps = ach.getTotalSteps();
                        }
                        else {
                            totalSteps = 0;
                        }

                        // unlocked achievements report -1 steps
                        if (ach.getState() == Achievement.STATE_UNLOCKED)
                            steps = -1;

                        loadedAchievements.add(new AchievementData(ach.getAchievementId(), steps, totalSteps, ach.getName()));
                    }
                    // Closed only on success, after every entry has been copied into
                    // AchievementData.
                    achievements.close();
                }

                // Set after the list is built, so a caller that sees true reads either a complete
                // list or, after a failure, null.
                achievementsLoaded = true;
            }
        });
	}

    public boolean IsAchievementsLoaded()
    {
        return achievementsLoaded;
    }

    /**
     * Returns 0 both before loading and after a failed load.
     */
    public int GetNumberAchievements()
    {
        if (loadedAchievements == null)
            return 0;

        return loadedAchievements.size();
    }

    /**
     * An out-of-range index, or no loaded list, gives an empty string instead of throwing.
     */
    public String GetAchievementId(int index)
    {
        if (loadedAchievements == null)
            return "";

        if (index < 0 || index >= loadedAchievements.size())
            return "";

        return loadedAchievements.get(index).id;
    }

    public String GetAchievementName(int index)
    {
        if (loadedAchievements == null)
            return "";

        if (index < 0 || index >= loadedAchievements.size())
            return "";

        return loadedAchievements.get(index).name;
    }

    /**
     * A bad index returns -2, the same value a locked standard achievement carries, so steps alone
     * cannot tell the two apart.
     */
    public int GetAchievementSteps(int index)
    {
        if (loadedAchievements == null)
            return -2;

        if (index < 0 || index >= loadedAchievements.size())
            return -2;

        return loadedAchievements.get(index).steps;
    }

    /**
     * Returns 0 for a bad index and also for a standard achievement.
     */
    public int GetAchievementTotalSteps(int index)
    {
        if (loadedAchievements == null)
            return 0;

        if (index < 0 || index >= loadedAchievements.size())
            return 0;

        return loadedAchievements.get(index).totalSteps;
    }
}
