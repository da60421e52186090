/*
 * Plays songs either by streaming a catalog URL or from files in the app's download folder, all
 * through the one MediaPlayer held in MainActivity, and drives the player screen's buttons, seek
 * bar and timers. onCreate reads the open mode and loads the playlist, onCreateView binds the
 * views and starts playback, prepareTrack or playFile prepare the track asynchronously, and
 * onPrepared starts it and the 50 ms progress loop. The track index, category, origin mode and
 * play/pause flags live in MainActivity's static fields, so every player instance and the activity
 * share them. Downloads run as SongDownloadTask instances kept in static fields so cancelDownloads
 * can reach them. Permission and settings requests use codes 1 to 4 and come back through
 * onRequestPermissionsResult and onActivityResult.
 */
package alvador.com.radheradheandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;
import com.google.android.gms.ads.AdListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * The fragment registers itself as the prepared listener in both prepareTrack and playFile, so
 * onPrepared is the single point where a newly loaded track actually starts.
 */
public class MediaplayerFragment extends Fragment implements MediaPlayer.OnPreparedListener {

    /**
     * Set to true by the download button once permission is known, or after a granted request with
     * code 1. executeDownload checks for an existing file only while this is true.
     */
    public static boolean storagePermitted;  //Used to indicate whether storage permission has been granted or not.
    public static boolean canStartDownload = true;  //When false, the download button shows the running download's progress dialog instead.
    public static boolean isBusy;
    /**
     * Set only by startDownload and cleared by resetState, when the file already exists, or when
     * the download ends. Used to pick between the download and cancel messages.
     */
    public static boolean downloading; //Whether a download has been started from this player.
    /**
     * Static so the download button can show it again while a download runs. executeDownload
     * replaces it with a new dialog on each call and hands it to the task.
     */
    public static ProgressDialog progressDialog;

    // Private members
    private static boolean detached; //To track whether mediaplayerfragment is detached or not.
    private ImageButton playStopButton, nextButton, previousButton;
    private ImageButton shuffleButton, repeatButton, downloadButton;
    private ImageView albumImage;
    private TextView startText, endText, titleText; //Displays the progress of audio and current song title.
    private TextView bufferingText;
    private ProgressBar bufferingProgress;
    private SeekBar seekBar;
    private ImageButton ringtoneButton;

    /**
     * Loaded from the activity's preferences in updateControls and saved again on every toggle.
     * Repeat keeps the same position when a track ends, and shuffle picks a random position in
     * playNext and on completion.
     */
    private boolean repeatEnabled, shuffleEnabled;
    View rootView;
    Handler handler;
    com.google.android.gms.ads.InterstitialAd interstitialAd;

    private double progressFraction = 0.0;
    Runnable progressUpdater;

    private double pendingValue = 0.0;
    private String[] playlist;
    int savedGenreIndex = -1;
    int adCounter = 0;
    /**
     * 1 streams from the catalog, 2 plays downloaded files, 3 reopens the player for the track
     * already loaded. Without arguments it stays 0 and the default branches treat it like 1.
     * startPlaybackIfNeeded replaces 3 with MainActivity.mode.
     */
    private int mode; //The mode we are opening the player for
    /**
     * Evaluated when the fragment object is built, so it keeps the category that was current then.
     * It is indexed by MainActivity.position to get the file name a catalog track is saved under.
     */
    String[] fileNames = SongCatalog.songTitles[MainActivity.category]; //The names that downloads are saved under


    /**
     * Static so the static cancelDownloads can reach them without a fragment instance.
     * executeDownload picks the slot by position: positions 0 to 8 each have their own slot, and
     * every higher position shares the last one, so a new download there replaces the reference to
     * the earlier task.
     */
    static AsyncTask<String, Integer, String> downloadTask0, downloadTask1, downloadTask2, downloadTask3, downloadTask4, downloadTask5, downloadTask6, downloadTask7, downloadTask8, defaultDownloadTask;

    /*==================================================================================================================================================
     *************************************************************Runs when the permission dialogs close********************************************************
     * =================================================================================================================================================*/

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The codes match those passed to requestPermissions: 1 from the download button, 2 from
        // the Set As button, 3 from a streamed track that is also to be downloaded, and 4 from a
        // local copy that needs storage access before it can play. Only code 4 does anything on
        // refusal.
        switch (requestCode) {
            case 1: { //For Download
                // An empty result array means the request was interrupted, so it counts the same
                // as a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    storagePermitted = true;
                    showDownloadDialog();
                }
            }
            break;

