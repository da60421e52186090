/*
 * Checks what launch shows: the catalog list has nine rows whose listTitle texts match the first
 * title array of SongCatalog in order, and the navigation drawer's menu has six items.
 */
package alvador.com.radheradheandroid;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsTheCatalogWithItsNineTitles() {
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.listTitle);
            assertEquals(SongCatalog.songTitles[0][i], title.getText().toString());
        }
        assertEquals(6, ((NavigationView) view(R.id.nav_view)).getMenu().size());
    }
}
