/*
 * Array adapter that turns a list of file names into rows, each showing the name and an icon
 * picked from the file's extension. getView inflates a row for each position and fills it through
 * setFileIcon.
 */
package alvador.com.radheradheandroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import java.util.List;

/*
    This adapter is used to show custom list.
 */
public class FileListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final List<String> fileNames;

    /**
     * The same list is handed to ArrayAdapter and kept in fileNames, which getView reads by
     * position.
     */
    public FileListAdapter(Context context, List<String> fileNames) {
        super(context, R.layout.dwnld_list_item_view, fileNames);
        this.context = context;
        this.fileNames = fileNames;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.dwnld_list_item_view, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.listImage);

        TextView textView = (TextView) rowView.findViewById(R.id.listTitle);
        textView.setText(fileNames.get(position));
        setFileIcon(imageView, fileNames.get(position));
        return rowView;
    }

    // set icon according to file type i.e mp3/jpeg/other
    public void setFileIcon(ImageView imageView, String fileName){
        // Default icon for any name that matches none of the checks below. Only all-lowercase or
        // all-uppercase extensions match: "a.mp3" and "a.MP3" get the mp3 icon, while "a.Mp3"
        // keeps the default.
        int iconRID = R.drawable.ic_insert_drive_file_black_24dp;
        if(fileName.endsWith(".mp3")||fileName.endsWith(".MP3"))
            iconRID = R.drawable.icon_mp3;
        else if(fileName.endsWith(".jpeg")||fileName.endsWith(".jpg")||
                fileName.endsWith(".JPEG")||fileName.endsWith(".JPG"))
            iconRID = R.drawable.icon_image;
        imageView.setImageResource(iconRID);
    }
}
