/*
 * Hosts one content container and swaps fragments in it: the bhajan list, the downloads list and
 * the media player. List taps arrive through the two listener interfaces. They store the chosen
 * position and a mode (1 for the bundled list, 2 for downloads) in public static fields, then push
 * a MediaplayerFragment onto the back stack. The action-bar player item opens a player with MODE 3
 * instead. Because the static fields live at class level, onDestroy releases the shared
 * MediaPlayer and resets them. Permission and activity results meant for the player are forwarded
 * to the fragment in the container.
 */
package alvador.com.radheradheandroid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;
import com.onesignal.OneSignal;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        J_A_AudioListFragment.OnAudioSelectedListener,
        J_A_DownloadsFragment.OnDownloadSelectedListener{

    /**
     * Set to 1 or 2 by the list callbacks and reset to 0 in onDestroy. The player item path puts
     * MODE 3 only in its bundle and leaves this field unchanged.
     */
    public static int mode;
    public static int position;
    public static int category;
    /**
     * While this is true, clicks on the player action-bar item are ignored; nothing in this class
     * sets it.
     */
    public static boolean playerOpening;
    /**
     * Being static, the player outlives any one activity instance, which is why onDestroy releases
     * it and nulls the field.
     */
    public static MediaPlayer mediaPlayer;
    public static boolean isPlaying;
    public static boolean isPaused;
    public static boolean playerReady;
    /**
     * Null until onCreateOptionsMenu runs, which comes after onCreate and after a restored player
     * screen has made its view; the code that can run before it checks for null.
     */
    static MenuItem playerMenuItem;
    /**
     * Counts navigation selections, including the one onCreate makes itself. Every third selection
     * shows an interstitial and resets the count.
     */
    int navClickCount = 0;

    /**
     * Opens the player for a row of the bundled list. The position and mode 1 are stored
     * statically and the same mode goes in the MODE argument. The player then replaces the
     * container with a slide animation and is added to the back stack, so Back returns to the
     * list.
     */
    @Override
    public void onAudioSelected(int category, int position) {
        MainActivity.position = position;
        mode = 1;
        MediaplayerFragment mediaplayerFragment = new MediaplayerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("MODE", 1);
        mediaplayerFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.container, mediaplayerFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Gates onFileSelected: while this is false, taps in the downloads list open nothing.
     */
    boolean playbackEnabled = true;
    @Override
    public void onFileSelected( ArrayList<String> fileNames, int position ){

        // Follows the same sequence as onAudioSelected but with mode 2. Only the index is stored
        // here; the file-name list is not kept by this method.
        if(playbackEnabled) {

            MainActivity.position = position;
            mode = 2;
            MediaplayerFragment mediaplayerFragment = new MediaplayerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("MODE", 2);
            mediaplayerFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.container, mediaplayerFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Push notifications are set up before the UI work below. Notifications arriving while the
        // app is in front are shown as system notifications, and the subscription is dropped when
        // the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        AdHelper.showBannerAd(this);
        AdHelper.showInterstitialAd(this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home button to the drawer, and syncState draws its icon to
        // match the drawer's current state.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(R.id.nav_bhajans);

        // The bhajan item is checked and its handler called directly so the list is the first
        // screen shown. This call also counts as the first navigation click.
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_bhajans);
        onNavigationItemSelected(menuItem);

        AdHelper.promptWriteSettings(this);

        Log.e("MAin", "name: "+"https://play.google.com/store/apps/details?id=" + this.getPackageName());


        requestStoragePermission();
    }

    void requestStoragePermission() {
        // Storage permission is requested at run time only on API 23 and up. Code 112 is the value
        // onRequestPermissionsResult matches for this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

            int permsRequestCode = 112;
            if (!hasPermissions(this, perms)) {
                ActivityCompat.requestPermissions(this, perms, permsRequestCode);
            }
        }
    }

    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        // player requests are handed on to the player fragment
        switch (permsRequestCode){
            // Codes 1 to 4 all take the same path: the fragment in the container receives the
            // result only if one is present.
            case 1:{

                MediaplayerFragment mediaplayerFragment =
                        (MediaplayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (mediaplayerFragment != null) {
                    mediaplayerFragment.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                }
                break;
            }
            case 2:{

                MediaplayerFragment mediaplayerFragment =
                        (MediaplayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (mediaplayerFragment != null) {
                    mediaplayerFragment.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                }
                break;
            }
            case 3:{

                MediaplayerFragment mediaplayerFragment =
                        (MediaplayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (mediaplayerFragment != null) {
                    mediaplayerFragment.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                }
                break;
            }
            case 4:{
                MediaplayerFragment mediaplayerFragment =
                        (MediaplayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (mediaplayerFragment != null) {
                    mediaplayerFragment.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                }
                break;
            }
            // The storage request's result arrives here, but a grant triggers nothing further.
            case 112:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                }
                break;
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23, or with a null
     * context or list, it returns true without checking. For example, {WRITE_EXTERNAL_STORAGE} not
     * yet granted on API 23 gives false, so the request is made.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // Only request code 2 is passed on to the fragment in the container; other codes stop at
        // the superclass call.
        switch (req) {
            case 2:
                MediaplayerFragment mediaplayerFragment =
                        (MediaplayerFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (mediaplayerFragment != null) {
                    mediaplayerFragment.onActivityResult(req, res, data);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the Back press and only closes; the back stack is left untouched.
        if (drawer.isDrawerOpen( GravityCompat.START)) {
            drawer.closeDrawer( GravityCompat.START);
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            // Leaving the player makes the action-bar player item visible again before the back
            // stack pops, so the player can be reopened from the screen it returns to.
            if(f instanceof MediaplayerFragment) {
                playerMenuItem.setVisible(true);
                super.onBackPressed();
            }
            else
                super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("MAinActivity", "onStopMAinActivity: ");

        // The same check runs again in onDestroy, so cancelDownloads can be called on both
        // callbacks while canStartDownload stays false.
        if(!MediaplayerFragment.canStartDownload)
            MediaplayerFragment.cancelDownloads(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.e("MAinActivity", "onDestroyMAinActivity: ");

        if(!MediaplayerFragment.canStartDownload)
            MediaplayerFragment.cancelDownloads(this);

        try{
            // Releasing frees the player's native resources. Nulling the static field and clearing
            // the flags, position and mode keeps a later activity instance from treating the
            // released player as current.
            if(mediaPlayer!=null) {
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
                isPaused = false;
                position = 0;
                mode = 0;
            }
        } catch (Exception e){
            Log.e(this.getString(R.string.dir_name), "Error accessing media player instance in MainActivity onDestroy:" + e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The reference is kept so onBackPressed and the navigation handler can make the item
        // visible again.
        playerMenuItem = menu.findItem(R.id.player);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Both branches return true, marking the click handled. The else branch pushes a MODE
            // 3 player onto the back stack the same way the list taps do, but leaves the static
            // mode and position as they are.
            case R.id.player:
                if (playerOpening) {
                    // player is already opening, ignore the click
                    return true;
                } else {

                    MediaplayerFragment mediaplayerFragment = new MediaplayerFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("MODE", 3);
                    mediaplayerFragment.setArguments(bundle);

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                    transaction.replace(R.id.container, mediaplayerFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                    return true;
                }

            case R.id.share_app:
                shareApp();
                return true;

            case R.id.more_apps:
                openDeveloperPage();
                return true;
            case R.id.rate_us:
                rateApp();
                return true;

        }


        // Items not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public void rateApp(){
        // The store link is built from the running package name, so it always points at the
        // installed app's own listing.
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToMarket);
    }

    public void  openDeveloperPage(){
        Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en");
        Intent goToDeveloper = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(goToDeveloper);
    }

    public void sendFeedback(){
        // SENDTO with a mailto: URI directs the intent to mail apps. The address, a subject taken
        // from app_name and the body are added as extras.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setType("message/rfc822");
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{"feedback@mail.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,  getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hello, \n\n Please attach your music file that you" +
                " want to play this app or You can also paste the audio link below.\n\n Thank your for " +
                "contacting us!\n\n We appriciate your interest in our app and we will work on your " +
                "suggestion.\n\nThank you\n Example Studio");
        startActivity(sendIntent);
    }

    public void shareApp() {
        String para1 =
                "Hey!\n\nCheckout new Devotional app !",
        para2 = "It provides " + getResources().getString(R.string.app_name) +
                " with HD Audio support !";
        String para3 = "Get blessed using this app !\n\nThank You !";

        // Joins the three paragraphs with blank lines, then appends the app name and its store
        // link as the last two lines.
        String content = para1 + "\n\n" + para2 + "\n\n" + para3;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                content + "\n\n" + getResources().getString(R.string.app_name) + "\n" +
                        "https://play.google.com/store/apps/details?id=" + this.getPackageName());

        startActivity(sharingIntent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The item is made checkable first so that setChecked can highlight it, including items
        // that only launch other apps.
        item.setCheckable(true);
        item.setChecked(true);

        FragmentManager fragmentManager = getSupportFragmentManager();

            // Every third selection shows an interstitial, just as every third tap does in the
            // audio list.
            navClickCount++;
            if(navClickCount==3)
            {
                navClickCount=0;
                AdHelper.showInterstitialAd(this);
            }

            switch (id){
                case R.id.nav_bhajans:
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

                    // When the player is showing, its action-bar item is made visible again before
                    // the player is popped.
                    if(f instanceof MediaplayerFragment && playerMenuItem != null) {
                        playerMenuItem.setVisible(true);
                    }

                    fragmentManager.popBackStack();//clear previous fragment on backstack
                    fragmentManager.popBackStack();//clear MediaplayerFragment on backstack

                    // popBackStack only queues the pops, and they run before this replace when the
                    // queued operations execute. As a result, up to two entries are removed before
                    // the fresh list takes the container.
                    J_A_AudioListFragment j_a_audioListFragment = new J_A_AudioListFragment();
                    fragmentManager.beginTransaction().replace(R.id.container, j_a_audioListFragment).commit();
                    break;

                case R.id.nav_downloads:
                    Fragment f2 = getSupportFragmentManager().findFragmentById(R.id.container);

                    if(f2 instanceof MediaplayerFragment) {
                        playerMenuItem.setVisible(true);
                    }

                    // Uses the same two pops as the bhajan case, then shows a fresh downloads
                    // screen, which reloads its files in onStart.
                    fragmentManager.popBackStack();
                    fragmentManager.popBackStack();
                    J_A_DownloadsFragment j_a_downloadsFragment = new J_A_DownloadsFragment();
                    fragmentManager.beginTransaction().replace(R.id.container, j_a_downloadsFragment).commit();

                    break;

                // The remaining items launch other apps and leave the container unchanged.
                case R.id.nav_feedback:
                    sendFeedback();
                    break;

                case R.id.rate_us:
                    rateApp();
                    break;

                case R.id.more_apps:
                    openDeveloperPage();
                    break;
            case R.id.share_app:
                shareApp();
                break;

            }
            // The drawer closes for every item, and returning true keeps the item shown as
            // selected.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
             drawer.closeDrawer(GravityCompat.START);
                return true;

    }
}
