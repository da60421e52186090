/*
 * Tests of the player screen reached by tapping a catalog row: streaming versus a saved copy, the
 * play and pause icon, next and previous wrapping, shuffle and repeat toggles kept for the next
 * player, seeking, what happens at the end of a song, reopening through the player item, the
 * network error dialog and time formatting. Each test checks the static MainActivity fields and
 * the shadow player.
 */
package alvador.com.radheradheandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class PlayerTest extends AppTest {

    private String title() {
        return ((TextView) view(R.id.aarti_title)).getText().toString();
    }

    private int playStopImage() {
        return imageOf((ImageButton) view(R.id.play_stop));
    }

    @Test
    public void tappedCatalogSongStreamsAndPlays() {
        tapSong(2);
        // Position 2 shows song3, so the title strings are numbered from 1. The end text 3:20
        // comes from DURATION, 200 seconds.
        assertEquals(activity.getString(R.string.song3), title());
        assertEquals(R.drawable.krishna, imageOf((ImageView) view(R.id.image_disp)));
        assertEquals(DataSource.toDataSource(SongCatalog.songUrls[0][2]), player().getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, playStopImage());
        assertEquals(DURATION, ((SeekBar) view(R.id.seekBar)).getMax());
        assertEquals("3:20", ((TextView) view(R.id.end_text)).getText().toString());
    }

    @Test
    public void savedCopyIsPlayedInsteadOfTheStream() throws Exception {
        grantStorage();
        // A file named by position 1's title is already in the folder, so the player must take its
        // path rather than the URL.
        File copy = saveFile(SongCatalog.songTitles[0][1], "song");
        addMedia(copy.getPath());
        tapSong(1);
        assertEquals(DataSource.toDataSource(copy.getPath()), player().getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void playStopPausesAndPlaysAgain() {
        tapSong(0);
        click(R.id.play_stop);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.play, playStopImage());
        click(R.id.play_stop);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.pause, playStopImage());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        tapSong(0);
        // Previous from 0 wraps to 8, and next from 8 wraps back to 0, across the nine songs.
        click(R.id.previous);
        assertEquals(8, MainActivity.position);
        assertEquals(activity.getString(R.string.song9), title());
        assertEquals(DataSource.toDataSource(SongCatalog.songUrls[0][8]), player().getDataSource());
        click(R.id.next);
        assertEquals(0, MainActivity.position);
        click(R.id.next);
        assertEquals(1, MainActivity.position);
        assertEquals(activity.getString(R.string.song2), title());
    }

    @Test
    public void shuffledNextPicksAtRandom() {
        tapSong(0);
        click(R.id.shuffle);
        boolean jumped = false;
        for (int i = 0; i < 20; i++) {
            int before = MainActivity.position;
            click(R.id.next);
            // In order, next always gives (before + 1) % 9. A single other step over 20 nexts
            // shows shuffle is on.
            jumped |= MainActivity.position != (before + 1) % 9;
        }
        assertTrue(jumped);
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKeptForTheNextPlayer() {
        tapSong(0);
        click(R.id.shuffle);
        click(R.id.repeat);
        assertEquals(R.drawable.shuffle_focussed, imageOf((ImageButton) view(R.id.shuffle)));
        assertEquals(R.drawable.repeat_focussed, imageOf((ImageButton) view(R.id.repeat)));
        // Going back and opening another song must keep both toggles on; repeat still switches off
        // afterwards.
        activity.onBackPressed();
        idle(1000);
        tapSong(3);
        assertEquals(R.drawable.shuffle_focussed, imageOf((ImageButton) view(R.id.shuffle)));
        assertEquals(R.drawable.repeat_focussed, imageOf((ImageButton) view(R.id.repeat)));
        click(R.id.repeat);
        assertEquals(R.drawable.repeat, imageOf((ImageButton) view(R.id.repeat)));
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        tapSong(0);
        SeekBar seekBar = view(R.id.seekBar);
        // Calls the listener as a user drag would, with fromUser true, at 60_000 ms. The check
        // allows 100 ms either way.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60_000, true);
        idle(0);
        assertEquals(60_000, MainActivity.mediaPlayer.getCurrentPosition(), 100);
    }

    @Test
    public void endOfSongStartsTheNextOrRepeats() {
        tapSong(4);
        // Idling DURATION + 1000 ms covers the 100 ms preparation and the full 200_000 ms of play,
        // so completion moves position 4 to 5. With repeat on, another DURATION restarts the same
        // song near its start, under 10_000 ms.
        idle(DURATION + 1000);
        assertEquals(5, MainActivity.position);
        assertEquals(DataSource.toDataSource(SongCatalog.songUrls[0][5]), player().getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        click(R.id.repeat);
        idle(DURATION);
        assertEquals(5, MainActivity.position);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertTrue(MainActivity.mediaPlayer.getCurrentPosition() < 10_000);
    }

    @Test
    public void playerItemReopensThePlayerWithoutRestartingTheSong() {
        tapSong(6);
        assertFalse(MainActivity.playerMenuItem.isVisible());
        // After 10_000 ms of play, back, and another 1000 ms, the reopened player must be at
        // 11_000 ms or later, so the song kept running rather than restarting.
        idle(10_000);
        activity.onBackPressed();
        idle(1000);
        assertTrue(MainActivity.playerMenuItem.isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof J_A_AudioListFragment);
        shadowOf(activity).clickMenuItem(R.id.player);
        idle(1000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MediaplayerFragment);
        assertEquals(activity.getString(R.string.song7), title());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertTrue(MainActivity.mediaPlayer.getCurrentPosition() >= 11_000);
        assertEquals(R.drawable.pause, playStopImage());
    }

    @Test
    public void noNetworkShowsTheErrorAndPlaysNothing() {
        // The network is cut before the tap, so the error dialog shows and nothing plays.
        noNetwork(activity);
        tapSong(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
        assertFalse(MainActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        MediaplayerFragment player = new MediaplayerFragment();
        // 5_000 ms is 0:05; 65_000 ms is 1 minute 5 seconds, 1:05; 3_723_000 ms is 3723 seconds, 1
        // hour 2 minutes 3 seconds, so the hours field appears only here.
        assertEquals("0:05", player.formatTime(5_000));
        assertEquals("1:05", player.formatTime(65_000));
        assertEquals("1:02:03", player.formatTime(3_723_000));
    }
}
