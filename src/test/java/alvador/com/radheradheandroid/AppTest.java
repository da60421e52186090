/*
 * Base class for the Robolectric tests of the app. Before each test it registers every catalog URL
 * with the shadow MediaPlayer and then creates, starts and resumes MainActivity through an
 * ActivityController. After each test it tears the activity down, unless the test has already
 * destroyed it. The helpers all work on that shared activity: they tap list rows and drawer items,
 * click views, and advance the main looper so that posted work runs. Others prepare the host: the
 * storage permission, files in the app's folder on external storage, and a disconnected network.
 */
package alvador.com.radheradheandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Launches MainActivity as the app is launched, and closes it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Duration in milliseconds given to every registered media source; 200_000 ms is 3:20, which
     * is the end time PlayerTest expects to see.
     */
    static final int DURATION = 200_000;

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // Sources are registered before the activity is built, so they are already known to the
        // shadow player whatever the launch prepares.
        for (String url : SongCatalog.songUrls[0]) {
            addMedia(url);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Some tests destroy the activity themselves, or replace it with a new controller; this
        // check keeps the teardown from running on an activity that is already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Host set-up: Robolectric's MediaPlayer plays only the sources that it is told of. */
    static void addMedia(String source) {
        // The second MediaInfo argument is the preparation delay, 100 ms. That is why the 1000 ms
        // idle after a tap is enough for the song to be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(DURATION, 100));
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The external storage directory joined with the app's dir_name string. saveFile writes here,
     * and the download tests expect downloaded songs to land here.
     */
    static File folder() {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.dir_name));
    }

    static File saveFile(String name, String content) throws IOException {
        File file = new File(folder(), name);
        // The folder must exist before the stream is opened, or FileOutputStream cannot create the
        // file. If the folder is already there, mkdirs simply returns false.
        folder().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    static void noNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the manager reports is marked DISCONNECTED, so any connectivity check in
        // the app sees no network.
        for (NetworkInfo network : manager.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    static void idle(long millis) {
        // Runs main-looper tasks that fall due within millis of the clock. idle(0) runs only the
        // tasks that are already due.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    void tapSong(int position) {
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        // 1000 ms covers the player's 100 ms preparation delay and the UI updates posted after it.
        idle(1000);
    }

    void drawerTap(int id) {
        NavigationView nav = view(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idle(1000);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) activity.findViewById(id);
    }

    static int imageOf(android.widget.ImageView view) {
        // Returns the resource id the drawable was loaded from, which lets tests compare icons by
        // their R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static ShadowMediaPlayer player() {
        // The static field is read on every call, so this always reflects the player MainActivity
        // currently holds.
        return shadowOf(MainActivity.mediaPlayer);
    }
}
