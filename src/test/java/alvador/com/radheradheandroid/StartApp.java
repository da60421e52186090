/*
 * Launches MainActivity through its full lifecycle under Robolectric with native graphics, prints
 * the toolbar title, every list row's title and every drawer menu entry, then writes two PNG
 * snapshots of the same window, before and after opening the drawer. Both pictures go through
 * save(), which lays the view out again at its current size, so they always match in size.
 */
package alvador.com.radheradheandroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a launcher would, under Robolectric (the app's host here, since there is no
 * device), prints what its first screen shows and saves pictures of it and of the open drawer in
 * target/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // setup() drives create, start and resume, and visible() attaches the window; without it
        // the decor view may have no size, so save() would be asked for a zero-width bitmap.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time, and every row must
            // contain R.id.listTitle or getText() fails on null.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.listTitle);
            System.out.println("  song " + (i + 1) + ": " + title.getText());
        }
        // The same decor view is drawn both times, so the second picture shows whatever the drawer
        // changed.
        View screen = activity.getWindow().getDecorView();
        save(screen, "target/screen.png");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Runs the tasks queued on the main looper, so the drawer's pending state change is
        // applied before the menu is read and the view drawn.
        ShadowLooper.idleMainLooper();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        save(screen, "target/drawer.png");
    }

    /**
     * Measuring with EXACTLY at the view's own width and height, then laying it out at the origin,
     * applies any pending layout without resizing. The path is relative to the working directory,
     * and a missing target folder makes FileOutputStream throw. PNG is lossless, so the quality of
     * 100 has no effect.
     */
    private static void save(View view, String path) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + path);
    }
}
