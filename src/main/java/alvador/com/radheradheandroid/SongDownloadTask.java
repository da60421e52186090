/*
 * AsyncTask that downloads one catalogue song to a folder on external storage, can then make it
 * the default ringtone, notification or alarm sound, and coordinates with the player screen
 * through static flags. onPreExecute takes a partial wake lock, clears
 * MediaplayerFragment.canStartDownload and may show the progress dialog. downloadFile then streams
 * the file on the worker thread and publishes percent progress. finishDownload runs when the task
 * was not cancelled: it reports the outcome, releases the lock and resets the shared flags. A
 * cancelled task instead gets those resets inside the copy loop and in onCancelled.
 */
package alvador.com.radheradheandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SongDownloadTask extends AsyncTask<String, Integer, String> {

    private PowerManager.WakeLock wakeLock;
    /**
     * categoryIndex and songIndex pick the entry in SongCatalog's parallel arrays. saveAction
     * selects ringtone (0), notification (1) or alarm (2) when applyAfterSave is set.
     */
    private int categoryIndex, saveAction;
    int songIndex; //Read by MediaplayerFragment.cancelDownloads for the shared default slot
    private Context context;
    /**
     * failed is set only by the catch in downloadFile. applyAfterSave makes a download that did
     * not fail, with playerReady false, apply saveAction instead of showing the completion toast.
     */
    private boolean failed = false, applyAfterSave = false;
    /**
     * Its icon is set back to the download icon when the task finishes or is cancelled.
     */
    private ImageButton downloadButton;
    /**
     * Shown only when storagePermitted is set at start; updateProgress turns its bar determinate.
     */
    ProgressDialog progressDialog;

    /**
     * Runs on the worker thread. The String parameters are passed along, but downloadInBackground
     * ignores them and reads the catalogue through the stored indices.
     */
    @Override
    protected String doInBackground(String[] params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
        finishDownload(result);
    }
    @Override
    protected void onProgressUpdate(Integer[] downloadProgress) {
        updateProgress(downloadProgress);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets this call instead of onPostExecute, on the main thread, wherever
        // its download stopped.
        wakeLock.release();
        downloadButton.setImageResource(R.drawable.ic_file_download_black_24dp);
    }

    /**
     * Only stores references; nothing runs until execute is called, which calls onPreExecute on
     * the calling thread.
     */
    public SongDownloadTask(Context context, int categoryIndex, int songIndex, ProgressDialog progressDialog, boolean applyAfterSave, ImageButton downloadButton, int saveAction) {
        this.categoryIndex = categoryIndex;
        this.songIndex = songIndex;
        this.context = context;
        this.progressDialog = progressDialog;
        this.applyAfterSave = applyAfterSave;
        this.downloadButton = downloadButton;
        this.saveAction = saveAction;
    }

    /**
     * Always returns null; finishDownload decides from the failed flag and the static state, not
     * from this result.
     */
    protected String downloadInBackground(String... sUrl) {
        downloadFile();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // take CPU lock to prevent CPU from going off if the user presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Held until finishDownload, or onCancelled for a cancelled task; those are the two places
        // that end a download.
        wakeLock.acquire();
        // Stays false for the task's lifetime; finishDownload, or the cancel branch in
        // downloadFile, sets it back to true.
        MediaplayerFragment.canStartDownload = false;

        // Without storage permission the dialog stays hidden, and finishDownload likewise skips
        // its toasts and the interstitial.
        if(MediaplayerFragment.storagePermitted)
            progressDialog.show();
    }

    protected void updateProgress(Integer... progress){
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        progressDialog.setIndeterminate(false);
        // Progress arrives as a percent, so the maximum is fixed at 100.
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }
    protected void finishDownload(String result){
        // The branches are checked in this order. A failed download never reaches the save
        // actions, and playerReady set at finish gives the cancelled message even if every byte
        // arrived.
        if(failed){
            if(MediaplayerFragment.storagePermitted)
                Toast.makeText(context, R.string.err_saved,
                        Toast.LENGTH_SHORT).show();
        }else if(MainActivity.playerReady){
            if(MediaplayerFragment.storagePermitted)
                Toast.makeText(context, context.getString(R.string.cancelled),
                        Toast.LENGTH_SHORT).show();
        }else if(applyAfterSave){
            // The save actions read the file at the path downloadFile wrote; a saveAction other
            // than 0, 1 or 2 does nothing.
            switch(saveAction){
                case 0: setAsRingtone();
                    break;
                case 1: setAsNotification();
                    break;
                case 2: setAsAlarm();
                    break;
            }
        }else{
            if(MediaplayerFragment.storagePermitted)
                Toast.makeText(context, context.getString(R.string.dwnld_comp) + context.getString(R.string.dir_name),
                        Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch above, so the lock and the dialog are released even when the
        // download failed.
        wakeLock.release();
        progressDialog.dismiss();
        // The cast requires the task's context to be an Activity.
        if(MediaplayerFragment.storagePermitted)
            AdHelper.showInterstitialAd((Activity)context);

        downloadButton.setImageResource(R.drawable.ic_file_download_black_24dp);
        // Returns the shared flags to their idle values so the next download starts from the same
        // state as this one.
        MainActivity.playerReady = false;
        super.onPostExecute(null);
        MediaplayerFragment.storagePermitted = false;
        MediaplayerFragment.canStartDownload = true;
        MediaplayerFragment.downloading = false;
    }
    /**
     * Any exception, from a bad index into SongCatalog to an I/O error, is logged and sets failed.
     * The catch removes nothing, so a partly written file stays in place.
     */
    private void downloadFile() {
        try {
            URL url = new URL(SongCatalog.songUrls[categoryIndex][songIndex]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // getContentLength gives -1 when the server sends no length; progress is then never
            // published.
            int fileLength = connection.getContentLength();

            // create the download directory
            new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name)).mkdirs();
            InputStream input = new BufferedInputStream(url.openStream(), 8192);
            // The file is named by the song title alone, inside the dir_name folder under external
            // storage, and an existing file with that name is overwritten.
            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() +
                    File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[categoryIndex][songIndex]);

            // Copies in 1 KB chunks; count is the number of bytes actually read, so only that many
            // are written.
            byte data[] = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                // AsyncTask does not call onPostExecute for a cancelled task, so the resets
                // finishDownload would do are repeated here, and in onCancelled for the lock and
                // the button, which belong to the main thread.
                if (isCancelled()){
                    input.close();
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();
                    MainActivity.playerReady = false;
                    MediaplayerFragment.storagePermitted = false;
                    MediaplayerFragment.canStartDownload = true;
                    MediaplayerFragment.downloading = false;
                    // After break, the flush, the closes and the delete check below still run.
                    break;
                }

                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }

            connection.disconnect();
            output.flush();
            output.close();
            input.close();

            // The file is deleted only when the download was cancelled, or playerReady is set, and
            // the byte count differs from the announced length.
            if((MainActivity.playerReady||isCancelled())&&total!=fileLength){
                // remove the incompletely downloaded file
                new File(Environment.getExternalStorageDirectory() +
                        File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[categoryIndex][songIndex]).delete();
            }

        } catch (Exception e) {
            Log.e("saving.error", e.toString());
            failed = true;
        }
    }

    // set ringtone(s)
    public void setAsRingtone() {
        // path to local downloaded file
        String extStorage = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name);
        // Rebuilds the path downloadFile wrote to from dir_name and the song title, so the indices
        // must not change between the download and this call.
        String filename = SongCatalog.songTitles[categoryIndex][songIndex];

        File newSoundFile = new File(extStorage, filename);
        // set values to ContentValues object
        ContentValues values = new ContentValues();
        // Only IS_RINGTONE is true here; these four flags are what set the three setter methods
        // apart.
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {// set a ringtone from the SD Card
            // Picks the internal or external audio table according to where the file path lies.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
            // remove old instance to avoid conflict
            context.getContentResolver().delete(
                    uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{newSoundFile.getAbsolutePath()}
            );

            // The delete above removes any earlier row for this path, so the insert makes a single
            // row, and its uri becomes the new default.
            Uri newUri = context.getContentResolver().insert(uri, values);
            // Changing the system default needs write-settings access, which promptWriteSettings
            // asks for on API 23 and up. Without it this call throws, and the catch shows
            // err_ring_set.
            RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    newUri
            );
            // show a toast message
            Toast.makeText(context, context.getString(R.string.ring_set_saved) + context.getString(R.string.dir_name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
            Toast.makeText(context, context.getString(R.string.err_ring_set), Toast.LENGTH_SHORT).show();
        }
    }
    // set notifications
    public void setAsNotification(){
        // path to local downloaded file
        String extStorage = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name);
        // Same steps as setAsRingtone, except for the IS_NOTIFICATION flag, the TYPE_NOTIFICATION
        // default and the success message.
        String filename = SongCatalog.songTitles[categoryIndex][songIndex];

        File newSoundFile = new File(extStorage, filename);
        // set values to ContentValues object
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {// set a notification sound from the SD Card
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
            // remove old instance to avoid conflict
            context.getContentResolver().delete(
                    uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{newSoundFile.getAbsolutePath()}
            );

            Uri newUri = context.getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_NOTIFICATION,
                    newUri
            );
            // show a toast message
            Toast.makeText(context, context.getString(R.string.sms_set_saved) + context.getString(R.string.dir_name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
            Toast.makeText(context, context.getString(R.string.err_ring_set), Toast.LENGTH_SHORT).show();
        }
    }
    // set as Alarm
    public void setAsAlarm(){
        // path to local downloaded file
        String extStorage = Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name);
        // Same steps as setAsRingtone, except for the IS_ALARM flag, the TYPE_ALARM default and
        // the success message.
        String filename = SongCatalog.songTitles[categoryIndex][songIndex];

        File newSoundFile = new File(extStorage, filename);
        // set values to ContentValues object
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        try {// set an alarm sound from the SD Card
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
            // remove old instance to avoid conflict
            context.getContentResolver().delete(
                    uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{newSoundFile.getAbsolutePath()}
            );

            Uri newUri = context.getContentResolver().insert(uri, values);
            // Failures in any step of this block, the delete, the insert or the default change,
            // end in the same err_ring_set toast used by the other two setters.
            RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_ALARM,
                    newUri
            );
            // show a toast message
            Toast.makeText(context, context.getString(R.string.alarm_set_saved) + context.getString(R.string.dir_name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
            Toast.makeText(context, context.getString(R.string.err_ring_set), Toast.LENGTH_SHORT).show();
        }

    }
}
