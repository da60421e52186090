/*
 * Tests moving between screens: drawer and options-menu items, the downloads screen built from the
 * saved folder, playing saved files from that list, restarting after the process died, the intents
 * for sharing, rating, more apps and feedback, back handling with the drawer open, and releasing
 * the player when the app closes. shown() reads the fragment in the container, and the AppTest
 * helpers drive the shared activity.
 */
package alvador.com.radheradheandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class NavigationTest extends AppTest {

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each file gets different content ("song 0", "song 1", ...), and its path is registered so
     * the shadow player can play it. The folder listing is returned, and tests compare rows
     * against that order rather than the order of the names given.
     */
    private File[] saveSongs(String... names) throws Exception {
        for (int i = 0; i < names.length; i++) {
            addMedia(saveFile(names[i], "song " + i).getPath());
        }
        return folder().listFiles();
    }

    @Test
    public void downloadsScreenListsTheSavedFiles() throws Exception {
        // One each of .mp3, .jpg and .txt covers all three icons. The header shows the folder path
        // followed by " :".
        File[] files = saveSongs("one.mp3", "cover.jpg", "notes.txt");
        drawerTap(R.id.nav_downloads);
        assertTrue(shown() instanceof J_A_DownloadsFragment);
        assertEquals(folder().getPath() + " :", text(R.id.tv_path));
        ListView list = view(R.id.list);
        assertEquals(files.length, list.getAdapter().getCount());
        for (int i = 0; i < files.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = files[i].getName();
            assertEquals(name, ((TextView) row.findViewById(R.id.listTitle)).getText().toString());
            int icon = name.endsWith(".mp3") ? R.drawable.icon_mp3
                    : name.endsWith(".jpg") ? R.drawable.icon_image : R.drawable.ic_insert_drive_file_black_24dp;
            assertEquals(icon, imageOf((ImageView) row.findViewById(R.id.listImage)));
        }
    }

    @Test
    public void downloadsScreenSaysSoWhenThereIsNothing() throws Exception {
        // Checked first with no folder at all, then with an empty folder. The catalog is shown in
        // between so that the downloads screen is built again.
        drawerTap(R.id.nav_downloads);
        assertEquals(activity.getString(R.string.no_dwnld), text(R.id.tv_path));
        folder().mkdirs();
        drawerTap(R.id.nav_bhajans);
        drawerTap(R.id.nav_downloads);
        assertEquals(activity.getString(R.string.no_dwnld), text(R.id.tv_path));
    }

    @Test
    public void fileIconFollowsTheFileType() {
        FileListAdapter adapter = new FileListAdapter(activity, new java.util.ArrayList<>());
        ImageView icon = new ImageView(activity);
        // Names and icons are parallel arrays. The table pins which spellings count as mp3 and
        // image files; .png and a name without an extension get the generic file icon.
        String[] names = {"a.mp3", "A.MP3", "b.jpg", "b.JPG", "c.jpeg", "c.JPEG", "d.png", "e.Mp3", "f"};
        int[] icons = {R.drawable.icon_mp3, R.drawable.icon_mp3, R.drawable.icon_image, R.drawable.icon_image,
                R.drawable.icon_image, R.drawable.icon_image, R.drawable.ic_insert_drive_file_black_24dp,
                R.drawable.ic_insert_drive_file_black_24dp, R.drawable.ic_insert_drive_file_black_24dp};
        for (int i = 0; i < names.length; i++) {
            adapter.setFileIcon(icon, names[i]);
            assertEquals(names[i], icons[i], imageOf(icon));
        }
    }

    @Test
    public void tappedFilePlaysFromTheFolderAndNextWalksIt() throws Exception {
        File[] files = saveSongs("one.mp3", "two.mp3", "three.mp3");
        drawerTap(R.id.nav_downloads);
        // Playing a file from the list uses its path on disk and hides the download controls. Over
        // three files, next and previous wrap: from index 2, next, previous, previous gives 2 → 0
        // → 2 → 1.
        shadowOf((ListView) view(R.id.list)).performItemClick(1);
        idle(1000);
        assertTrue(shown() instanceof MediaplayerFragment);
        assertEquals(files[1].getName(), text(R.id.aarti_title));
        assertEquals(DataSource.toDataSource(files[1].getPath()), player().getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(View.GONE, view(R.id.download).getVisibility());
        assertEquals(View.GONE, view(R.id.download_layout).getVisibility());
        click(R.id.next);
        assertEquals(files[2].getName(), text(R.id.aarti_title));
        assertEquals(DataSource.toDataSource(files[2].getPath()), player().getDataSource());
        click(R.id.next);
        click(R.id.previous);
        click(R.id.previous);
        assertEquals(files[1].getName(), text(R.id.aarti_title));
    }

    @Test
    public void reopenedPlayerOfADownloadKeepsToTheDownloads() throws Exception {
        // Eleven files give positions 9 and 10, which the nine-song catalog does not have. A
        // player that fell back to the catalog after being reopened could not show them.
        File[] files = saveSongs("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        drawerTap(R.id.nav_downloads);
        shadowOf((ListView) view(R.id.list)).performItemClick(9);
        idle(1000);
        // Back leaves the player, and the player menu item brings it back; next must still walk
        // the downloads.
        activity.onBackPressed();
        idle(1000);
        shadowOf(activity).clickMenuItem(R.id.player);
        idle(1000);
        assertEquals(files[9].getName(), text(R.id.aarti_title));
        click(R.id.next);
        assertEquals(files[10].getName(), text(R.id.aarti_title));
        assertEquals(DataSource.toDataSource(files[10].getPath()), player().getDataSource());
    }

    @Test
    public void appRestartedAfterItsProcessDiedOnThePlayerShowsTheCatalog() {
        tapSong(3);
        Bundle state = new Bundle();
        // The state is saved while the player is shown, then the activity is destroyed. Clearing
        // the static menu item mimics a process that died. setup(state) recreates the activity
        // from the bundle, and the catalog must be shown with the player item visible.
        controller.pause().saveInstanceState(state).stop().destroy();
        MainActivity.playerMenuItem = null; // the process, and its statics, are gone
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        activity = controller.get();
        idle(1000);
        assertTrue(shown() instanceof J_A_AudioListFragment);
        assertTrue(MainActivity.playerMenuItem.isVisible());
    }

    @Test
    public void catalogItemShowsTheCatalogFromEveryScreen() {
        // The catalog item is tried from the downloads screen, from the catalog itself and from
        // the player. After a song has played, the player item stays visible and the list still
        // has nine rows.
        drawerTap(R.id.nav_downloads);
        drawerTap(R.id.nav_bhajans);
        assertTrue(shown() instanceof J_A_AudioListFragment);
        drawerTap(R.id.nav_bhajans);
        assertTrue(shown() instanceof J_A_AudioListFragment);
        tapSong(0);
        drawerTap(R.id.nav_bhajans);
        assertTrue(shown() instanceof J_A_AudioListFragment);
        assertTrue(MainActivity.playerMenuItem.isVisible());
        assertEquals(9, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void shareRateMoreAppsAndFeedbackStartTheirScreens() {
        String store = "https://play.google.com/store/apps/";
        // Share, rate and more apps are each tried from the options menu and then from the drawer;
        // feedback only from the drawer. started() takes the next started intent, so each check
        // reads the intent from the tap just before it.
        for (boolean fromDrawer : new boolean[]{false, true}) {
            menuTap(R.id.share_app, fromDrawer);
            Intent share = started();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            String text = share.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text.contains(activity.getString(R.string.app_name)));
            assertTrue(text.endsWith(store + "details?id=" + activity.getPackageName()));
            menuTap(R.id.rate_us, fromDrawer);
            Intent rate = started();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            assertEquals(store + "details?id=" + activity.getPackageName(), rate.getDataString());
            menuTap(R.id.more_apps, fromDrawer);
            Intent more = started();
            assertEquals(Intent.ACTION_VIEW, more.getAction());
            assertTrue(more.getDataString().startsWith(store + "developer?id="));
        }
        drawerTap(R.id.nav_feedback);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Exactly one recipient address.
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    private void menuTap(int id, boolean fromDrawer) {
        if (fromDrawer) {
            drawerTap(id);
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Host: draws frames, as a device does, so that the drawer's slide runs to its end. */
    private void drawFrames() {
        // Sixty frames, 16 ms apart, cover about 960 ms, enough for the drawer's close animation
        // to reach its end.
        Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            activity.getWindow().getDecorView().draw(new Canvas(frame));
            idle(16);
        }
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        tapSong(0);
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Opened without animation. Back must close the drawer and leave the player in place; only
        // a second back returns to the catalog.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        drawFrames();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown() instanceof MediaplayerFragment);
        activity.onBackPressed();
        idle(1000);
        assertTrue(shown() instanceof J_A_AudioListFragment);
    }

    @Test
    public void closingTheAppReleasesThePlayer() {
        tapSong(4);
        click(R.id.next);
        idle(1000);
        click(R.id.next);
        // Playback goes on behind the catalog: the next song is not playing right after back, but
        // it is 1000 ms later, once its 100 ms preparation has passed.
        activity.onBackPressed();
        idle(0);
        assertTrue(shown() instanceof J_A_AudioListFragment);
        MediaPlayer player = MainActivity.mediaPlayer;
        assertFalse(player.isPlaying());
        idle(1000);
        assertTrue(player.isPlaying());
        // Destroying the activity ends the player, clears the static field and resets isPlaying,
        // position and mode to their defaults.
        controller.pause().stop().destroy();
        idle(1000);
        assertNull(MainActivity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(MainActivity.isPlaying);
        assertEquals(0, MainActivity.position);
        assertEquals(0, MainActivity.mode);
    }
}