            case 2: { //For Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    requestWriteSettings();
                }
            }
            break;

            case 3: { //If current song has not been downloaded and is being played, we download it afterwards.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // This passes saveAndApply false and callingMethod 99, the same pair the
                    // download dialog passes. Set As passes true together with its choice index, 0
                    // to 2.
                    executeDownload(false, 99);
                }

            }
            break;

            case 4: { //Storage permission for playing a local copy of the track
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The path is the external storage root, then the folder named by dir_name,
                    // then the catalog title at the current position. This is the same file that
                    // isDefaultTrackDownloaded found.
                    playFile(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + fileNames[MainActivity.position]);
                } else {
                    // When access is refused, this undoes what playCurrentTrack showed: the play
                    // icon comes back and the buffering indicators are hidden, because no track
                    // will be prepared.
                    playStopButton.setImageResource(R.drawable.play);
                    bufferingProgress.setVisibility(View.INVISIBLE);
                    bufferingText.setVisibility(View.INVISIBLE);
                }
            }
            break;
        }
    }

    /*==================================================================================================================================================
     *************************************************************Checks if permission is already granted or not for marshmallow********************************
     *===================================================================================================================================================*/

    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, or with a null context or permission array, the method returns true,
        // since permissions there are granted at install time. Otherwise it returns false as soon
        // as one permission is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*==================================================================================================================================================
     *******************************Called after user gives or refuses permission to access system settings*****************************************************
     *===================================================================================================================================================*/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2, which requestWriteSettings starts the settings screen with, reopens the
        // Set As choices.
        if (requestCode == 2) {
            showSetAsDialog();
        }
    }

    /*===================================================================================================================================================
     *****************************Requests for write access to system settings so that ringtone can be set**************************************************
     * ===================================================================================================================================================*/

    public void requestWriteSettings() {
        // On M and above, setting a tone needs the special write-settings access, which only the
        // system settings screen can grant. Older versions, or an app that already has this
        // access, go straight to the Set As choices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getActivity().getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(false);
                builder.setMessage(getActivity().getResources().getString(R.string.ringtone_dialog));
                builder.setPositiveButton(getActivity().getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package: URI opens this app's own page in the write-settings screen
                        // instead of the full list of apps.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivityForResult(intent, 2);
                    }
                });
                builder.setNegativeButton(getActivity().getResources().getString(R.string.deny), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deny only closes the dialog, so the Set As choices are not shown and
                        // nothing changes.
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                showSetAsDialog();
            }
        } else {
            showSetAsDialog();
        }
    }

    /*==================================================================================================================================================
     *************************************************************************Sets up all initial stuff**********************************************************
     * =================================================================================================================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: mode must be read before loadPlaylist, which switches on it.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("MODE");
        }
        //Initialize the media player, reset the player's state and load the playlist for the mode.
        initMediaPlayer();
        resetState();
        loadPlaylist();
    }

    /*==================================================================================================================================================
     *******************************************************Initializes media player if it is not already initialized**********************************************
     * ================================================================================================================================================*/

    public void initMediaPlayer() {
        // The player belongs to MainActivity and outlives this fragment. It is created only once,
        // so reopening the screen reuses the player that is already playing.
        if (MainActivity.mediaPlayer == null) {
            MainActivity.mediaPlayer = new MediaPlayer();

        }
    }

    /*==================================================================================================================================================
     ******************************************************Resets some class variables******************************************************************
     *==================================================================================================================================================*/

    public void resetState() {
        // playerReady stays false while the player screen is open, and onDetach sets it back to
        // true.
        MainActivity.playerReady = false;
        downloading = false;

    }

    /*=====================================================================================================================================================
     ******************Decides the playlist for our player after the playing mode has been set. Note that this does not play the track yet. It just loads the track details**********
     * ====================================================================================================================================================*/

    public void loadPlaylist() {
        //Mode 1 streams from the catalog, mode 2 plays downloaded files, mode 3 reopens the player.
        switch (mode) {
            // Mode 1 uses the catalog's URL row for the current category. The same row is used by
            // mode 3 and by the default branch.
            case 1:
                // The catalog row is chosen by MainActivity.category, and MainActivity.position
                // indexes into it.
                playlist = SongCatalog.songUrls[MainActivity.category];
                break;

            case 2:
                // In mode 2 the playlist holds plain file names from the download folder, in the
                // order File.listFiles returns them, which Java does not guarantee. Position then
                // indexes this list, not the catalog.
                ArrayList<String> downloads = listDownloadedFiles();
                playlist = downloads.toArray(new String[downloads.size()]);
                break;

            // A reopened player rebuilds the list from the origin of the loaded track, so position
            // still points at the same entry.
            case 3:
                //Load the playlist according to the origin of the current track
                switch (MainActivity.mode) {
                    case 1:
                        playlist = SongCatalog.songUrls[MainActivity.category];
                        break;

                    case 2:
                        ArrayList<String> downloads1 = listDownloadedFiles();
                        playlist = downloads1.toArray(new String[downloads1.size()]);
                        break;

                    default:
                        playlist = SongCatalog.songUrls[MainActivity.category];
                        break;
                }
                break;

            default:
                playlist = SongCatalog.songUrls[MainActivity.category];
                break;
        }
    }

    /*================================================================================================================================================================
     ***********************************Initializes the views in our player activity and plays a single track**************************************************************
     * ===============================================================================================================================================================*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Restore the genre index, if found

        if (savedInstanceState != null) {
            // The genre index saved with the instance state is restored here whenever the view is
            // rebuilt.
            savedGenreIndex = savedInstanceState.getInt("genre_index");
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_player, container, false);

        // The app bar's player item is hidden while this screen is open. A player screen restored
        // with the activity makes its view before the app bar's menu exists.
        if (MainActivity.playerMenuItem != null)
            MainActivity.playerMenuItem.setVisible(false); //Hides the player item in the app bar

        // Order matters: updateTitle needs titleText from initViews, updateControls and
        // startPlaybackIfNeeded need the buttons from initButtons, and playback must start last so
        // that every view it touches already exists.
        initViews();
        updateTitle();
        initButtons();
        updateControls();
        startPlaybackIfNeeded();
        return rootView;
    }

    /* ================================================================================================================================================================
     ************************************Finds various views in the corresponding layouts and performs initial initialization of progress tracking features**************
    * ==================================================================================================================================================================*/

    public void initViews() {
        // Both the buffering bar and its text are shown while a track prepares or while the user
        // drags the seek bar, and hidden again afterwards.
        bufferingProgress = (ProgressBar) rootView.findViewById(R.id.prog_bar_buffering);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        startText = (TextView) rootView.findViewById(R.id.start_text);
        endText = (TextView) rootView.findViewById(R.id.end_text);

        albumImage = (ImageView) rootView.findViewById(R.id.image_disp);
        titleText = (TextView) rootView.findViewById(R.id.aarti_title);
        bufferingText = (TextView) rootView.findViewById(R.id.tv_buffering);

        // initProgressUpdater assigns handler again on the next line, so the progress loop runs on
        // the handler it creates. Both are made on the main thread, so posted work can touch the
        // views.
        handler = new Handler();
        initProgressUpdater(); //Initializes thread that updates the SeekBar regularly according to the playback position of player

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The progress loop's own setProgress calls report
                // fromUser as false, so they do not feed back into seekTo.
                if (fromUser) {
                    MainActivity.mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The indicators stay up for as long as the finger is on the bar, so a seek into
                // unbuffered stream audio shows as buffering.
                bufferingText.setVisibility(View.VISIBLE);
                bufferingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bufferingText.setVisibility(View.INVISIBLE);
                bufferingProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /* =========================================================================================================================================================
    ****************************************************Initializes progress tracker progressUpdater**************************************************************
    * ==========================================================================================================================================================*/

    private void initProgressUpdater() {

        // The runnable updates the bar and the elapsed time, then posts itself again after 50 ms.
        // The loop keeps going until removeCallbacks runs in onPause, onStop, onDestroy or
        // startProgressTracking. Because the bar's maximum is the duration, its progress values
        // are milliseconds.
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(MainActivity.mediaPlayer.getCurrentPosition());
                handler.postDelayed(progressUpdater, 50);
                startText.setText(formatTime(MainActivity.mediaPlayer.getCurrentPosition()));
            }
        };
    }

    /* =======================================================================================================================================================
     *****************************************************Updates the title of currently playing track*******************************************************
     * =======================================================================================================================================================*/

    public void updateTitle() {
        // The album image is reset on every title change. The title comes from string resources
        // for catalog tracks and from the file name, extension included, for downloaded ones.
        albumImage.setImageResource(R.drawable.krishna);
        switch (mode) {
            case 1:
                // Catalog titles come from string resources indexed like the URL table: category
                // first, then position.
                titleText.setText(getResources().getString(SongCatalog.songResIds[MainActivity.category][MainActivity.position]));
                break;

            case 2:
                // In mode 2 playlist holds file names, so the shown title is the name on disk.
                titleText.setText(playlist[MainActivity.position]);

                break;

            case 3:
                //Show title by reading track origin and position
                switch (MainActivity.mode) {
                    case 1:
                        titleText.setText(getResources().getString(SongCatalog.songResIds[MainActivity.category][MainActivity.position]));
                        break;

                    case 2:

                        titleText.setText(playlist[MainActivity.position]);

                        break;

                    default:
                        titleText.setText(getResources().getString(SongCatalog.songResIds[MainActivity.category][MainActivity.position]));
                        break;
                }
                break;

            default:
                titleText.setText(getResources().getString(SongCatalog.songResIds[MainActivity.category][MainActivity.position]));
                break;
        }
    }

    /*==============================================================================================================================================================
     ****************************************Finds the player buttons and attaches their click listeners******************************************
     ***============================================================================================================================================================*/

    public void initButtons() {
        // Each button gets its own listener object, and every listener calls back into the
        // fragment's methods.
        playStopButton = (ImageButton) rootView.findViewById(R.id.play_stop);
        playStopButton.setOnClickListener(new PlayStopClickListener());

        previousButton = (ImageButton) rootView.findViewById(R.id.previous);
        previousButton.setOnClickListener(new PreviousClickListener());

        nextButton = (ImageButton) rootView.findViewById(R.id.next);
        nextButton.setOnClickListener(new NextClickListener());

        repeatButton = (ImageButton) rootView.findViewById(R.id.repeat);
        repeatButton.setOnClickListener(new RepeatClickListener());

        shuffleButton = (ImageButton) rootView.findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(new ShuffleClickListener());

        downloadButton = (ImageButton) rootView.findViewById(R.id.download);
        downloadButton.setOnClickListener(new DownloadClickListener());

        ringtoneButton = (ImageButton) rootView.findViewById(R.id.ringtone);
        ringtoneButton.setOnClickListener(new RingtoneClickListener());
        // Set on the shared player every time the view is created, so the newest player instance
        // handles the end of each track.
        MainActivity.mediaPlayer.setOnCompletionListener(new CompletionListener());
    }

    /*==============================================================================================================================================================
     *****************************************************Saves user preferences for repeat and shuffle**************************************************************
     * =============================================================================================================================================================*/

    public void savePreferences() {
        // getPreferences uses a file private to the hosting activity. commit writes to it
        // synchronously, and loadPreferences reads the same "repeat" and "shuffle" keys.
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("repeat", repeatEnabled);
        editor.putBoolean("shuffle", shuffleEnabled);
        editor.commit();
    }

    /* ===========================================================================================================================================================
     ******Sets up the repeat, shuffle and play-stop icons and resumes progress tracking if a track is loaded********************
     * ===========================================================================================================================================================*/

    public void updateControls() {
        // Preferences load first, so the icons below match the saved repeat and shuffle choices.
        loadPreferences();

        // Setting up repeat and shuffle button icons
        if (repeatEnabled) {
            repeatButton.setImageResource(R.drawable.repeat_focussed);
        } else {
            repeatButton.setImageResource(R.drawable.repeat);
        }
        if (shuffleEnabled) {
            shuffleButton.setImageResource(R.drawable.shuffle_focussed);
        } else {
            shuffleButton.setImageResource(R.drawable.shuffle);
        }

        // Determine the play state
        try {
            if (MainActivity.mediaPlayer != null) {
                // This reflects the shared player's real state, so reopening the screen during
                // playback shows pause.
                if (MainActivity.mediaPlayer.isPlaying()) {
                    playStopButton.setImageResource(R.drawable.pause);
                } else {
                    playStopButton.setImageResource(R.drawable.play);
                }
            }

            // Tracking also runs while paused, so a paused track still shows its position and
            // duration.
            if (MainActivity.mediaPlayer != null && (MainActivity.mediaPlayer.isPlaying() || MainActivity.isPaused)) {
                startProgressTracking();    //Starts progress tracking
            }
        } catch (Exception e) {
            // MediaPlayer.isPlaying can throw IllegalStateException in some player states, and
            // such a failure only skips the icon and tracking setup.
            Log.e(getActivity().getString(R.string.dir_name), "Error accessing mediaplayer instance in get_player_state:" + e);
        }

        //When playing downloaded files, hide the download buttons
        if (mode == 2) {
            // Downloaded files are already local, so the download button and its layout are
            // removed from the screen.
            downloadButton = (ImageButton) rootView.findViewById(R.id.download);
            downloadButton.setVisibility(View.GONE);
            LinearLayout downloadLayout = (LinearLayout) rootView.findViewById(R.id.download_layout);
            downloadLayout.setVisibility(View.GONE);
        }
    }

    /*================================================================================================================================================================
     * ****************************************************************Loads shuffle and repeat preferences************************************************************
     * ==============================================================================================================================================================*/

    public void loadPreferences() {
        // Both default to false when the app has never saved them.
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);

        repeatEnabled = settings.getBoolean("repeat", false);
        shuffleEnabled = settings.getBoolean("shuffle", false);
    }


    /*================================================================================================================================================================
     * ******************************************************Plays the selected track as soon as the player opens*************************************************************
     *==============================================================================================================================================================*/

    public void startPlaybackIfNeeded() {
        //Unless the player is only being reopened (mode 3), we start playing the track.
        if (mode != 3) {
            // The pause icon and cleared pause flag are set at once, before the track is prepared.
            // onPrepared starts the sound later.
            playCurrentTrack();
            playStopButton.setImageResource(R.drawable.pause);
            MainActivity.isPaused = false;
        } else {
            // From here on a reopened player acts as one opened from its track's origin, so Next,
            // a finished track, Set As and the download button keep to the list it came from.
            mode = MainActivity.mode;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /*================================================================================================================================================================
     *************************************************Marks the player as open********************************************************************
     * ==============================================================================================================================================================*/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Marks the player as opening while it is attached, and onDetach clears this. Resetting
        // detached lets the completion listener move on to the next track again.
        MainActivity.playerOpening = true;
        detached = false;  // Allows the completion listener to start playback of the next track.
    }

    /*================================================================================================================================================================
     *******************Called immediately after fragment is detached from view*****************************************************************************************
     *===============================================================================================================================================================*/

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving the player sets playerReady to true and marks the screen as closed. The detached
        // flag stops the completion listener from starting another track.
        MainActivity.playerReady = true;
        MainActivity.playerOpening = false;
        detached = true;
        // An interstitial is requested on leaving, and the listener shows it once it has loaded.
        interstitialAd = AdHelper.setUpAds(getActivity(), null);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdHelper.showInterstitialIfReady(getActivity(), interstitialAd);
            }
        });
    }

    /*================================================================================================================================================================
     ******************************Method to play the previous track**********************************************
     * ===============================================================================================================================================================*/

    public void playPrevious() {
        // Steps back one entry and wraps from the first to the last. With five entries, position 0
        // becomes 4.
        do {
            if (MainActivity.position > 0) {
                MainActivity.position--;
            } else {
                MainActivity.position = playlist.length - 1;
            }
        } while ((mode != 2) && (mode == 2) && (!playlist[MainActivity.position].endsWith(".mp3")));
        // The title always follows the new position. The track itself only restarts when one is
        // already loaded or playing, as MainActivity.isPlaying shows; otherwise only the label
        // changes.
        updateTitle();
        if (MainActivity.isPlaying) {
            playCurrentTrack();
        }
    }

    /*==============================================================================================================================================================
     *****************************Method to play the next track. Also takes care of shuffle functionality************************************************
     *=============================================================================================================================================================*/

    public void playNext() {
        // Without shuffle, the position moves forward and wraps from the last entry to 0. With
        // shuffle it is drawn uniformly from the whole list and may land on the current track
        // again.
        do {
            if (!shuffleEnabled) { // If shuffle is not enabled, we play next track linearly.
                if (MainActivity.position < playlist.length - 1) {
                    MainActivity.position++;
                } else {
                    MainActivity.position = 0;
                }
            } else {
                int min = 0;
                int max = playlist.length - 1;
                Random rand = new Random();
                // For a list of 5, max - min + 1 is 5, so nextInt returns 0 to 4 and adding min,
                // 0, keeps that range.
                MainActivity.position = rand.nextInt(max - min + 1) + min;
            }

        } while ((mode != 2) && (mode == 2) && (!playlist[MainActivity.position].endsWith(".mp3")));
        updateTitle();
        if (MainActivity.isPlaying) {
            playCurrentTrack();
        }
    }

    /*=====================================================================================================================
     ****************************Called when play-stop button is pressed and toggles playing, stopping and pausing***********
     * ===================================================================================================================== */

    public void togglePlayPause() {
        try {  // Determine the play state
            // This path pauses the track, keeps it loaded and records the pause, so updateControls
            // keeps tracking its position.
            if (MainActivity.mediaPlayer.isPlaying()) { // If player is playing, it pauses.
                MainActivity.mediaPlayer.pause();
                playStopButton.setImageResource(R.drawable.play);
                MainActivity.isPaused = true;
            } else if (!MainActivity.isPlaying) { //If a track is not being played, this part is executed.
                playCurrentTrack();
                MainActivity.isPaused = false;
            } else {//A track is loaded but paused or still preparing
                // Starting a player that is still preparing throws an error. The buffering bar
                // stays visible until 500 ms after onPrepared, so it serves as the ready signal.
                if (!bufferingProgress.isShown()) {//Don't start while the track is still buffering.
                    MainActivity.mediaPlayer.start();
                    playStopButton.setImageResource(R.drawable.pause);
                    MainActivity.isPaused = false;
                }
            }
        } catch (Exception e) {
            Log.e(getActivity().getString(R.string.dir_name), "Error accessing media player instance in handle_play_stop:" + e);
        }
    }

    /*=============================================================================================
     **************************Method to start playback of a new track******************************
     *=============================================================================================*/

    public void playCurrentTrack() {
        // The buffering indicators and the disabled seek bar stay in place until
        // startProgressTracking re-enables them 500 ms after playback begins, so the user cannot
        // seek an unprepared player.
        bufferingProgress.setVisibility(View.VISIBLE);
        bufferingText.setVisibility(View.VISIBLE);
        switch (mode) {
            case 1:
                prepareTrack();
                break;
            case 2:
                // Mode 2 plays the file name taken from the playlist itself. Every other mode goes
                // through prepareTrack, which may stream.
                playFile(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + playlist[MainActivity.position]);
                break;

            default:
                prepareTrack();
                break;
        }
        updateTitle();
        seekBar.setEnabled(false);
    }

    /*==================================================================================================================================================================
     **********************************************************Prepares a new track for playback******************************************************************************
     * ================================================================================================================================================================*/

    public void prepareTrack() {
        // A local copy wins over streaming. The file name comes from fileNames, the catalog's
        // titles, which is the name a download is saved under.
        if (isDefaultTrackDownloaded()) { //If a local copy named after the current position exists, we play it rather than streaming it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // On M and above the file cannot be read without storage access. Request code 4
                // comes back to onRequestPermissionsResult, which plays the same file.
                if (!hasPermissions(getActivity(), permissions)) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 4);
                } else {
                    playFile(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + fileNames[MainActivity.position]);
                }
            } else {
                playFile(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + fileNames[MainActivity.position]);
            }
        } else if (isNetworkAvailable()) { //Stream the requested song only if it has not been downloaded,
            try { //and download it while it is being streamed.
                // The URL is the playlist entry at the shared position.
                String url = playlist[MainActivity.position];
                Log.e("ContentValues", "url: " + url);
                // reset returns the shared player to its idle state, which setDataSource requires
                // after the player has already played.
                MainActivity.mediaPlayer.reset();
                MainActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                MainActivity.mediaPlayer.setDataSource(url);
                MainActivity.mediaPlayer.setOnPreparedListener(this);
                // prepareAsync returns at once, so the UI does not wait on the network, and
                // playback starts in onPrepared.
                MainActivity.mediaPlayer.prepareAsync();
                // isPlaying is set while the track is still preparing, which is why
                // togglePlayPause checks the buffering bar before calling start.
                MainActivity.isPlaying = true;
                playStopButton.setImageResource(R.drawable.pause);

                // A streamed track is also downloaded in the background. On M and above, request
                // code 3 first gets storage access.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!hasPermissions(getActivity(), permissions)) {
                        ActivityCompat.requestPermissions(getActivity(), permissions, 3);
                    } else {
                        executeDownload(false, 99);
                    }
                } else {
                    executeDownload(false, 99);
                }
            } catch (IOException exception) {
                // A bad URL leaves the play icon showing, while the buffering indicators stay
                // visible.
                Log.e(getActivity().getString(R.string.dir_name), "Error playing media");
                playStopButton.setImageResource(R.drawable.play);
            }
        } else {
            // No network: stop the media player and report the error.
            MainActivity.mediaPlayer.stop();
            playStopButton.setImageResource(R.drawable.play);
            showNetworkError();
        }
    }

    void showNetworkError() {
        // A plain dialog whose only button closes it and takes no other action.
        new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_error_outline_black_24dp)
                .setTitle("Network Error")
                .setMessage("Please check you internet connection")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /*===================================================================================================================================================================
     ****************************************************Plays the file according to the path given******************************************************************
     * ==================================================================================================================================================================*/

    public void playFile(String filePath) {
        // Same steps as the streaming branch of prepareTrack, without the stream type or a
        // background download. setDataSource throws IOException for a path that cannot be opened.
        try {
            Log.e("ContentValues", "filePath: " + filePath);
            MainActivity.mediaPlayer.reset();
            MainActivity.mediaPlayer.setDataSource(filePath);
            MainActivity.mediaPlayer.setOnPreparedListener(this);
            MainActivity.mediaPlayer.prepareAsync();
            // As with streaming, the loaded flag is set before the player is prepared.
            MainActivity.isPlaying = true;
            playStopButton.setImageResource(R.drawable.pause);


        } catch (IOException e) {
            Log.e(getActivity().getString(R.string.dir_name), "Error playing media");
            playStopButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * Called when file has been prepared by MediaPlayer.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // adCounter belongs to this fragment instance, so it restarts at 0 whenever the player is
        // created again. With the reset below, AdHelper.setUpAds runs on every third prepared
        // track: the third, sixth, ninth and so on, but only while this fragment is added, as a
        // fragment that was left has no activity to show an ad in.
        adCounter++;
        if (adCounter >= 3 && isAdded()) {
            adCounter = 0;

            interstitialAd = AdHelper.setUpAds(getActivity(), null);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    AdHelper.showInterstitialIfReady(getActivity(), interstitialAd);
                }
            });
        }
        // start runs only after preparation has finished. Progress tracking begins only if the
        // player really reports playing.
        player.start();
        if (player.isPlaying()) {
            startProgressTracking();
        }
    }

    /*=======================================================================================
     ***********Called the very first time to start both tracking, displaying and resuming*****
     * ======================================================================================*/

    public void startProgressTracking() {
        // A fragment that was left has already removed its loop in onPause, onStop and onDestroy,
        // so it must not start another one when a late onPrepared reaches it.
        if (MainActivity.mediaPlayer != null && isAdded()) {
            // Both the duration and the position are in milliseconds, and the seek bar's maximum
            // uses the same unit as the loop's setProgress.
            startText.setText(formatTime(MainActivity.mediaPlayer.getCurrentPosition()));
            endText.setText(formatTime(MainActivity.mediaPlayer.getDuration()));
            seekBar.setMax(MainActivity.mediaPlayer.getDuration());
            // The old runnable's pending ticks are removed, it is posted once, and the fields are
            // replaced just after. Its first tick then reposts the new runnable on the new
            // handler, so the loop does not run twice.
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 0);
            initProgressUpdater();

            // The 500 ms delay lets the first progress ticks land before the buffering indicators
            // are hidden and seeking is allowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bufferingText.setVisibility(View.INVISIBLE);
                    bufferingProgress.setVisibility(View.INVISIBLE);
                    seekBar.setEnabled(true);
                } //Makes the buffering texts and icons disappear , and makes seek bar active
            }, 500);
        }
    }

    /*=====================================================================================================================================================================
     * ***********************************************************Formats the time in milliseconds to readable format******************************************************
     * ====================================================================================================================================================================*/

    public String formatTime(int millis) {
        String output = "";
        // Example: 3,723,000 ms gives 1 hour, 2 minutes, 3 seconds and prints "1:02:03". 65,000
        // ms prints "1:05". Seconds are zero-padded, minutes too after an hour part, and the hour
        // part appears only when at least one full hour has passed.
        int hours = millis / (1000 * 60 * 60);
        int minutes = (millis % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (millis % (1000 * 60 * 60)) % (1000 * 60) / 1000;

        if (hours > 0) {
            // With an hour part, minutes under 10 get a leading zero, so 3,723,000 ms prints
            // 1:02:03 and not 1:2:03.
            output = hours + ":" + (minutes < 10 ? "0" : "");
        }

        output += minutes + ":";

        if (seconds < 10) {
            output += "0" + seconds;
        } else {
            output += "" + seconds;
        }
        return output;
    }

    /*=======================================================================================================================
     **********************************************************Shows the download dialog******************************************
     * ==================================================================================================================== */

    public void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The message asks about cancelling while a download runs and about downloading otherwise.
        // Yes always calls startDownload, which does whichever of the two matches the downloading
        // flag. No only closes the dialog.
        builder.setMessage(downloading ? R.string.dialog_cancel : R.string.dialog_dwnld)
                .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startDownload(false, 99);
                    }
                })
                .setNegativeButton(R.string.choice_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setTitle(R.string.dwnld);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /* ===========================================================================================================================
     ********************************************************Starts a download, or cancels the one already started******************************************
     * ========================================================================================================================== */

    public void startDownload(boolean saveAndApply, int callingMethod) {
        // The no-network check comes first, so even a cancel needs a connection. A second call
        // while downloading only clears the flags and restores the download icon, and a first call
        // switches the icon to close before the download starts.
        if (!isNetworkAvailable()) {
            Toast.makeText(getActivity(), R.string.net_err, Toast.LENGTH_SHORT).show();
        } else if (downloading) {
            MainActivity.playerReady = true;
            downloading = false;
            downloadButton.setImageResource(R.drawable.ic_file_download_black_24dp);
        } else {
            downloadButton.setImageResource(R.drawable.ic_close_black_24dp);
            downloading = true;
            executeDownload(saveAndApply, callingMethod);
        }
    }

    /* ===========================================================================================================================
     *******************************************************Executes download********************************************************
     *===========================================================================================================================*/

    public void executeDownload(boolean saveAndApply, int callingMethod) {
        // The file check only runs once storage access is known. A copy already on disk shows a
        // toast naming the folder, resets the button and flag, and starts no task.
        if (storagePermitted) {
            if (isTrackDownloaded()) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.file_exists) + getActivity().getString(R.string.dir_name), Toast.LENGTH_SHORT).show();
                downloadButton.setImageResource(R.drawable.ic_file_download_black_24dp);
                downloading = false;
                return;
            }
        }
        // Each call builds a new, indeterminate dialog that cannot be dismissed. It is stored in
        // the static field so the download button can show it again.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getResources().getString(R.string.download));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        //Each of the first nine positions keeps its own task so that it can be cancelled
        if (MainActivity.position == 0) {
            // Each task gets the activity, category, position, dialog, tone flag, download button
            // and caller code. Position 0 is kept in its own slot.
            downloadTask0 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 1) {
            downloadTask1 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 2) {
            downloadTask2 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 3) {
            downloadTask3 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 4) {
            downloadTask4 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 5) {
            downloadTask5 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 6) {
            downloadTask6 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 7) {
            downloadTask7 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else if (MainActivity.position == 8) {
            downloadTask8 = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        } else {
            // Every position from 9 up shares this slot.
            defaultDownloadTask = new SongDownloadTask(getActivity(), MainActivity.category, MainActivity.position, progressDialog, saveAndApply, downloadButton, callingMethod).execute();
        }
    }

    /*===================================================================================================================================================================
     *******************************************************************Cancels active downloads**************************************************************************
     * =================================================================================================================================================================*/

    public static void cancelDownloads(Context context) {
        // Only tasks still RUNNING are cancelled, and their partly written file is deleted. The
        // file is looked up in the row of SongCatalog.songTitles that the tasks are started with,
        // at that task's position.
        if (downloadTask0 != null && downloadTask0.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the task's thread, and the partly written file is deleted
            // afterwards.
            downloadTask0.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][0]);
            file.delete();
        }
        if (downloadTask1 != null && downloadTask1.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask1.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][1]);
            file.delete();
        }
        if (downloadTask2 != null && downloadTask2.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask2.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][2]);
            file.delete();
        }
        if (downloadTask3 != null && downloadTask3.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask3.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][3]);
            file.delete();
        }
        if (downloadTask4 != null && downloadTask4.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask4.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][4]);
            file.delete();
        }
        if (downloadTask5 != null && downloadTask5.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask5.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][5]);
            file.delete();
        }
        if (downloadTask6 != null && downloadTask6.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask6.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][6]);
            file.delete();
        }
        if (downloadTask7 != null && downloadTask7.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask7.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][7]);
            file.delete();
        }
        if (downloadTask8 != null && downloadTask8.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask8.cancel(true);
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][8]);
            file.delete();
        }
        if (defaultDownloadTask != null && defaultDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            defaultDownloadTask.cancel(true);
            // Positions from 9 up have no fixed slot, so the file index is read back from the
            // task's own songIndex field.
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][((SongDownloadTask) defaultDownloadTask).songIndex]);
            file.delete();
        }
    }

    /*====================================================================================================================================================
     *******************************************************Displays set_as dialog**********************************************************************
     =====================================================================================================================================================*/

    public void showSetAsDialog() {
        // The order of these entries fixes the which values below: 0 is the ringtone, 1 the SMS or
        // notification tone and 2 the alarm.
        CharSequence[] setAsList = {"Phone Ringtone", "SMS tone", "Default Alarm Tone"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Set As");
        builder.setItems(setAsList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // A file already on disk is applied at once. Otherwise startDownload gets
                        // true and the choice index, so the download knows which tone to set.
                        if (isTrackDownloaded()) {
                            setAsRingtone();
                        } else {
                            startDownload(true, which);
                        }
                        break;

                    case 1:
                        if (isTrackDownloaded()) {
                            setAsNotification();
                        } else {
                            startDownload(true, which);
                        }
                        break;
                    case 2:
                        if (isTrackDownloaded()) {
                            setAsAlarm();
                        } else {
                            startDownload(true, which);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /*==================================================================================================================================================================
     ******************************************************Checks if the device has network connectivity******************************************************************
     * =================================================================================================================================================================*/

    public boolean isNetworkAvailable() {
        // The result is true when any network reports CONNECTED, and false when there is no
        // connectivity service or no network info.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfoArray = cm.getAllNetworkInfo();
            if (networkInfoArray != null) {
                for (NetworkInfo networkInfo : networkInfoArray) {
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*==================================================================================================================================================================
     *************************************************Checks ifthe track has been downloaded***************************************************************************
     * ================================================================================================================================================================*/

    public boolean isTrackDownloaded() {
        File downloadFile;
        // In mode 2 the playlist already holds file names from the download folder. Other modes
        // map category and position to a catalog title.
        if (mode == 2) {
            downloadFile = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + playlist[MainActivity.position]);
        } else {
            downloadFile = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + SongCatalog.songTitles[MainActivity.category][MainActivity.position]);
        }
        // Only existence is checked, so a partly written file counts as downloaded.
        if (downloadFile.exists()) {
            return true;
        }
        return false;
    }

    /*==================================================================================================================================================================
     *****************************************************Checks if default file has been downloaded****************************************************************
     * ================================================================================================================================================================*/

    public boolean isDefaultTrackDownloaded() {
        // fileNames is the catalog's title row, so outside mode 2 this agrees with
        // isTrackDownloaded.
        File defaultDownload = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name) + File.separator + fileNames[MainActivity.position]);
        if (defaultDownload.exists()) {
            return true;
        }
        return false;
    }

    /*==================================================================================================================================================================
     ****************************************************Returns list of downloaded files********************************************************************************
     * ================================================================================================================================================================*/

    public ArrayList<String> listDownloadedFiles() {
        ArrayList<String> files = null;

        try {
            File downloadDir = new File(Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name));
            if (!downloadDir.exists()) {
                // A missing folder gives an empty list, as the callers read its size.
                return new ArrayList<String>();
            }
            // listFiles returns null when the path is not a readable directory. f.length then
            // throws, the inner catch logs it, and the list stays empty.
            File[] f = downloadDir.listFiles();
            files = new ArrayList<String>();

            try {
                if (f.length > 0) {
                    for (File file : f) {
                        // Every entry is added, with no filter on file type.
                        files.add(file.getName());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /*==================================================================================================================================================================
     ****************************************************Called when setting ringtone*************************************************************************************
     * ================================================================================================================================================================*/

    public void setAsRingtone() {
        String basePathDir = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
        // The file name follows the same rule as isTrackDownloaded: the playlist entry in mode 2
        // and the catalog title otherwise.
        String title = mode == 2 ? playlist[MainActivity.position] : SongCatalog.songTitles[MainActivity.category][MainActivity.position];
        File soundFile = new File(basePathDir, title);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The row is flagged only as a ringtone, so it does not appear as music, as a notification
        // tone or as an alarm.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri setRingtone = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            // Any existing MediaStore row for this path is deleted first, so the insert does not
            // create a second entry for the same file.
            getActivity().getContentResolver().delete(setRingtone, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
            Uri newSetUri = getActivity().getContentResolver().insert(setRingtone, values);
            // Changing the default tone needs the write-settings access that requestWriteSettings
            // asked for. Any failure is logged and shows no toast.
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, newSetUri);
            Toast.makeText(getActivity(), getActivity().getString(R.string.ring_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
        }
    }

    /*==================================================================================================================================================================
     ****************************************************Called when setting notification tone*****************************************************************************
     * ================================================================================================================================================================*/

    public void setAsNotification() {
        String basePathDir = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
        // The file name follows the same mode rule as setAsRingtone.
        String title = mode == 2 ? playlist[MainActivity.position] : SongCatalog.songTitles[MainActivity.category][MainActivity.position];
        File soundFile = new File(basePathDir, title);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        // Here only the notification flag is set.
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri setRingtone = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            getActivity().getContentResolver().delete(setRingtone, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
            Uri newUri = getActivity().getContentResolver().insert(setRingtone, values);
            // The new row becomes the default notification sound, which is the SMS tone choice in
            // the Set As list.
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, newUri);
            Toast.makeText(getActivity(), getActivity().getString(R.string.sms_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
        }
    }

    /*==================================================================================================================================================================
     *******************************************************Sets alarm tone********************************************************************************************
     * ================================================================================================================================================================*/

    public void setAsAlarm() {
        String basePathDir = Environment.getExternalStorageDirectory() + File.separator + getActivity().getString(R.string.dir_name);
        // The file name follows the same mode rule as setAsRingtone.
        String title = mode == 2 ? playlist[MainActivity.position] : SongCatalog.songTitles[MainActivity.category][MainActivity.position];
        File soundFile = new File(basePathDir, title);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.ARTIST, getActivity().getString(R.string.dir_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        // Here only the alarm flag is set.
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        try {
            Uri setRingtone = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
            getActivity().getContentResolver().delete(setRingtone, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
            Uri newUri = getActivity().getContentResolver().insert(setRingtone, values);
            // The new row becomes the default alarm sound. As in the other setters, a failure is
            // only logged.
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, newUri);
            Toast.makeText(getActivity(), getActivity().getString(R.string.alarm_set), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("saving.error", e.toString());
        }
    }

    /*=================================================================================================================================================================
     *********Starts and stops the progress updates along with the fragment's lifecycle*************************
     * ===============================================================================================================================================================*/

    @Override
    public void onResume() {
        super.onResume();
        // This restarts the progress loop that onPause removed. The loop reads the shared player's
        // position even when nothing is playing.
        handler.post(progressUpdater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("ContentValues", "onDestroy: ");
        // Each of onPause, onStop and onDestroy removes the loop, so no tick can run on views that
        // are being torn down.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("ContentValues", "onStop: ");
        handler.removeCallbacks(progressUpdater);

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("ContentValues", "onPause: ");
        handler.removeCallbacks(progressUpdater);
    }

    /*==================================================================================================================================================================
     *********Called when a file playback is done. This is a callback provided by media player for when playback finishes******************************************************
     * ===============================================================================================================================================================*/

    class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // With repeat on, the position stays the same and the same track plays again.
            playStopButton.setImageResource(R.drawable.play);
            if (!repeatEnabled) {
                if (shuffleEnabled) {
                    int min = 0;
                    int max = playlist.length - 1;
                    Random rand = new Random();
                    // Shuffle picks uniformly from the whole playlist. For a list of 4 this is
                    // nextInt(4), giving 0 to 3.
                    MainActivity.position = rand.nextInt(max - min + 1) + min;
                } else {
                    // Without shuffle, the position moves forward and wraps to 0 after the last
                    // entry.
                    if (MainActivity.position < playlist.length - 1) {
                        MainActivity.position++;
                    } else {
                        MainActivity.position = 0;
                    }
                }
            }
            // After the position has moved, the next track only plays while a player instance is
            // attached. The position still changes when it is not.
            if (!detached) //Don't start the next track once the player is detached.
            {
                playCurrentTrack();
            }
        }
    }


    /*==================================================================================================================================================================
     ********Called when we click 'SetAs' button.*****************************************************************************************************************************
     * ===============================================================================================================================================================*/

    class RingtoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The chain runs from storage access (code 2) to write-settings access and then to the
            // Set As choices. Each step that is already granted is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!hasPermissions(getActivity(), permissions)) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 2);
                } else {
                    requestWriteSettings();
                }
            } else {
                requestWriteSettings();
            }
        }
    }

    /*==================================================================================================================================================================
     **********Called when user clicks the download button************************************************************************************************************************
     * ===============================================================================================================================================================*/

    class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // While a download runs, canStartDownload is false, and this shows its progress dialog
            // again instead of starting a new one.
            if (canStartDownload) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!hasPermissions(getActivity(), permissions)) {
                        // Request code 1 returns to onRequestPermissionsResult, which opens the
                        // same download dialog once access is granted.
                        ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                    } else {
                        storagePermitted = true;
                        showDownloadDialog();
                    }
                } else {
                    storagePermitted = true;
                    showDownloadDialog();
                }
            } else {
                // The dialog is only shown if it is not already showing.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                    storagePermitted = true;
                }
            }
        }
    }

    /*=================================================================================================================================================================
     ********************************Called when clicked on shuffle button************************************************************************************************
     ===============================================================================================================================================================*/

    class ShuffleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Toggling swaps the icon and saves the choice at once, so a new player instance
            // restores it.
            shuffleEnabled = !shuffleEnabled;
            if (shuffleEnabled) {
                shuffleButton.setImageResource(R.drawable.shuffle_focussed);
            } else {
                shuffleButton.setImageResource(R.drawable.shuffle);
            }
            savePreferences();
        }
    }

    /*===================================================================================================================================================================
     **********************************Called when clicked on repeat button*************************************************************************************************
     * =================================================================================================================================================================*/

    class RepeatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Toggling swaps the icon and saves the choice. The new value takes effect at the next
            // track completion.
            repeatEnabled = !repeatEnabled;
            if (repeatEnabled) {
                repeatButton.setImageResource(R.drawable.repeat_focussed);
            } else {
                repeatButton.setImageResource(R.drawable.repeat);
            }
            savePreferences();
        }
    }

    /*==============================================================================================================================================================
     ********************************Called when clicked on next button***********************************************************************************************
     * =============================================================================================================================================================*/

    class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Next and Previous only restart playback if a track is already loaded.
            playNext();
        }
    }

    /*=============================================================================================================================================================
     ********************************Called when clicked on previous button******************************************************************************************
     * =============================================================================================================================================================*/

    class PreviousClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playPrevious();
        }
    }

    /*===========================================================================================================================================================
     *********************************Called when clicked on play/stop button****************************************************************************************
     * ===========================================================================================================================================================*/

    class PlayStopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // All three play, pause and resume cases are handled inside togglePlayPause.
            togglePlayPause();
        }
    }
}
