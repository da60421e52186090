package alvador.com.radheradheandroid;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheCatalogWithItsNineTitles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            list.layout(0, 0, 480, 4000);
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.listTitle);
            assertEquals(SongCatalog.songTitles[0][i], title.getText().toString());
        }
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(6, nav.getMenu().size());
    }
}
