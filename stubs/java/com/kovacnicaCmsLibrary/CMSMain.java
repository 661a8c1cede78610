// Stand-in for the CMS ad library (CMSMain): ads are plain placeholders, ready once started and
// while the game is not paused; server values come from stubs/cms.properties, server time from the clock.
package com.kovacnicaCmsLibrary;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Properties;

public class CMSMain {
    private static boolean started;
    private static boolean paused;
    private static CMSMainInterface listener;
    private static String shownFullScreenID;

    public interface CMSMainInterface {
        void onCMSReady(boolean loadStatus);

        void bannerAvaiableForActionID(String actionID);

        void bannerUnavaibleForActionID(String actionID);

        void fullScreenADdisplayedForActionID(String actionID);

        void fullScreenADclosedForActionID(String actionID);

        void nativeAvaiableForActionID(String actionID);

        void startInterstitialAvaiableForActionID(String actionID);

        void stickeeAvaiableForActionID(String actionID);

        void stickeeViewAvaiableForActionID(String actionID);

        void onRewardForVideo();

        void onGetCurrentServerTime(Date currentDate);
    }

    public static void startCMS(boolean fromServer) {
        started = true;
        shownFullScreenID = null;
    }

    public static void resume(Activity activity, CMSMainInterface cmsListener) {
        listener = cmsListener;
        paused = false;
        listener.onCMSReady(started);
    }

    public static void pause(Activity activity) {
        paused = true;
    }

    public static boolean isADreadyForActionID(Activity activity, String actionID) {
        return started && !paused;
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        if (!isADreadyForActionID(activity, actionID)) {
            listener.bannerUnavaibleForActionID(actionID);
            return null;
        }
        TextView banner = new TextView(activity);
        banner.setText("Banner " + actionID);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0xc6, 0x28, 0x28));
        banner.setHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        FrameLayout group = new FrameLayout(activity);
        group.addView(banner);
        listener.bannerAvaiableForActionID(actionID);
        return group;
    }

    public static boolean showInterstitialForActionID(Activity activity, String actionID) {
        return showFullScreen(activity, actionID);
    }

    public static boolean showStartInterstitialForActionID(Activity activity, String actionID) {
        return showFullScreen(activity, actionID);
    }

    public static boolean showVideoRewardlForActionID(Activity activity, String actionID) {
        if (!showFullScreen(activity, actionID)) {
            return false;
        }
        listener.onRewardForVideo();
        return true;
    }

    private static boolean showFullScreen(Activity activity, String actionID) {
        if (!isADreadyForActionID(activity, actionID)) {
            return false;
        }
        shownFullScreenID = actionID;
        listener.fullScreenADdisplayedForActionID(actionID);
        return true;
    }

    public static boolean showStickeeForActionID(Activity activity, String actionID) {
        if (!isADreadyForActionID(activity, actionID)) {
            return false;
        }
        System.out.println("CMSMain stickee shown " + actionID);
        return true;
    }

    public static void hideStickeeForActionID(Activity activity, String actionID) {
        System.out.println("CMSMain stickee hidden " + actionID);
    }

    public static boolean onBackPressed() {
        if (shownFullScreenID == null) {
            return false;
        }
        String closed = shownFullScreenID;
        shownFullScreenID = null;
        listener.fullScreenADclosedForActionID(closed);
        return true;
    }

    public static String valueOfFieldForOptionID(Activity activity, String optionID, String field) {
        Properties options = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/cms.properties")) {
            options.load(in);
        } catch (Exception e) {
            return "";
        }
        return options.getProperty(optionID + "." + field, "");
    }

    public static void getCurrentServerTime() {
        listener.onGetCurrentServerTime(new Date());
    }
}
