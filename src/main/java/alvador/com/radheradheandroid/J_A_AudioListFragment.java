/*
 * Shows one category of bundled songs as a list and hands taps to the host activity, which must
 * implement OnAudioSelectedListener or attaching fails. Rows are built once in onCreate from
 * SongCatalog, each pairing the category's icon with a song title. Each tap counts toward an
 * interstitial ad and is then passed on as the category and row position.
 */
package alvador.com.radheradheandroid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class J_A_AudioListFragment extends ListFragment {


    OnAudioSelectedListener listener;
    /**
     * Indexes both SongCatalog.songResIds and SongCatalog.krishnaIcons, and is sent back unchanged
     * with every tap.
     */
    int category;
    int clickCount;

    public interface OnAudioSelectedListener {
        public void onAudioSelected(int category, int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<Map<String, String>> list = new ArrayList<>();
        for(int i : SongCatalog.songResIds[category]) {
            Map<String, String> map = new HashMap<>();
            // The icon resource id is stored as a string because SimpleAdapter binds a numeric
            // string to an ImageView as a resource id.
            map.put("image", Integer.toString(SongCatalog.krishnaIcons[category]));
            map.put("title", getResources().getString(i));
            list.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity().getBaseContext(), list, R.layout.aarti_list_item_view, new String[]{"image", "title"}, new int[]{R.id.listImage, R.id.listTitle});
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnAudioSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {

        // Every third tap shows an interstitial first: taps 1 and 2 only count, tap 3 resets the
        // count to 0 and shows the ad, and then the selection proceeds as usual.
        clickCount++;
        if(clickCount == 3)
        {
            clickCount=0;

            AdHelper.showInterstitialAd(getActivity());
        }
        listener.onAudioSelected(category, position);
        // Marks the tapped row checked, so it stays highlighted when the list uses a choice mode.
        getListView().setItemChecked(position, true);
    }
}
