/*
 * Checks the hosted game's behaviour outside purchases: Unity view setup and lifecycle forwarding,
 * input injection, the house ad dialog, banner and full-screen ad commands, server values,
 * notifications and analytics events. Each test calls start, sends command lines through line, and
 * asserts on the printed trace of calls that the stubs record.
 */
package com.zalmerio.hospital.veterinarian.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameJobsTest extends HostedTest {

    @Test
    public void startShowsUnityFullscreenAndLifecycleReachesUnityCmsAndFlurry() throws Exception {
        start();
        UnityPlayer view = game.mUnityPlayer;
        // The Unity player is expected to be the root content view, with an ad layout as its first
        // child, in a fullscreen window.
        assertEquals(view, ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(view.getChildAt(0) instanceof LinearLayout);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertPrinted("FlurryAgent init");
        assertPrinted("FlurryAgent onStartSession");
        assertPrinted("UnitySendMessage WebelinxCMS OnCMSReady true");
        assertPrinted("UnityPlayer resume");
        assertPrinted("UnityPlayer windowFocusChanged true");
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change and end are forwarded to the player. end is expected to pause the
        // player, close the analytics session and quit the player.
        UnityHost.game.configurationChange(landscape);
        assertPrinted("UnityPlayer configurationChanged");
        UnityHost.end();
        assertPrinted("UnityPlayer pause");
        assertPrinted("FlurryAgent onEndSession");
        assertPrinted("UnityPlayer quit");
    }

    @Test
    public void keysTouchesAndMotionReachUnity() throws Exception {
        start();
        clear();
        // The key and touch commands are each expected to inject a down and an up event. The
        // multi-character KeyEvent and the mouse scroll are dispatched directly.
        line("key 66");
        line("touch 10 20");
        game.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, 1, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        game.dispatchGenericMotionEvent(scroll);
        assertPrinted("injectEvent KeyEvent { action=ACTION_DOWN, keyCode=66");
        assertPrinted("injectEvent KeyEvent { action=ACTION_UP, keyCode=66");
        assertPrinted("injectEvent MotionEvent { action=ACTION_DOWN");
        assertPrinted("injectEvent MotionEvent { action=ACTION_UP");
        assertPrinted("injectEvent KeyEvent { action=ACTION_MULTIPLE");
        assertPrinted("injectEvent MotionEvent { action=ACTION_SCROLL");
    }

    @Test
    public void houseAdShowsImageCountsDownCloseAndOpensTheUrl() throws Exception {
        start();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(game.img.getDrawable());
        Button close = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // The close button starts disabled and shows a countdown. After eleven seconds in all, it
        // is enabled with its plain label.
        assertFalse(close.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(close.getText().toString().startsWith("Закрыть ("));
        assertFalse(close.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("Закрыть", close.getText().toString());
        assertTrue(close.isEnabled());
        // Both the positive button and a tap on the image start an ACTION_VIEW intent for the same
        // page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ads.example/ads/more.html", opened.getDataString());
        game.img.performClick();
        assertEquals("http://ads.example/ads/more.html", shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingFullScreenAdFourFinishesTheGameAndBackClosesOtherAdsFirst() throws Exception {
        start();
        line("ShowInterstitial 3");
        // Back while full-screen ad 3 is showing only closes the ad, while closing ad 4 this way
        // is expected to finish the activity.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        line("ShowStartInterstitial 4");
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void backWithoutAdLeavesTheGame() throws Exception {
        start();
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void bannerIsPlacedReportedAndHidden() throws Exception {
        start();
        line("ShowBanner 1");
        // The banner is added to the ad layout that is the player's first child and removed again
        // by HideBanner.
        ViewGroup adLayout = (ViewGroup) game.mUnityPlayer.getChildAt(0);
        assertEquals(1, adLayout.getChildCount());
        assertPrinted("UnitySendMessage WebelinxCMS BannerStatus BannerShown");
        assertPrinted("UnitySendMessage WebelinxCMS HideWebelinxBaner BannerShown");
        assertPrinted("UnitySendMessage WebelinxCMS SetCMSBannerHeight ");
        line("HideBanner");
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void adsThatAreNotReadyAreReportedAsNotReady() throws Exception {
        start();
        // Pausing the game is expected to make every ad report NotReady, with the ad ID after #.
        UnityHost.game.pause();
        clear();
        line("ShowBanner 1");
        assertPrinted("UnitySendMessage WebelinxCMS ShowWebelinxBanner BannerShown");
        assertPrinted("UnitySendMessage WebelinxCMS BannerStatus NotReady");
        line("ShowInterstitial 2");
        assertPrinted("UnitySendMessage WebelinxCMS InterstitialStatus NotReady#2");
        line("ShowVideoReward 5");
        assertPrinted("UnitySendMessage WebelinxCMS VideoRewardStatus NotReady#5");
        line("ShowStickeeAds 6");
        assertPrinted("UnitySendMessage WebelinxCMS StickeeStatus NotReady#6");
        line("IsInterstitialAvailable 2");
        assertPrinted("UnitySendMessage WebelinxCMS InterstitialStatus NotReady#2");
        line("IsADreadyForActionForID 2");
        assertPrinted("UnitySendMessage WebelinxCMS ADstatus NotReady#2");
        UnityHost.game.resume();
    }

    @Test
    public void interstitialsAreShown() throws Exception {
        start();
        line("ShowInterstitial 2");
        // Shown interstitials report their kind and ID in a fixed message text.
        assertPrinted("UnitySendMessage WebelinxCMS InterstitialShown Prikazan je Interstitial sa ID-jem 2");
        line("ShowStartInterstitial 3");
        assertPrinted("UnitySendMessage WebelinxCMS InterstitialShown Prikazan je StartInterstitial sa ID-jem 3");
    }

    @Test
    public void stickeeIsShownAndHidden() throws Exception {
        start();
        line("ShowStickeeAds 6");
        assertPrinted("UnitySendMessage WebelinxCMS ShowMessage Prikazan je Stickee sa ID-jem 6");
        line("HideStickeeAds 6");
        assertPrinted("CMSMain stickee hidden 6");
    }

    @Test
    public void videoRewardIsShownAndRewarded() throws Exception {
        start();
        line("ShowVideoReward 5");
        assertPrinted("UnitySendMessage WebelinxCMS ShowMessage Prikazan je VideoReward sa ID-jem 5");
        // A video reward is expected to be reported as shown and then as Reward#5 with its ID.
        assertPrinted("UnitySendMessage WebelinxCMS VideoRewardStatus Reward#5");
    }

    @Test
    public void availabilityIsReported() throws Exception {
        start();
        // Each availability query answers Ready with the ID it was asked about, except the banner,
        // which reports no ID.
        line("IsInterstitialAvailable 2");
        assertPrinted("UnitySendMessage WebelinxCMS InterstitialStatus Ready#2");
        line("IsBannerAvailable 1");
        assertPrinted("UnitySendMessage WebelinxCMS BannerStatus Ready");
        line("IsVideoRewardAvailable 5");
        assertPrinted("UnitySendMessage WebelinxCMS VideoRewardStatus Ready#5");
        line("IsStickeeAdsAvailable 6");
        assertPrinted("UnitySendMessage WebelinxCMS StickeeStatus Ready#6");
        line("IsADreadyForActionForID 7");
        assertPrinted("UnitySendMessage WebelinxCMS ADstatus Ready#7");
    }

    @Test
    public void serverValuesAndTimeAreReturned() throws Exception {
        start();
        line("getValueFromServer 1 title");
        // A known server key returns its value and an unknown one an empty value; both echo the
        // request ID and key after #. The time is expected in yyyy-MM-dd HH:mm:ss form.
        assertPrinted("UnitySendMessage WebelinxCMS ReturnedValueFromServer Vet Clinic#1#title");
        line("getValueFromServer 9 none");
        assertPrinted("UnitySendMessage WebelinxCMS ReturnedValueFromServer #9#none");
        clear();
        line("GetCurrentTimeFromServer");
        assertTrue(UnityHost.printed.toString().matches(
                "(?s).*UnitySendMessage WebelinxCMS CurrentTime \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\R.*"));
    }

    @Test
    public void notificationIsPostedAndTappingItOpensTheGame() throws Exception {
        start();
        assertFalse(game.IsNotificationClicked(""));
        // Two notifications scheduled with SendNotification are expected after a three-second
        // wait, titled with the app name. The tap is expected to make IsNotificationClicked true.
        line("SendNotification 1 Feed 1");
        line("SendNotification 2 Wash 2");
        line("wait 3");
        assertPrinted("notification 1 Vet Clinic: Feed");
        assertPrinted("notification 2 Vet Clinic: Wash");
        line("tap");
        assertTrue(UnityHost.game.get().IsNotificationClicked(""));
    }

    @Test
    public void cancelledNotificationIsNotPosted() throws Exception {
        start();
        line("SendNotification 1 Feed 1");
        // Cancelling by ID before the wait keeps that notification from being posted.
        line("CancelNotification 1");
        line("wait 2");
        assertNotPrinted("notification 1");
    }

    @Test
    public void flurryEventsAreLoggedWithTheirParameter() throws Exception {
        start();
        // The event string is split on #: the first part names the event and the next two form one
        // parameter pair. A string with no # is expected to throw ArrayIndexOutOfBoundsException.
        line("FlurryEvent level#name#first");
        assertPrinted("FlurryAgent logEvent level {name=first}");
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> game.FlurryEvent("level"));
    }
}
