/*
 * Tests of saving songs and setting them as tones, run against a local HTTP server and a fake
 * MediaStore provider. Before each test, serve registers the provider, starts the server on a free
 * port and points the nine catalog URLs at it. After each test, stopServing releases any stalled
 * answer, waits for queued download tasks to end, stops the server and restores the URLs. Two
 * flags can hold the server's answer, either before the headers or after the first 1000 bytes, so
 * a test can act while a download is in progress. The release latch lets the answer continue.
 * Download tasks are reached through MediaplayerFragment's static per-position fields and are
 * awaited with finish.
 */
package alvador.com.radheradheandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageButton;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Downloads served from a server on 127.0.0.1, since there is no internet here. */
public class DownloadTest extends AppTest {

    /**
     * Each byte is the low 8 bits of its index, so the 50_000 bytes repeat 0..255. A truncated or
     * shifted copy therefore fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[50_000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
    }

    /**
     * Copied when the test object is built, before serve rewrites the static array, so that
     * stopServing can restore the URLs for the tests that follow.
     */
    private final String[] urls = SongCatalog.songUrls[0].clone();
    /**
     * Opened once, by a test or by stopServing, to let a stalled handler go on. Counting it down
     * again has no further effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opened as soon as the first request reaches the handler, so a test can wait until the
     * download has really started.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Volatile because the server's pool threads read these flags while the test thread sets them.
     */
    private volatile boolean stall, stallAnswer;
    private HttpServer server;

    /** Host set-up: the device's MediaStore, which deletes nothing, quietly, where nothing matches. */
    public static class MediaStoreHost extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();
        static Uri last;

