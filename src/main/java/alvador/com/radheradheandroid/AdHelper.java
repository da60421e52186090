/*
 * Wraps two ad libraries behind static helpers that activities call. setUpAds hides a Google
 * banner until its first ad loads and builds a Google interstitial that reloads itself after every
 * close, so showInterstitialIfReady can show it once a load has finished. showBannerAd and
 * showInterstitialAd use the Facebook Audience Network instead: the banner is added to the layout
 * with id adLayout, and the interstitial shows itself as soon as it loads. promptWriteSettings
 * stands apart: on API 23 and up it asks the user for system-settings write access, which setting
 * a default ringtone needs.
 */
package alvador.com.radheradheandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.androiplus.radheradhe.jigneshdada.bhajan.R;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {

    static int adCounter = 0;

    /**
     * Returns the interstitial so the caller can keep it and pass it to showInterstitialIfReady
     * later. A null adView skips the banner part, and only the interstitial is set up.
     */
    public static InterstitialAd setUpAds(final Activity context, final AdView adView){
        if(adView!=null){
            // Hidden first so the empty banner takes no layout space until the listener below
            // makes it visible on its first loaded ad.
            adView.setVisibility(View.GONE);
            // add adview request
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("F275F20BF56A709BB95A2587580768E0").addTestDevice("D00FE9BAAB8B0924C4758AEC04803210").build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
        final InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.inter_ad_unit_id));
        // Starting a new load whenever the ad is closed keeps a fresh ad coming for the next
        // showInterstitialIfReady call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the interstitial ad is closed.
                requestInterstitial(interstitialAd);
            }
        });
        requestInterstitial(interstitialAd);

        return interstitialAd;
    }

    /**
     * Builds a new request with the same test devices as setUpAds and starts an asynchronous load;
     * it is used both for the first load and after each close.
     */
    public static void requestInterstitial(InterstitialAd interstitialAd){
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("D00FE9BAAB8B0924C4758AEC04803210").addTestDevice("F275F20BF56A709BB95A2587580768E0").build();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns quietly when either argument is null or no ad has finished loading, so callers need
     * no checks of their own.
     */
    public static void showInterstitialIfReady(final Activity context, final InterstitialAd interstitialAd){
        if(context == null || interstitialAd == null)
            return;
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    public static void promptWriteSettings(final Activity context){
        // ask for the required permission, required only for API >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable, so back or an outside tap cannot close it and the user
            // must choose allow or deny.
            builder.setCancelable(false);
            builder.setMessage(context.getResources().getString(R.string.ringtone_dialog));

            builder.setPositiveButton(context.getResources().getString(R.string.allow), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // launch system screen to enable this
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()));
                    // Request code 200 is what the activity's onActivityResult receives after the
                    // settings screen closes; nothing here reads whether access was granted.
                    context.startActivityForResult(intent, 200);
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.deny), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public static void showFacebookBanner(final Activity activity, final LinearLayout adLayout){
        // Each call builds a new height-50 banner from the facebook_banner placement id and
        // appends it to adLayout, so two calls add two banners.
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity, activity.getResources().getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);

        // Add the ad view to your activity layout
        adLayout.addView(adView);

        // Request an ad
        adView.loadAd();

    }

    public static void showFacebookInterstitial(final Activity activity){
        // Each call creates and loads its own interstitial, with no ready check. The listener
        // shows it from onAdLoaded, so it can appear well after this method returns.
        final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(activity, activity.getResources().getString(R.string.facebook_interstitialAds));
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
                Log.e("Constraints", "onInterstitialDisplayed: ");
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
                Log.e("Constraints", "onInterstitialDismissed: ");
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Errors are only logged; no ad is shown and nothing retries.
                Log.e("Constraints", "onError: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Constraints", "Interstitial ad is loaded and ready to be displayed!");
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // Interstitial ad clicked
                Log.d("Constraints", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // Interstitial ad impression logged
                Log.d("Constraints", "Interstitial ad impression logged!");
            }

        });
        interstitialAd.loadAd();

    }

    public static void showBannerAd(Activity activity){
        // The activity's layout must contain a LinearLayout with id adLayout, or the cast or
        // addView fails.
        showFacebookBanner(activity, (LinearLayout)activity.findViewById(R.id.adLayout));
    }


    public static void showInterstitialAd(Activity activity){
        // Goes to the Facebook path, not to the Google interstitial built by setUpAds.
        showFacebookInterstitial(activity);
    }



}
