// Stand-in for Unity's engine view (UnityPlayer): no engine runs; it prints what the activity hands it.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    private final Bundle settings = new Bundle();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
    }

    public Bundle getSettings() {
        return settings;
    }

    /**
     * Always reports the event as handled, while Unity's player returns whether its engine took
     * it.
     */
    public boolean injectEvent(InputEvent event) {
        System.out.println("UnityPlayer injectEvent " + event);
        return true;
    }

    public void pause() {
        System.out.println("UnityPlayer pause");
    }

    public void resume() {
        System.out.println("UnityPlayer resume");
    }

    public void quit() {
        System.out.println("UnityPlayer quit");
    }

    public void configurationChanged(Configuration newConfig) {
        System.out.println("UnityPlayer configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        System.out.println("UnityPlayer windowFocusChanged " + hasFocus);
    }
}
