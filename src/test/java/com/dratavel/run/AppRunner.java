package com.dratavel.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dratavel.edu.MoButtonView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the host's part for the app under Robolectric: starts the launcher activity of the manifest and
 * the screens the app starts, and runs the main looper.
 */
public final class AppRunner {

    private static final List<ActivityController<?>> mScreens = new ArrayList<>();
    private static final List<ActivityController<?>> mStopped = new ArrayList<>();

    private AppRunner() {
    }

    /** Starts the launcher activity and follows the screens it opens until the first one settles. */
    public static Activity launch() throws Exception {
        // screens of an earlier test belong to an application that is gone
        mScreens.clear();
        mStopped.clear();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(intent);
        // the splash screen waits before it opens the first screen
        idle(1000);
        return follow();
    }

    /** Starts the screens the app has asked for since the last call; returns the one on top. */
    public static Activity follow() throws Exception {
        List<Intent> asked = new ArrayList<>();
        Intent next;
        // Robolectric hands out the newest first; the screens start in the order they were asked for
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            asked.add(0, next);
        }
        for (Intent intent : asked) {
            start(intent);
        }
        if (!asked.isEmpty()) {
            return follow();
        }
        // a screen that finished uncovers the one below it, which comes back to the front
        for (ActivityController<?> screen : mScreens) {
            if (screen.get() == top() && mStopped.remove(screen)) {
                screen.restart().resume();
                idle(0);
            }
        }
        return top();
    }

    /** The newest screen that hasn't finished. */
    public static Activity top() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Activity activity = mScreens.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** Closes the screen on top as the back key would. */
    public static Activity back() throws Exception {
        top().onBackPressed();
        idle(0);
        return follow();
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity below = top();
        if (below != null) {
            for (ActivityController<?> shown : mScreens) {
                if (shown.get() == below && !mStopped.contains(shown)) {
                    shown.pause().stop();
                    mStopped.add(shown);
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        mScreens.add(controller);
        idle(0);
    }

    /** Runs the main looper for the given time, then until it is idle. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting other threads work, until the condition holds or the time is up. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(10);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.call();
    }

    /** The texts the screen shows: text views and menu button captions. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Clicks the shown view whose text or caption is the given one. */
    public static void click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text + " in " + texts(screen.getWindow().getDecorView()));
        }
        // a tap on a row of a list reaches the list, as a touch would
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView && !view.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle(0);
    }

    /** The shown view whose text or caption is the given one, or null. */
    public static View find(View view, String text) {
        List<String> own = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        collect(view, own);
        return own.contains(text) ? view : null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof MoButtonView && ((MoButtonView) view).getCaption() != null) {
            texts.add(((MoButtonView) view).getCaption());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
