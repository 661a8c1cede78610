package com.zalmerio.hospital.veterinarian.clinic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import stubs.PlayStore;
import stubs.StandInServer;

/**
 * The start: does the host's part (the stand-in servers, Google Play's billing service, the launcher)
 * and plays the game scripts' part from the file named by -Dscript, one line each (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    public static PlayStore store;
    public static ActivityController<UnityPlayerNativeActivity> game;
    /**
     * A copy of every byte written to System.out between host and end; HostedTest's assertions
     * search it.
     */
    public static ByteArrayOutputStream printed;
    /**
     * The System.out in place before host ran; the tee writes through it and end restores it.
     */
    private static PrintStream stdout;
    /**
     * The most recent notification first seen by printNotifications; tap reopens its content
     * intent, and a tap before any notification was seen throws NullPointerException.
     */
    private static Notification newest;
    /**
     * Notifications already printed, so each is printed once even though settle scans the active
     * list many times.
     */
    private static final Set<Notification> shown = new HashSet<>();

    @Test
    public void run() throws Exception {
        // The finally below makes end destroy the game and restore System.out even when a script
        // line throws.
        host();
        try {
            open(new Intent(Intent.ACTION_MAIN));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                // Example: "# setup" and a line of spaces are skipped, while "key 4" is echoed as
                // "> key 4" and then played.
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    line(line);
                }
            }
        } finally {
            end();
        }
    }

    /** Starts the servers and Google Play's billing service; what is printed from now on is kept too. */
    public static void host() throws Exception {
        StandInServer.start();
        store = new PlayStore(RuntimeEnvironment.getApplication());
        store.register();
        game = null;
        shown.clear();
        newest = null;
        printed = new ByteArrayOutputStream();
        stdout = System.out;
        // Every byte goes both to the earlier stdout and to printed, so output stays visible while
        // tests can still search it.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                printed.write(b);
            }
        }, true));
    }

    /** Opens the game with the intent, as the launcher does. */
    public static UnityPlayerNativeActivity open(Intent intent) throws Exception {
        // setup drives the activity from create through resume and makes it visible, and
        // windowFocusChanged(true) then reports window focus as a real launch would.
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup().windowFocusChanged(true);
        settle();
        return game.get();
    }

    /** Pauses, stops and destroys the game. */
    public static void end() throws Exception {
        if (game != null) {
            // Nulling game makes a second end call skip the lifecycle and only restore System.out.
            game.pause().stop().destroy();
            game = null;
            settle();
        }
        System.setOut(stdout);
    }

    /** Plays one line of a script. */
    public static void line(String line) throws Exception {
        // Trims, then splits on runs of whitespace: " touch 120.5  300" gives [touch, 120.5, 300];
        // a command with missing words throws ArrayIndexOutOfBoundsException.
        String[] words = line.trim().split("\\s+");
        UnityPlayerNativeActivity activity = game.get();
        switch (words[0]) {
            case "key":
                int code = Integer.parseInt(words[1]);
                // A key line is one press: a down event and then an up event with the same key
                // code.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "touch":
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    // Both events use down time 0, event time 0 and meta state 0, and differ only
                    // in action, so the activity sees one tap at (x, y).
                    activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                            Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
                }
                break;
            case "wait":
                // Each second sleeps 1000 ms of real time, so wall-clock RTC alarms can come due,
                // and advances the main looper's clock by one second for elapsed-realtime alarms;
                // "wait 3" runs three such rounds, each ending in settle.
                for (int second = 0; second < Integer.parseInt(words[1]); second++) {
                    Thread.sleep(1000);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    fireDueAlarms();
                    settle();
                }
                break;
            case "tap":
                // Takes the intent saved in the newest notification's PendingIntent, tears the
                // current activity down and relaunches with that intent, as tapping a notification
                // of a closed app would.
                Intent tapped = shadowOf(newest.contentIntent).getSavedIntent();
                game.pause().stop().destroy();
                settle();
                open(tapped);
                break;
            default:
                // Any other first word names a declared method of the activity: "name 7 text"
                // calls a two-parameter method called name.
                call(activity, words);
        }
        // Settles after every command, including after wait's own per-second settles.
        settle();
    }

    private static void call(UnityPlayerNativeActivity activity, String[] words) throws Exception {
        for (Method method : UnityPlayerNativeActivity.class.getDeclaredMethods()) {
            // Matched by name and parameter count only, and the first match wins;
            // getDeclaredMethods has no fixed order, so overloads with the same count are not told
            // apart.
            if (method.getName().equals(words[0]) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    // Only int parameters are parsed; every other parameter receives the word as a
                    // String.
                    args[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(words[i + 1]) : words[i + 1];
                }
                // Lets private methods of the activity be called as well.
                method.setAccessible(true);
                try {
                    Object value = method.invoke(activity, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("return " + value);
                    }
                } catch (InvocationTargetException e) {
                    // An exception thrown by the method itself is printed as "error <cause>" and
                    // the script goes on; a word that fails to parse as int propagates out of line
                    // instead.
                    System.out.println("error " + e.getCause());
                }
                return;
            }
        }
        // Printed rather than thrown, so the script continues with its next line.
        System.out.println("error no method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Runs the main looper until it and the background tasks are idle, for a few seconds at most. */
    public static void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after three idle rounds in a row, or after 250 rounds; with the 20 ms sleep that
        // caps one call at about 250 × 20 = 5000 ms plus the looper work.
        for (int quiet = 0, round = 0; quiet < 3 && round < 250; round++) {
            main.idle();
            // Checked on every round because the purchase answer only exists after getBuyIntent
            // ran on the looper, and delivering it can post more work.
            answerPurchaseScreen();
            printNotifications();
            Thread.sleep(20);
            // A round is busy if an AsyncTask is running or queued or the main looper still has
            // work; any busy round resets the quiet count to 0.
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty() || !main.isIdle();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // RTC and RTC_WAKEUP due times are wall-clock millis, the other types elapsed
            // realtime, as AlarmManager defines them.
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static void answerPurchaseScreen() throws Exception {
        ActivityResult answer = store.answer();
        if (answer != null) {
            ShadowActivity activity = shadowOf(game.get());
            // Delivers the store's answer to the game with the request code of its last
            // startIntentSenderForResult, so the activity can match the result to its request.
            activity.callOnActivityResult(activity.getLastIntentSenderRequest().requestCode,
                    answer.getResultCode(), answer.getResultData());
        }
    }

    private static void printNotifications() {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // add is false for a notification already printed, so repeated scans print it once;
            // newest follows the last newly seen one in active-list order.
            if (shown.add(notification)) {
                newest = notification;
                // Example output: "notification 3 Title: Text"; a missing title or text prints as
                // null.
                System.out.println("notification " + posted.getId() + " "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }
}