        @Override
        public boolean onCreate() {
            // The list is static and outlives each test. setupContentProvider creates a new
            // instance in every serve, and the clear here keeps earlier tests' rows out.
            rows.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return last = ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void serve() throws Exception {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        // Port 0 lets the system pick a free port, which is later read back through getAddress. A
        // backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted down before any stall, so asked opens as soon as a request arrives.
            asked.countDown();
            if (stallAnswer) {
                try {
                    // With stallAnswer set, no headers go out until release opens or 20 seconds
                    // pass. If the wait is interrupted, the handler returns without answering.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // The announced length is the whole song, but the body is written in two parts. The
            // first 1000 bytes are flushed on their own, so the client can write them to disk
            // while the handler stalls; tests poll the saved file until it reaches 1000 bytes.
            exchange.sendResponseHeaders(200, SONG.length);
            // Writing to a connection the client has closed, or an interrupted wait, throws here.
            // The catch swallows it and ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                if (stall) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        // With a pool, a stalled exchange holds only its own thread. Other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Only positions 0 to 8 are rewritten, the nine catalog songs. Every /song<i> path is
        // served by the root context, and each new URL is registered because launch registered
        // only the old ones.
        for (int i = 0; i < 9; i++) {
            SongCatalog.songUrls[0][i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/song" + i;
            addMedia(SongCatalog.songUrls[0][i]);
        }
    }

    @After
    public void stopServing() throws Exception {
        // Opens the latch in case a test left the handler stalled, so that drain does not have to
        // wait out the 20-second timeout.
        release.countDown();
        drain();
        server.stop(0);
        // The catalog array is static and shared, so the original URLs are copied back into it.
        System.arraycopy(urls, 0, SongCatalog.songUrls[0], 0, urls.length);
    }

    /**
     * The file named by the catalog title of that position, inside the app folder; this is where a
     * download of that position is expected to be saved.
     */
    private static File saved(int position) {
        return new File(folder(), SongCatalog.songTitles[0][position]);
    }

    /** Waits for every started download task to end. */
    private static void drain() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted. A no-op
        // queued behind the others therefore completes only after every task submitted to it
        // before. The wait is bounded at 20 seconds.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(20, TimeUnit.SECONDS);
    }

    /** Waits for the download task of that position, then runs its result on the main thread. */
    private static void finish(AsyncTask<String, Integer, String> task) throws Exception {
        // get blocks until the background work returns, and throws on a 20-second timeout, on
        // cancellation or on failure. The result step is posted to the main looper, and idle(100)
        // runs it.
        task.get(20, TimeUnit.SECONDS);
        idle(100);
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button's listener posted, such as a toast or the start of a task.
        idle(0);
    }

    private void grantedResult(int requestCode) {
        // Robolectric does not answer permission requests, so the activity's callback is called
        // directly. The request code must match the one the activity used: 1 for download, 2 for
        // set as and 3 for the streamed save, as the tests below assert.
        activity.onRequestPermissionsResult(requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(0);
    }

    @Test
    public void downloadButtonSavesTheSongAfterConfirming() throws Exception {
        // The stall holds the download after its first 1000 bytes, so the progress dialog can be
        // seen showing mid-download. Opening release then lets it finish.
        stall = true;
        tapSong(3);
        // Storage is granted before the click, so no permission request comes between the click
        // and the confirm dialog.
        grantStorage();
        click(R.id.download);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.dialog_dwnld), shadowOf(confirm).getMessage().toString());
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(MediaplayerFragment.progressDialog.isShowing());
        release.countDown();
        finish(MediaplayerFragment.downloadTask3);
        assertArrayEquals(SONG, Files.readAllBytes(saved(3).toPath()));
        assertEquals(activity.getString(R.string.dwnld_comp) + activity.getString(R.string.dir_name), ShadowToast.getTextOfLatestToast());
        assertFalse(MediaplayerFragment.progressDialog.isShowing());
        assertEquals(R.drawable.ic_file_download_black_24dp, imageOf((ImageButton) view(R.id.download)));
    }

    @Test
    public void songAlreadySavedIsNotDownloadedAgain() throws Exception {
        tapSong(3);
        grantStorage();
        click(R.id.download);
        answer(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        finish(MediaplayerFragment.downloadTask3);
        // Kept so the test can check afterwards that the second confirm started no new task.
        AsyncTask<String, Integer, String> first = MediaplayerFragment.downloadTask3;
        click(R.id.download);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.dialog_dwnld), shadowOf(confirm).getMessage().toString());
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.file_exists) + activity.getString(R.string.dir_name), ShadowToast.getTextOfLatestToast());
        // The same object in the static field shows that no new task was created; the toast
        // reports that the file exists instead.
        assertTrue(first == MediaplayerFragment.downloadTask3);
        assertEquals(R.drawable.ic_file_download_black_24dp, imageOf((ImageButton) view(R.id.download)));
    }

    @Test
    public void downloadAsksForStorageFirstAndNeedsANetwork() {
        tapSong(4);
        // Without storage, the click only requests permission with code 1. The confirm dialog
        // appears only once the grant result arrives.
        click(R.id.download);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        grantedResult(1);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.dialog_dwnld), shadowOf(confirm).getMessage().toString());
        // The network is cut after the dialog has shown but before it is confirmed, so the check
        // happens at confirmation. The net_err toast appears and no file is written.
        noNetwork(activity);
        answer(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.net_err), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(4).exists());
    }

    @Test
    public void failedDownloadSaysSo() throws Exception {
        SongCatalog.songUrls[0][7] = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
        // The more specific /missing context takes this path ahead of the root one. It answers 404
        // with -1, meaning no body.
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        addMedia(SongCatalog.songUrls[0][7]);
        tapSong(7);
        grantStorage();
        click(R.id.download);
        answer(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        finish(MediaplayerFragment.downloadTask7);
        assertEquals(activity.getString(R.string.err_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(7).exists());
        // After a failed download, canStartDownload is true again, so another download may start.
        assertTrue(MediaplayerFragment.canStartDownload);
    }

    @Test
    public void streamedSongIsSavedInTheBackground() throws Exception {
        // With storage already granted, tapping a streamed song starts a background save of that
        // position while it plays.
        grantStorage();
        tapSong(6);
        finish(MediaplayerFragment.downloadTask6);
        assertArrayEquals(SONG, Files.readAllBytes(saved(6).toPath()));
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void streamedSongIsSavedOnceStorageIsGranted() throws Exception {
        tapSong(5);
        // Without storage, the tap requests permission with code 3. The grant result then starts
        // the save task.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        grantedResult(3);
        finish(MediaplayerFragment.downloadTask5);
        assertArrayEquals(SONG, Files.readAllBytes(saved(5).toPath()));
    }

    /** Host: what the user chose on the system's write-settings screen. */
    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op mode for this app's uid and package on the shadow
        // AppOpsManager.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void setAsWaitsForStorageAndTheWriteSettingsGrant() {
        // With the op ERRORED, granting storage (code 2) leads to a dialog that opens the system
        // write-settings screen for a result. The mode becomes ALLOWED before the result is
        // delivered, so the result handler finds the grant and shows the three-item Set As list.
        writeSettings(AppOpsManager.MODE_ERRORED);
        tapSong(0);
        click(R.id.ringtone);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        grantedResult(2);
        AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.ringtone_dialog), shadowOf(ask).getMessage().toString());
        answer(ask, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(0);
        AlertDialog choices = latestDialog();
        assertEquals("Set As", shadowOf(choices).getTitle().toString());
        assertEquals(3, shadowOf(choices).getItems().length);
    }

    private static ContentValues lastInsert() {
        // The most recent insert. It throws IndexOutOfBoundsException when nothing has been
        // inserted.
        return MediaStoreHost.rows.get(MediaStoreHost.rows.size() - 1);
    }

    @Test
    public void setAsMakesASavedSongTheDefaultTone() throws Exception {
        grantStorage();
        // A copy is saved under position 8's title so no download is needed, and its path is
        // registered because the player plays the saved copy instead of the stream.
        File song = saveFile(SongCatalog.songTitles[0][8], "song");
        addMedia(song.getPath());
        tapSong(8);
        // The three arrays are parallel by list item: 0 is ringtone, 1 is notification, 2 is
        // alarm. Each choice must insert a row with only its own flag true, and set the default
        // URI of its type to the inserted row's URI.
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] toasts = {R.string.ring_set, R.string.sms_set, R.string.alarm_set};
        for (int choice = 0; choice < 3; choice++) {
            click(R.id.ringtone);
            shadowOf(latestDialog()).clickOnItem(choice);
            idle(0);
            ContentValues values = lastInsert();
            assertEquals(song.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (int flag = 0; flag < 3; flag++) {
                assertEquals(flag == choice, values.getAsBoolean(flags[flag]));
            }
            assertEquals(MediaStoreHost.last, RingtoneManager.getActualDefaultRingtoneUri(activity, types[choice]));
            assertEquals(activity.getString(toasts[choice]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setAsDownloadsAnUnsavedSongFirst() throws Exception {
        tapSong(2);
        grantStorage();
        click(R.id.ringtone);
        // Item 2 is alarm. The song is not saved yet, so choosing it starts downloadTask2 first.
        // The row is inserted only after the download finishes, and the toast then names the
        // folder.
        shadowOf(latestDialog()).clickOnItem(2);
        idle(0);
        finish(MediaplayerFragment.downloadTask2);
        assertArrayEquals(SONG, Files.readAllBytes(saved(2).toPath()));
        ContentValues values = lastInsert();
        assertEquals(saved(2).getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(MediaStoreHost.last, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertEquals(activity.getString(R.string.alarm_set_saved) + activity.getString(R.string.dir_name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingDuringADownloadCancelsItAndDeletesThePartialFile() throws Exception {
        stall = true;
        grantStorage();
        tapSong(2);
        // Polls from the test thread until the stalled download's first 1000 bytes are on disk,
        // proving a partial file exists before the activity is left.
        while (saved(2).length() < 1000) {
            Thread.sleep(10);
        }
        AsyncTask<String, Integer, String> task = MediaplayerFragment.downloadTask2;
        // Pausing and stopping alone must cancel the task and delete the file. Destroying waits
        // until the task has drained.
        controller.pause().stop();
        assertTrue(task.isCancelled());
        assertFalse(saved(2).exists());
        release.countDown();
        drain();
        idle(0);
        // Once the cancelled task has ended, the latest wake lock, taken for the download, is no
        // longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
    }

    @Test
    public void leavingBeforeTheServerAnswersLeavesNoFileBehind() throws Exception {
        // The server holds back even its headers. Waiting on asked makes sure the request was made
        // before the activity is left, and no file may remain once the answer arrives.
        stallAnswer = true;
        grantStorage();
        tapSong(2);
        asked.await(20, TimeUnit.SECONDS);
        controller.pause().stop();
        release.countDown();
        drain();
        idle(0);
        assertFalse(saved(2).exists());
        controller.destroy();
    }

    @Test
    public void leavingDuringATenthSongsDownloadDeletesOnlyItsFile() throws Exception {
        // The catalog is grown to ten songs. The tenth gets its own title, a URL under the first
        // URL (still served by the root context) and a reused string id. Going back to the catalog
        // through the drawer makes the list show ten rows.
        String[] titles = SongCatalog.songTitles[0], urls = SongCatalog.songUrls[0];
        int[] ids = SongCatalog.songResIds[0];
        SongCatalog.songTitles[0] = Arrays.copyOf(titles, 10);
        SongCatalog.songTitles[0][9] = "TENTH SONG";
        SongCatalog.songUrls[0] = Arrays.copyOf(urls, 10);
        SongCatalog.songUrls[0][9] = urls[0] + "/tenth";
        addMedia(SongCatalog.songUrls[0][9]);
        SongCatalog.songResIds[0] = Arrays.copyOf(ids, 10);
        SongCatalog.songResIds[0][9] = R.string.song1;
        try {
            drawerTap(R.id.nav_bhajans);
            stall = true;
            grantStorage();
            // A saved ninth song must survive when leaving cancels the tenth's download, so the
            // deletion can only have touched position 9's file.
            File ninth = saveFile(titles[8], "song");
            tapSong(9);
            while (saved(9).length() < 1000) {
                Thread.sleep(10);
            }
            controller.pause().stop();
            assertTrue(ninth.exists());
            assertFalse(saved(9).exists());
            release.countDown();
            drain();
            idle(0);
        } finally {
            // The arrays are static, so the originals are put back even when an assertion fails.
            SongCatalog.songTitles[0] = titles;
            SongCatalog.songUrls[0] = urls;
            SongCatalog.songResIds[0] = ids;
        }
    }
}
