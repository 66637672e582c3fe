/*
 * Gates all ad display on the age category kept by AgeGate, so only users recorded as adults see a
 * banner, the privacy options form or the rewarded-ad offer before news articles. The banner path
 * requests a consent update, then initializes Mobile Ads once per container and inserts an
 * adaptive AdView sized to it; destroyBanner later releases that view. The article path counts
 * views in SharedPreferences and asks NewsOfferwallAccess whether to prompt. If it should, it
 * loads a rewarded ad and shows a dialog, and each outcome runs the continuation at most once.
 * Unrewarded outcomes store an ignore threshold, while an earned reward stores a deadline.
 */
package pt.inicial11.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

final class Ads {
    /**
     * One preferences file holds the article view counter, the reward deadline and the ignore
     * threshold, and the offerwall decision reads all three together.
     */
    private static final String ACCESS_PREFS = "news_rewarded_access";
    private static final String NEWS_PAGE_VIEWS = "news_page_views";
    private static final String REWARD_UNTIL = "reward_until";
    private static final String IGNORE_THROUGH = "ignore_through";
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private Ads() {}

    /**
     * For adults, a load is attempted on three paths: after the consent form is handled, after the
     * consent update fails, and right away when consent from an earlier session already allows
     * ads. The tag guard in initializeAndLoad keeps these paths from loading more than one banner.
     */
    static void attachBanner(Activity activity, LinearLayout container) {
        if (!AgeGate.allowsAds(activity)) {
            container.setVisibility(View.GONE);
            return;
        }
        ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();
        consentInfo.requestConsentInfoUpdate(activity, parameters,
            () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                formError -> {
                    if (consentInfo.canRequestAds()) {
                        initializeAndLoad(activity, container);
                    }
                }),
            formError -> {
                if (consentInfo.canRequestAds()) {
                    initializeAndLoad(activity, container);
                }
            });
        if (consentInfo.canRequestAds()) {
            initializeAndLoad(activity, container);
        }
    }

    /**
     * The tag is set before the asynchronous initialization, so later calls return at once; any
     * other use of this container's tag would also block the banner.
     */
    private static void initializeAndLoad(Activity activity, LinearLayout container) {
        if (container.getTag() != null) return;
        container.setTag(Boolean.TRUE);
        MobileAds.initialize(activity, initializationStatus ->
            container.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                int widthPixels = container.getWidth() > 0
                    ? container.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
                float density = activity.getResources().getDisplayMetrics().density;
                // Pixels are converted to dp and then clamped at 320: 1080 px at density 2.75
                // gives 393 dp, while 600 px at density 2 gives 300, which is raised to 320.
                int adWidth = Math.max(320, Math.round(widthPixels / density));
                AdView adView = new AdView(activity);
                adView.setAdUnitId(activity.getString(R.string.admob_banner_id));
                adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth));
                // Clearing the container leaves the AdView as child 0, which is the only child
                // destroyBanner checks.
                container.removeAllViews();
                container.addView(adView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                container.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            }));
    }

    static void showPrivacyOptions(Activity activity) {
        if (!AgeGate.allowsAds(activity)) {
            Toast.makeText(activity, "Os anúncios estão desativados nesta conta.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            // Form errors are ignored.
        });
    }

    static void offerNewsArticle(Activity activity, Runnable continueToArticle) {
        if (!AgeGate.allowsAds(activity)) {
            continueToArticle.run();
            return;
        }
        SharedPreferences prefs =
            activity.getSharedPreferences(ACCESS_PREFS, Activity.MODE_PRIVATE);
        // The counter is saved before the decision, so every call counts as a view, including
        // those that never show a prompt.
        int newsViews = prefs.getInt(NEWS_PAGE_VIEWS, 0) + 1;
        long now = System.currentTimeMillis();
        prefs.edit().putInt(NEWS_PAGE_VIEWS, newsViews).apply();
        if (!NewsOfferwallAccess.shouldPrompt(newsViews, now,
                prefs.getLong(REWARD_UNTIL, 0L), prefs.getInt(IGNORE_THROUGH, 0))) {
            continueToArticle.run();
            return;
        }
        // Without consent no ad can be requested, so the view is handled like a dismissal and the
        // ignore window starts from this count.
        if (!UserMessagingPlatform.getConsentInformation(activity).canRequestAds()) {
            ignoreForNextWindow(prefs, newsViews);
            continueToArticle.run();
            return;
        }
        // One flag is shared by the load, dialog and full-screen callbacks, so the article opens
        // once even if several of them fire.
        AtomicBoolean continued = new AtomicBoolean(false);
        RewardedAd.load(activity, activity.getString(R.string.admob_rewarded_id),
            new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    // If the activity is already going away, neither the dialog nor the
                    // continuation runs.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    showNewsRewardPrompt(activity, prefs, newsViews, rewardedAd,
                        continued, continueToArticle);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    ignoreForNextWindow(prefs, newsViews);
                    continueOnce(activity, continued, continueToArticle);
                }
            });
    }

    private static void showNewsRewardPrompt(Activity activity,
                                             SharedPreferences prefs,
                                             int newsViews,
                                             RewardedAd rewardedAd,
                                             AtomicBoolean continued,
                                             Runnable continueToArticle) {
        // A one-element array lets the lambdas write the flag; the reward listener sets it and the
        // dismissal callback reads it.
        final boolean[] rewardEarned = {false};
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // After an earned reward, the reward listener has already stored the deadline and
                // threshold, so only a dismissal without a reward starts a new ignore window.
                if (!rewardEarned[0]) ignoreForNextWindow(prefs, newsViews);
                continueOnce(activity, continued, continueToArticle);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                ignoreForNextWindow(prefs, newsViews);
                continueOnce(activity, continued, continueToArticle);
            }
        });
        // The positive button only shows the ad, and continuation waits for the full-screen
        // callbacks; declining or cancelling the dialog starts the ignore window and continues
        // straight away.
        new AlertDialog.Builder(activity)
            .setTitle("Acesso ao portal.example")
            .setMessage("Veja um anúncio curto e leia os artigos no portal.example sem esta mensagem durante 24 horas.")
            .setPositiveButton("Ver anúncio curto", (dialog, which) ->
                rewardedAd.show(activity, rewardItem -> {
                    // The deadline comes from NewsOfferwallAccess.rewardUntil, and the threshold
                    // is set to the current view count in the same edit.
                    rewardEarned[0] = true;
                    long now = System.currentTimeMillis();
                    long until = NewsOfferwallAccess.rewardUntil(now);
                    prefs.edit().putLong(REWARD_UNTIL, until)
                        .putInt(IGNORE_THROUGH, newsViews)
                        .apply();
                }))
            .setNegativeButton("Continuar sem anúncio", (dialog, which) -> {
                ignoreForNextWindow(prefs, newsViews);
                continueOnce(activity, continued, continueToArticle);
            })
            .setOnCancelListener(dialog -> {
                ignoreForNextWindow(prefs, newsViews);
                continueOnce(activity, continued, continueToArticle);
            })
            .create()
            .show();
    }

    /**
     * The threshold is derived by NewsOfferwallAccess from the current count and overwrites any
     * earlier value.
     */
    private static void ignoreForNextWindow(SharedPreferences prefs, int newsViews) {
        int ignoreThrough = NewsOfferwallAccess.ignoreThroughAfterDismissal(newsViews);
        prefs.edit().putInt(IGNORE_THROUGH, ignoreThrough).apply();
    }

    private static void continueOnce(Activity activity,
                                     AtomicBoolean continued,
                                     Runnable continueToArticle) {
        // This check comes before compareAndSet, so the flag stays false when the activity is
        // finishing.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (continued.compareAndSet(false, true)) {
            continueToArticle.run();
        }
    }

    static void destroyBanner(LinearLayout container) {
        // A null or empty container does nothing; the AdView is destroyed but not removed, and the
        // container's tag is not reset.
        if (container == null || container.getChildCount() == 0) return;
        View child = container.getChildAt(0);
        if (child instanceof AdView) {
            ((AdView) child).destroy();
        }
    }
}
