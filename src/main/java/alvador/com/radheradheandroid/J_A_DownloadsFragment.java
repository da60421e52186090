/*
 * Lists the files in the app's download directory on external storage and reports a tapped file to
 * the host activity, which must implement OnDownloadSelectedListener or attaching fails. The list
 * is rebuilt in every onStart, so it shows the directory's current contents whenever the screen
 * comes back. A tap passes the whole name list together with the chosen index.
 */
package alvador.com.radheradheandroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import java.io.File;
import java.util.ArrayList;

public class J_A_DownloadsFragment extends Fragment {

    ListView listView;
    /**
     * Holds names in the order listFiles returns them, which is not sorted. A new list replaces it
     * on each load whenever the directory exists.
     */
    ArrayList<String> fileNames;
    View rootView;
    OnDownloadSelectedListener listener;


    public interface OnDownloadSelectedListener {
        public void onFileSelected( ArrayList<String> fileNames, int position);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_downloads, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnDownloadSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here rather than in onCreateView means returning from another screen picks up
        // files added or removed in the meantime.
        loadFiles();
    }

    public void loadFiles(){
        try {
            // The directory is the external storage root joined with the dir_name string resource.
            String path = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);

            File root = new File(path);
            if(root.exists()) {

                // listFiles returns null if the path cannot be read as a directory, and that case
                // falls into the same "no downloads" branch as an empty directory.
                File[] files = root.listFiles();
                fileNames = new ArrayList<String>();

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        fileNames.add(file.getName());
                    }
                    ((TextView) getActivity().findViewById(R.id.tv_path)).setText(path  +" :");
                    FileListAdapter adapter =
                            new FileListAdapter(getActivity(), fileNames);
                    listView = (ListView) getActivity().findViewById(R.id.list);

                    listView.setAdapter(adapter);
                    // The click listener is attached only when there are files; the empty branches
                    // clear the adapter instead.
                    setItemClickListener();

                } else {
                    ((TextView) getActivity().findViewById(R.id.tv_path)).setText(R.string.no_dwnld);
                    ((ListView) getActivity().findViewById(R.id.list)).setAdapter(null);
                }

            } else {
                ((TextView) getActivity().findViewById(R.id.tv_path)).setText(R.string.no_dwnld);
                ((ListView) getActivity().findViewById(R.id.list)).setAdapter(null);
            }

        } catch (Exception e){
            // Any failure, such as a view that cannot be found, is printed and leaves the screen
            // as it was.
            e.printStackTrace();
        }
    }

    public void setItemClickListener(){
        listView.setOnItemClickListener( new FileClickListener() );
    }

    class FileClickListener implements AdapterView.OnItemClickListener{

        public void onItemClick( AdapterView<?> parent, View view, int position, long id){
            // The full name list goes along with the index, so the receiver can look up the tapped
            // file by position.
            listener.onFileSelected(fileNames, position);
        }
    }
}
