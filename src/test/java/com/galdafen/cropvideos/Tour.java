/*
 * Runs the app under Robolectric from its launcher, or from a chosen activity, and plays a list of
 * user steps against it. It keeps its own back stack of Screen entries that mirrors the activity
 * lifecycle: launch builds and resumes a screen and pauses and stops those below it, follow starts
 * the activities the top screen asked for and pops the finished ones, and pop hands results back
 * to the requester. Time moves only through pass, which runs the main looper slice by slice while
 * background threads get real time. After each step, report prints the screen stack, the top
 * window's view tree, any new toast and any open permission request, and it writes a composed
 * screenshot.
 */
package com.galdafen.cropvideos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.media5.AppPreferences;
import device.PhoneExtractor;
import device.PhoneMedia;
import device.PhoneMicrophone;
import device.PhoneMuxer;
import device.PhoneRetriever;
import device.PhoneScanner;

/**
 * Not a test (its name matches no surefire pattern): drives the app from its launcher under
 * Robolectric. mvn -q test -Dtest=Tour -Dtour.steps="wait:2000; click:Next; back; shot"
 * Steps (separated by ;): click:TEXT | click:#id_name (a [n] suffix takes the n-th match),
 * type:#id=TEXT, enter:#id (the keyboard's action key), swipe:left|right|up|down, back,
 * wait:MS, dialog:BUTTON, grant, deny, shot. After each step 0.5 s passes; then it prints the top
 * window's views and writes target/tour/NN-step.png.
 * Settings: -Dtour.media=FOLDER (with its media.txt; default stubs/device/sample),
 * -Dtour.firstRun=true|false (onboarding not yet shown / already shown), -Dtour.start=CLASS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PhoneExtractor.class, PhoneMuxer.class, PhoneRetriever.class,
        PhoneScanner.class, PhoneMicrophone.class})
public class Tour {

    /** An activity of the app in the back stack, and who waits for its result. */
    static class Screen {
        /**
         * Drives this activity through its lifecycle; activity() reads the activity from it.
         */
        ActivityController<? extends Activity> controller;
        Intent intent;
        /**
         * The screen that receives this one's result; it is null when the activity was started
         * without a request code.
         */
        Screen requester;
        /**
         * False once a later launch has stopped this screen; follow resumes it again when it
         * becomes the top.
         */
        boolean resumed = true;

        Activity activity() {
            return controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // Bottom first; the last entry is the top screen.
    private final List<Screen> stack = new ArrayList<>();
    // getLastRequestedPermission keeps returning the same last request, so requests already
    // answered are kept here and neither reported nor answered twice.
    private final List<Object> answered = new ArrayList<>();
    // A toast is printed only when its text differs from the one shown after the previous step.
    private String lastToast;
    // Counts the screenshots, for the number at the front of each file name.
    private int shots;

    @Test
    public void tour() throws Exception {
        PhoneMedia.install(new File(System.getProperty("tour.media", PhoneMedia.SAMPLE.getPath())));
        PhoneMedia.installAvcEncoder();
        PhoneMedia.installDecoders();
        // As on a phone, the manifest's providers start the app (Robolectric installs none), in the
        // app's own process (WorkManager runs work only there).
        app.getApplicationInfo().processName = Application.getProcessName();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
        // A phone's frames come with the display's vsync; Robolectric's would move the clock on.
        ShadowChoreographer.setPaused(true);
        String firstRun = System.getProperty("tour.firstRun");
        // tour.firstRun=true stores the onboarding as not yet shown, and false stores it as shown;
        // with no property the stored value stays.
        if (firstRun != null) new AppPreferences(app).setOnBoardingShown(!Boolean.parseBoolean(firstRun));
        // listFiles gives null when the folder does not exist yet, so nothing is deleted then.
        File[] old = new File("target/tour").listFiles();
        if (old != null) for (File f : old) f.delete();
        String start = System.getProperty("tour.start");
        // A tour.start class name gives an explicit intent for that activity; otherwise the
        // launcher's intent is used.
        Intent launch = start != null ? new Intent().setClassName(app, start)
                : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Native code finds the java.nio buffer classes once, on first use; done here on the main
        // thread, since the lookup fails from the preview's render thread and aborts the JVM.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        try {
            launch(launch, null, -1);
            pass(1500); // the launcher's splash hands on after 1.5 s
            // The stack is still empty if the launch intent resolved to no activity of the app.
            if (stack.isEmpty() || !follow()) return;
            report("start");
            // The steps are split on ';', and blank ones, such as the one after a trailing ';',
            // are skipped.
            for (String step : System.getProperty("tour.steps", "").split(";")) {
                if (step.isBlank()) continue;
                System.out.println(">>> " + step.trim());
                step(step.trim());
                if (!follow()) return;
                report(step.trim());
            }
        } catch (Throwable crash) {
            System.out.println("!!! the app stopped:");
            for (Throwable t = crash; t != null; t = t.getCause()) {
                System.out.println((t == crash ? "" : "caused by: ") + t);
                for (StackTraceElement at : t.getStackTrace()) {
                    if (at.getClassName().equals(Tour.class.getName())) break;
                    System.out.println("\tat " + at);
                }
            }
        }
    }

    private void step(String step) throws Exception {
        // For "click:Next" the verb is "click" and the argument "Next"; for "back" the verb is the
        // whole step and the argument is empty.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "").trim();
        // The last window is the top one, so a dialog or popup takes the step before the activity
        // does.
        View window = windows().get(windows().size() - 1);
        switch (verb) {
            case "click":
            case "dialog":
                // A dialog step needs a window above the activity's own, so it does nothing when
                // the top window is the activity's decor.
                if (verb.equals("dialog") && top().activity().getWindow().getDecorView() == window) {
                    System.out.println("    no dialog is showing");
                    return;
                }
                View target = find(window, arg);
                if (target != null) tap(target);
                break;
            case "type":
                // For "type:#email=a@b" the selector is "#email" and the text "a@b".
                View field = find(window, arg.substring(0, arg.indexOf('=')));
                if (field instanceof EditText) {
                    // The field takes focus first, and the cursor is put after the new text, as
                    // typing would leave it.
                    field.requestFocus();
                    ((EditText) field).setText(arg.substring(arg.indexOf('=') + 1));
                    ((EditText) field).setSelection(((EditText) field).length());
                } else if (field != null) System.out.println("    not a text field: " + describe(field));
                break;
            case "enter":
                View input = find(window, arg);
                if (input instanceof TextView) {
                    // The key triggers the field's own IME action; a field with none set gets
                    // IME_ACTION_DONE.
                    int action = ((TextView) input).getImeOptions() & EditorInfo.IME_MASK_ACTION;
                    ((TextView) input).onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                }
                break;
            case "swipe":
                swipe(window, arg);
                break;
            case "back":
                // Back is sent as a press and a release to the top window, so a dialog on top gets
                // it before the activity.
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                pass(Long.parseLong(arg));
                break;
            case "grant":
            case "deny":
                // Grant and deny both answer the same pending request; only the result differs.
                answerPermissions(verb.equals("grant"));
                break;
            case "shot":
                break;
            default:
                System.out.println("    unknown step: " + step);
        }
    }

    // --- finding and touching views

    /** TEXT (exact, else contained, ignoring case; also a content description) or #id_name, with an optional [n]. */
    private View find(View window, String selector) {
        // "Save[2]" picks the second match of "Save"; without a suffix the first match is taken.
        int n = 1;
        if (selector.matches(".*\\[\\d+]$")) {
            n = Integer.parseInt(selector.substring(selector.lastIndexOf('[') + 1, selector.length() - 1));
            selector = selector.substring(0, selector.lastIndexOf('['));
        }
        // Exact matches are tried before partial ones, so an exact label wins even when another
        // view contains the same text earlier in the tree.
        for (boolean exact : new boolean[]{true, false}) {
            List<View> found = new ArrayList<>();
            collect(window, selector.trim(), exact, found);
            // Matches are counted in depth-first order, parents before their children.
            if (found.size() >= n) return found.get(n - 1);
        }
        System.out.println("    no view \"" + selector + "\"" + (n > 1 ? " [" + n + "]" : "") + " on the screen");
        return null;
    }

    private static void collect(View v, String selector, boolean exact, List<View> found) {
        // A view that is not shown is skipped together with all its children.
        if (!v.isShown()) return;
        // An id selector compares "#" plus the id's name. Otherwise a TextView is matched by its
        // text, even an empty one, and any other view by its content description.
        String key = selector.startsWith("#") ? (idName(v) != null ? "#" + idName(v) : null)
                : v instanceof TextView ? ((TextView) v).getText().toString()
                : v.getContentDescription() != null ? v.getContentDescription().toString() : null;
        if (key != null && (exact ? key.trim().equalsIgnoreCase(selector)
                : !selector.startsWith("#") && key.toLowerCase().contains(selector.toLowerCase()))) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), selector, exact, found);
        }
    }

    /** A finger's tap at the view's centre; a view outside its window is clicked directly. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        // When the centre lies outside the window, a touch there would miss, so the nearest
        // clickable view up the tree is clicked instead.
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            return;
        }
        long t = SystemClock.uptimeMillis();
        // The press and release hit the same point 50 ms apart, which views read as a tap, not a
        // long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's quick move across the middle of the window, toward the given side. */
    private static void swipe(View root, String direction) {
        // Left and right move 60% of the width and up and down 50% of the height; any other
        // direction is treated as down.
        float w = root.getWidth(), h = root.getHeight(), dx = 0, dy = 0;
        switch (direction) {
            case "left": dx = -0.6f * w; break;
            case "right": dx = 0.6f * w; break;
            case "up": dy = -0.5f * h; break;
            default: dy = 0.5f * h;
        }
        // The move is centred on the window: on a 720-px-wide window, a left swipe of -432 starts
        // at x 576 and ends at 144.
        float x = w / 2 - dx / 2, y = h / 2 - dy / 2;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, then the release at 110 ms, give the gesture a speed that
        // scrolling views can measure.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    // --- time, permissions and the back stack

    /**
     * Lets time pass as a phone's main loop does: the clock moves on in slices of 10 ms, each
     * running once the tasks due by then (a task that posts itself again runs in the next slice),
     * and background threads get real time.
     */
    private static void pass(long ms) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 10) {
            // This real pause gives background threads time to work in each slice.
            Thread.sleep(1);
            // A slice ends 10 ms later, or sooner at the very end: 25 ms pass as slices of 10, 10
            // and 5.
            long end = SystemClock.uptimeMillis() + Math.min(10, ms - t);
            // Only the messages counted as due before the slice starts are run, so messages posted
            // during the slice wait for the next one; the loop also stops when the next task lies
            // beyond the slice.
            for (int n = due(end); n > 0 && main.getNextScheduledTaskTime().toMillis() <= end; n--) main.runOneTask();
            // The clock is moved to the end of the slice only after the due messages have run.
            SystemClock.setCurrentTimeMillis(end);
        }
    }

    /** How many of the main queue's messages are due by then (behind a sync barrier, only asynchronous ones). */
    private static int due(long end) throws Exception {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // These fields hold the queue's messages as a linked list starting at mMessages, so the
        // list is read directly.
        Field next = Message.class.getDeclaredField("next"), target = Message.class.getDeclaredField("target");
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        next.setAccessible(true);
        target.setAccessible(true);
        head.setAccessible(true);
        int count = 0;
        boolean barrier = false;
        // Holds the queue's lock while walking, since other threads add messages to the list under
        // it.
        synchronized (queue) {
            // The list is ordered by due time, so the walk stops at the first message due after
            // the end of the slice.
            for (Message m = (Message) head.get(queue); m != null && m.getWhen() <= end; m = (Message) next.get(m)) {
                // A message with no target is a sync barrier; behind it, only asynchronous
                // messages count, as the looper would skip the others.
                if (target.get(m) == null) barrier = true;
                else if (!barrier || m.isAsynchronous()) count++;
            }
        }
        return count;
    }

    private void answerPermissions(boolean grant) {
        Activity activity = top().activity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || answered.contains(asked)) {
            System.out.println("    no permission is being asked for");
            return;
        }
        answered.add(asked);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting also grants the permissions to the app; denying sets the rationale flag for
        // each permission, as the system does after a refusal.
        if (grant) shadowOf(app).grantPermissions(asked.requestedPermissions);
        else for (String p : asked.requestedPermissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        // the answer comes back the way the system's permission screen hands it back
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Results sent under this "who" prefix reach the activity's permission callback, not
        // onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    /** Shows each activity the app starts, and pops the finished ones, handing their results back; false once none is left. */
    private boolean follow() throws Exception {
        // Up to 20 rounds of 500 ms, so at most 10 s, ending early once nothing is started and
        // nothing is finishing.
        for (int round = 0; round < 20; round++) {
            pass(500);
            // Only the top activity's requests are taken, one per round.
            ShadowActivity.IntentForResult next = shadowOf(top().activity()).getNextStartedActivityForResult();
            boolean finished = stack.stream().anyMatch(s -> s.activity().isFinishing());
            if (next == null && !finished) break;
            if (next != null) launch(next.intent, top(), next.requestCode);
            // The stack is copied because pop removes entries during the loop.
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing()) pop(s);
            }
            if (stack.isEmpty()) {
                System.out.println("=== the app closed its last screen");
                return false;
            }
            // After a pop, the new top may be one that was stopped, so it is restarted and
            // resumed.
            if (!top().resumed) {
                top().controller.restart().resume();
                top().resumed = true;
            }
        }
        return true;
    }

    private void launch(Intent intent, Screen requester, int requestCode) throws Exception {
        // Only an explicit component inside the app's own package is taken as it stands; any other
        // intent is resolved through the package manager.
        String name = intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())
                ? intent.getComponent().getClassName() : null;
        ResolveInfo resolved = name == null ? app.getPackageManager().resolveActivity(intent, 0) : null;
        if (resolved != null && app.getPackageName().equals(resolved.activityInfo.packageName)) name = resolved.activityInfo.name;
        if (name == null) {
            // A permission request opens no screen here; the grant and deny steps answer it.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return;
            System.out.println("    -> leaves the app: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("    -> " + name + " is not in the build");
            return;
        }
        int flags = intent.getFlags();
        // Looks for a screen of the same activity class, searching from the bottom of the stack.
        Screen existing = stack.stream().filter(s -> s.activity().getClass() == type).findFirst().orElse(null);
        // With CLEAR_TASK every screen is finished, and follow pops them; the new screen is still
        // built below.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            stack.forEach(s -> s.activity().finish());
        } else if (existing != null && (flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // CLEAR_TOP finishes every screen above the existing one.
                stack.subList(stack.indexOf(existing) + 1, stack.size()).forEach(s -> s.activity().finish());
            }
            if ((flags & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
                if (existing != top() && top().resumed) top().controller.pause().stop();
                // If the existing screen was not already on top, the old top is left stopped and
                // the moved screen is also not resumed, so the next follow restarts and resumes
                // it.
                top().resumed = existing == top();
                stack.remove(existing);
                stack.add(existing);
                existing.controller.newIntent(intent);
                return;
            }
            // With CLEAR_TOP alone, the existing screen is finished too, and a new instance
            // replaces it below.
            existing.activity().finish();
        } else if (existing != null && existing == top() && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // SINGLE_TOP with the same activity already on top only delivers the new intent to it.
            existing.controller.newIntent(intent);
            return;
        }
        for (Screen s : stack) {
            if (s.resumed) s.controller.pause();
            // Screens started with NO_HISTORY finish as soon as another screen starts over them.
            if ((s.intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) s.activity().finish();
        }
        Screen screen = new Screen();
        screen.intent = intent;
        // A negative request code means no result is wanted, so no requester is kept.
        screen.requester = requestCode >= 0 ? requester : null;
        // setup takes the new activity through create, start and resume before the ones below are
        // stopped.
        screen.controller = Robolectric.buildActivity(type, intent).setup();
        screen.activity().onEnterAnimationComplete(); // the system's call once the window is shown
        for (Screen s : stack) {
            // Stopping the screens below only after the new one is up follows the platform's
            // order: pause the old, resume the new, then stop the old.
            if (s.resumed) s.controller.stop();
            s.resumed = false;
        }
        stack.add(screen);
    }

    private void pop(Screen s) {
        // The system copies the result when the activity finishes, before its onPause runs.
        Intent data = shadowOf(s.activity()).getResultIntent();
        if (data != null) {
            // The result is copied through a Parcel, so the requester gets a separate unmarshalled
            // intent as it would from another activity.
            Parcel p = Parcel.obtain();
            data.writeToParcel(p, 0);
            p.setDataPosition(0);
            data = Intent.CREATOR.createFromParcel(p);
            // The app's class loader lets its own Parcelable extras unmarshal.
            data.setExtrasClassLoader(app.getClassLoader());
            p.recycle();
        }
        stack.remove(s);
        // A screen that is already stopped goes straight to destroy.
        if (s.resumed) s.controller.pause().stop();
        s.controller.destroy();
        View decor = s.activity().getWindow().getDecorView();
        // Removing the decor takes the window out of the window manager's list, so windows no
        // longer finds it.
        if (decor.isAttachedToWindow()) s.activity().getWindowManager().removeViewImmediate(decor);
        // The result is handed back only if the requester is still in the stack.
        if (s.requester != null && stack.contains(s.requester)) {
            ShadowActivity result = shadowOf(s.activity());
            // The request is matched by the intent that started this screen, using the code and
            // data this activity set.
            shadowOf(s.requester.activity()).receiveResult(s.intent, result.getResultCode(), data);
        }
    }

    // --- what the screen shows

    /** The top activity's window and the windows shown above it (dialogs, popups), bottom first. */
    private List<View> windows() {
        // The window manager's root views, in the order they were added.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View decor = top().activity().getWindow().getDecorView();
        List<View> shown = new ArrayList<>(List.of(decor));
        // Only windows added after the top activity's decor count, and only visible ones that
        // belong to the top activity or to no activity at all.
        for (View root : roots.subList(roots.indexOf(decor) + 1, roots.size())) {
            Activity owner = activityOf(root.getContext());
            if (root.getVisibility() == View.VISIBLE && (owner == null || owner == top().activity())) shown.add(root);
        }
        return shown;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private void report(String step) throws Exception {
        List<View> windows = windows();
        StringBuilder names = new StringBuilder();
        for (Screen s : stack) names.append(names.length() == 0 ? "" : " > ").append(s.activity().getClass().getSimpleName());
        View window = windows.get(windows.size() - 1);
        // A DecorView on top means a dialog, since dialogs have their own decor; any other root is
        // counted as a popup.
        String above = window.getClass().getSimpleName().equals("DecorView") ? " + dialog" : " + popup";
        System.out.println("=== " + names + (windows.size() > 1 ? above : ""));
        dump(window, "  ");
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: \"" + toast + "\"");
        lastToast = toast;
        ShadowActivity.PermissionsRequest asked = shadowOf(top().activity()).getLastRequestedPermission();
        if (asked != null && !answered.contains(asked)) {
            System.out.println("  asks for " + Arrays.toString(asked.requestedPermissions) + " (grant / deny)");
        }
        // Step text becomes the file name: at shot 1, "click:Next" becomes "01-click_Next", since
        // any run of characters other than letters, digits, '_', '.', '=' and '-' becomes '_'.
        System.out.println("  screenshot: " + screenshot(windows, String.format("%02d-%s", shots++, step.replaceAll("[^\\w.=-]+", "_"))));
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = describe(v);
        // A view described by its class name alone is not printed, and its children keep the same
        // indent.
        boolean shown = !line.equals(v.getClass().getSimpleName());
        if (shown) System.out.println(indent + line);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), shown ? indent + "  " : indent);
        }
    }

    private static String describe(View v) {
        StringBuilder s = new StringBuilder(v.getClass().getSimpleName());
        if (idName(v) != null) s.append(" #").append(idName(v));
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s.append(" \"").append(t.getText()).append('"');
            // The hint is shown only for an empty field.
            if (t.length() == 0 && t.getHint() != null) s.append(" (hint \"").append(t.getHint()).append("\")");
        } else if (v.getContentDescription() != null) {
            s.append(" (\"").append(v.getContentDescription()).append("\")");
        }
        if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " [on]" : " [off]");
        if (!v.isEnabled()) s.append(" [disabled]");
        return s.toString();
    }

    /** The id's resource name; null for no id or one made in code (View.generateViewId). */
    private static String idName(View v) {
        // Resource ids carry a nonzero package byte in their top 8 bits, while generated ids are
        // small numbers that leave it zero.
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            // An id whose name cannot be looked up is shown in hex.
            return Integer.toHexString(v.getId());
        }
    }

    /** The windows drawn one over the other as the phone shows them (dialogs dim what is below). */
    private static String screenshot(List<View> windows, String name) throws Exception {
        View screen = windows.get(0);
        // The bitmap takes the size of the activity's window, with at least 1 × 1 pixel for a
        // window that is not laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View w : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if (w != screen && lp != null && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim is drawn before the window that asks for it, so it covers only what lies
                // below: a dimAmount of 0.6 gives an alpha of 153.
                canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            // A window without gravity is centred; Gravity.apply then places it in the bitmap with
            // its x and y offsets.
            int gravity = lp == null || lp.gravity == 0 ? Gravity.CENTER : lp.gravity;
            Gravity.apply(gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    lp == null ? 0 : lp.x, lp == null ? 0 : lp.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            w.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/tour/" + name + ".png");
        // Creates target/tour when missing, such as on the first run.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out.getPath();
    }
}
