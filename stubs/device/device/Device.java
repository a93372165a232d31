// Stands in for the phone: runs the app under Robolectric from its launcher activity, with the library's web service
// stand-in (server.LibraryServer) started and the system property tookbook.server pointed at it, and follows the app
// from screen to screen. Without -Dscript it prints the first screen and writes a screenshot (-Dscreenshot); with
// -Dscript=FILE it runs one command a line (see README.md). Run: mvn -q test-compile exec:exec@device [-Dscript=FILE]
package device;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cylanix.tookbook.library.util.VolleyHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;
import com.syrevan.epub.ReflowableControl;
import java.io.FileOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import server.LibraryServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Web.class)
public class Device {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure f : result.getFailures()) System.out.println("stopped: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The WebView as the phone has it: it fills its layout, page loads call the client back, javascript: calls are kept. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @RealObject WebView real;
        String page = "";
        final List<String> js = new ArrayList<>();

        @Implementation
        protected void onMeasure(int width, int height) {
            ReflectionHelpers.callInstanceMethod(View.class, real, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, width)), ClassParameter.from(int.class, View.getDefaultSize(0, height)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(real, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
                    ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
        }

        /** The page is shown at 100 %, where the scale is the screen density. */
        @Implementation
        protected float getScale() {
            return real.getResources().getDisplayMetrics().density;
        }

        @Implementation(methodName = "onTouchEvent")
        protected boolean takeTouch(MotionEvent event) {
            return true;  // a page takes the touches it gets
        }

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url.startsWith("javascript:")) {
                // A javascript: URL is only appended to js and leaves page as it was. A real
                // WebView would run the script in the loaded page, but here nothing it would do in
                // the page happens.
                js.add(url);
                performNoPageLoadClientCallbacks();
            } else {
                page = url;
                // Any other URL counts as loaded successfully at once, without a network fetch,
                // whereas a real WebView fetches it and can fail.
                performSuccessfulPageLoadClientCallbacks();
            }
            super.loadUrl(url, headers);
        }

        @Implementation
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            // The HTML is kept only as text in page and reported loaded at once. It is never laid
            // out or drawn as a real WebView would.
            page = "html (base " + base + "): " + data;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base, data, mime, encoding, history);
        }

        @Implementation
        protected void loadData(String data, String mime, String encoding) {
            page = "html: " + data;
            performSuccessfulPageLoadClientCallbacks();
            super.loadData(data, mime, encoding);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded and not run here. A real WebView runs it and hands its result
            // to the callback.
            js.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A device-side mistake in a command (not the app's): printed as an error line. */
    static class Miss extends RuntimeException {
        Miss(String message) { super(message); }
    }

    /** An activity on the stack, with the request code it was started for (-1: no result wanted). */
    static class Screen {
        final ActivityController<? extends Activity> c;
        final int request;
        boolean stopped;

        Screen(ActivityController<? extends Activity> c, int request) { this.c = c; this.request = request; }

        Activity a() { return c.get(); }
    }

    /** A list row to tap. */
    static class Row {
        final AdapterView<?> list;
        final int position;
        final View view;

        Row(AdapterView<?> list, int position, View view) { this.list = list; this.position = position; this.view = view; }
    }

    final Deque<Screen> stack = new ArrayDeque<>();
    volatile Throwable crash;
    Set<Thread> oldThreads;
    int toasts;
    View snackbar;
    String lastSnackbar;
    Dialog lastDialog;
    PermissionsRequest asked, answered;
    NetworkInfo online;

    @Test
    public void run() throws Throwable {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (crash == null) crash = e; });
        LibraryServer server = LibraryServer.start();
        System.setProperty(VolleyHelper.SERVER_PROPERTY, server.url());
        oldThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        try {
            open(launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name), -1);
            settle();
            String script = System.getProperty("script", "");
            if (script.isEmpty()) {
                command("wait");
                command("screen");
                command("shot " + System.getProperty("screenshot", "target/screenshots/start.png"));
            } else {
                for (String line : Files.readAllLines(Paths.get(script))) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    command(line);
                    if (crash != null) break;
                }
            }
        } finally {
            server.stop();
        }
        if (crash != null) throw crash;
    }

    void command(String line) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim(), arg = w.length > 1 ? w[1] : "";
        try {
            if (stack.isEmpty()) throw new Miss("the app is closed");
            switch (w[0]) {
                case "screen": screen(); break;
                case "tap": click(find(rest), false); break;
                case "longtap": click(find(rest), true); break;
                case "type": {
                    TextView t = arg.equals("dialog") ? dialogField() : view(arg, TextView.class);
                    t.requestFocus();
                    t.setText(unquote(rest.substring(arg.length()).trim()));
                    // Robolectric's window is never app-visible, so the framework keeps the drop-down of suggestions shut: open it as the phone would
                    if (t instanceof AutoCompleteTextView && ((AutoCompleteTextView) t).getAdapter() != null) {
                        AutoCompleteTextView a = (AutoCompleteTextView) t;
                        ((Filterable) a.getAdapter()).getFilter().filter(a.getText(), n -> { if (n > 0 && a.enoughToFilter()) a.showDropDown(); });
                    }
                    break;
                }
                case "ime": {
                    TextView t = view(arg, TextView.class);
                    t.onEditorAction(t.getImeActionLabel() != null ? t.getImeActionId() : t.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    break;
                }
                case "menu": {
                    MenuItem item = item(menu(), arg);
                    if (item == null) throw new Miss("no menu item " + arg);
                    click(item, false);
                    break;
                }
                case "back": back(); break;
                case "wait": waitIdle(); break;
                case "grant": grant(arg.contains(".") ? arg : "android.permission." + arg); break;
                case "network": network(choice(arg, "on", "off")); break;
                case "swipe": swipe(choice(arg, "left", "right")); break;
                case "pinch": pinch(choice(arg, "out", "in")); break;
                case "account": {
                    String id = w.length > 2 ? w[2] : null, email = w.length > 3 ? w[3] : null;
                    if (choice(arg, "facebook", "google")) {
                        FacebookSdk.deviceAccount(id, email);
                    } else {
                        Plus.deviceAccount(id, email);
                        // the phone's Google account is in its account list too (UIUtils.getAccounts)
                        if (email != null) shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
                    }
                    break;
                }
                case "js": js(arg, rest.substring(arg.length())); break;
                case "page": page(); break;
                case "mark": mark(w, rest); break;
                case "shot": shot(rest); break;
                default: throw new Miss("unknown command " + w[0]);
            }
            settle();
        } catch (Miss e) {
            System.out.println("error: " + e.getMessage());
        } catch (Throwable t) {
            crash = t instanceof InvocationTargetException ? t.getCause() : t;
            System.out.println("app crashed: " + crash);
        }
    }

    static boolean choice(String arg, String yes, String no) {
        if (!arg.equals(yes) && !arg.equals(no)) throw new Miss("say " + yes + " or " + no);
        return arg.equals(yes);
    }

    static String unquote(String s) {
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    Screen top() { return stack.peek(); }

    /** Runs what is due on the main looper, then draws a frame of the top screen as the display would (scrolls and animations move on in draw). */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return;
        View decor = top().a().getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) return;
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap frame;

    /** Runs what is due, then follows the activity stack and reports toasts, snackbars, dialogs, permission requests. */
    void settle() throws Exception {
        idle();
        for (boolean again = true; again && !stack.isEmpty(); ) {
            again = false;
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult s; (s = shadowOf(top().a()).getNextStartedActivityForResult()) != null; ) started.add(0, s);
            for (IntentForResult s : started) again |= open(s.intent, s.requestCode);
            for (Screen s : new ArrayList<>(stack)) {
                if (s.a().isFinishing()) {
                    close(s);
                    again = true;
                }
            }
            if (again) idle();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        if (stack.isEmpty()) return;
        View bar = search(top().a().getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("SnackbarLayout"));
        if (bar != null && bar != snackbar) {
            snackbar = bar;
            lastSnackbar = texts(bar);
            System.out.println("snackbar: " + lastSnackbar);
        }
        Dialog d = dialog();
        if (d != null && d != lastDialog) System.out.println("dialog: " + texts(d.getWindow().getDecorView()));
        lastDialog = d;
        PermissionsRequest r = pending();
        if (r != null && r != asked) {
            asked = r;
            boolean all = true;
            for (String p : r.requestedPermissions) all &= top().a().checkSelfPermission(p) == 0;
            if (all) answer(r);
            else System.out.println("permission request: " + String.join(", ", r.requestedPermissions));
        }
    }

    /** Starts an activity the app asked for; false when it is not one of the app's. */
    boolean open(Intent intent, int request) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            // the permission dialog is shown by `screen` and answered by `grant` and `back`
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("-> outside the app: " + intent);
            return false;
        }
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // Of the launch flags, only FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_CLEAR_TASK are acted
        // on, and CLEAR_TASK works even without FLAG_ACTIVITY_NEW_TASK. A new activity is always
        // built, even when Android, given FLAG_ACTIVITY_SINGLE_TOP or a singleTop or singleTask
        // launch mode, would hand the intent to the existing one through onNewIntent.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(s -> s.a().getClass() == cls);
        for (Screen s : stack) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || clearTop) s.a().finish();
            if (clearTop && s.a().getClass() == cls) break;
        }
        Screen below = top();
        if (below != null) below.c.pause();
        Screen s = new Screen(Robolectric.buildActivity(cls, new Intent(intent).setClassName(app, cls.getName())).setup(), request);
        if (below != null) {
            below.c.saveInstanceState(new Bundle()).stop();
            below.stopped = true;
        }
        stack.push(s);
        System.out.println("-> " + cls.getSimpleName());
        return true;
    }

    /** Removes a finished activity; when it was on top the one below comes back, with the result it asked for. */
    void close(Screen s) {
        boolean wasTop = s == top();
        stack.remove(s);
        if (!s.stopped) s.c.pause();
        Screen below = top();
        if (wasTop && below != null) {
            below.c.restart();
            if (s.request >= 0) {
                shadowOf(below.a()).callOnActivityResult(s.request, shadowOf(s.a()).getResultCode(), shadowOf(s.a()).getResultIntent());
            }
            below.c.resume().postResume();
            below.stopped = false;
            System.out.println("<- back to " + below.a().getClass().getSimpleName());
        }
        if (!s.stopped) s.c.stop();
        s.c.destroy();
        if (stack.isEmpty()) System.out.println("<- app closed");
        else if (!wasTop) System.out.println("(" + s.a().getClass().getSimpleName() + " closed)");
    }

    /** Runs queued work, AsyncTasks, scheduled looper tasks and HTTP replies until all is quiet, ~10 s at most. */
    void waitIdle() throws Exception {
        long end = System.currentTimeMillis() + 10000, clockEnd = SystemClock.uptimeMillis() + 10000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 3 && crash == null && !stack.isEmpty(); ) {
            settle();
            List<String> busy = busy();
            long next = main.getNextScheduledTaskTime().toMillis();
            for (Looper l : ShadowLooper.getAllLoopers()) {
                long t = shadowOf(l).getNextScheduledTaskTime().toMillis();
                if (t > 0 && (next == 0 || t < next)) next = t;
            }
            if (!busy.isEmpty() || next == 0 || next > clockEnd) {
                quiet = busy.isEmpty() ? quiet + 1 : 0;
                if (System.currentTimeMillis() > end) {
                    System.out.println("wait: still busy after 10 s: " + busy);
                    return;
                }
                Thread.sleep(20);
            } else {
                quiet = 0;
                main.idleFor(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            }
        }
    }

    /** What still works: AsyncTasks, loopers with due tasks, and Java threads started since the app began that run. */
    List<String> busy() {
        List<String> busy = new ArrayList<>();
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) busy.add("AsyncTask");
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (!shadowOf(l).isIdle()) busy.add(l.getThread().getName());
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            Thread.State s = t.getState();
            boolean java = e.getValue().length > 0;  // a native thread (RenderThread) shows no Java frames
            if (java && !oldThreads.contains(t) && (s == Thread.State.RUNNABLE || s == Thread.State.BLOCKED)) busy.add(t.getName());
        }
        return busy;
    }

    // ---- what is on the screen

    static Activity owner(Context c) {
        while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && owner(d.getContext()) == top().a()) return d;
        }
        return null;
    }

    PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() && owner(p.getContentView().getContext()) == top().a() ? p : null;
    }

    /** The windows of the current activity, the topmost first: popup, dialog, the activity itself. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (popup() != null) roots.add(popup().getContentView().getRootView());
        if (dialog() != null) roots.add(dialog().getWindow().getDecorView());
        roots.add(top().a().getWindow().getDecorView());
        return roots;
    }

    /** The windows a finger reaches: an open dialog hides the activity below it. */
    List<View> reachable() {
        List<View> roots = roots();
        return dialog() == null ? roots : roots.subList(0, roots.size() - 1);
    }

    PermissionsRequest pending() {
        PermissionsRequest r = shadowOf(top().a()).getLastRequestedPermission();
        return r == answered ? null : r;
    }

    static String name(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** Children a user can see: visible and not scrolled out sideways (the other pages of a pager). */
    static List<View> children(ViewGroup g) {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            int x = g.getScrollX();
            if (c.getVisibility() == View.VISIBLE && (g.getWidth() == 0 || c.getRight() > x && c.getLeft() < x + g.getWidth())) list.add(c);
        }
        return list;
    }

    static View search(View v, Predicate<View> p) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (View c : children((ViewGroup) v)) {
                View found = search(c, p);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(View v) {
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        return s == null ? "" : s.toString().replace("\n", "\\n");
    }

    /** One line for a view worth showing (texts, images with an id, clickables, the app's own classes), else null. */
    static String describe(View v) {
        String cls = v.getClass().getName(), id = name(v);
        if (!(v instanceof TextView || v instanceof WebView || v instanceof ProgressBar || v instanceof AdapterView
                || v.isClickable() || (v instanceof ImageView && id != null) || !cls.matches("(com\\.)?android\\..*"))) return null;
        StringBuilder b = new StringBuilder(cls.substring(cls.lastIndexOf('.') + 1));
        if (id != null) b.append(" id/").append(id);
        if (v instanceof TextView || v.getContentDescription() != null) b.append(" \"").append(text(v)).append('"');
        if (v instanceof TextView && text(v).isEmpty() && ((TextView) v).getHint() != null) b.append(" hint \"").append(((TextView) v).getHint()).append('"');
        if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        if (!v.isEnabled()) b.append(" (disabled)");
        return b.toString();
    }

    /** The texts of a row or a small window, on one line. */
    static String texts(View v) {
        List<String> parts = new ArrayList<>();
        collect(v, parts);
        return String.join(" · ", parts);
    }

    static void collect(View v, List<String> parts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !text(v).isEmpty() || v instanceof Checkable) parts.add(describe(v));
        if (v instanceof ViewGroup) for (View c : children((ViewGroup) v)) collect(c, parts);
    }

    static View rowView(AdapterView<?> list, int i) {
        View child = list.getChildAt(i - list.getFirstVisiblePosition());
        return i >= list.getFirstVisiblePosition() && child != null ? child : list.getAdapter().getView(i, null, list);
    }

    static void print(View v, String indent) {
        String line = describe(v);
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            int n = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            System.out.println(indent + line + " (" + n + " rows)");
            for (int i = 0; i < Math.min(n, 30); i++) System.out.println(indent + "  " + i + ": " + texts(rowView(list, i)));
            if (n > 30) System.out.println(indent + "  ...");
            return;
        }
        if (line != null) {
            System.out.println(indent + line);
            indent += "  ";
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) for (View c : children((ViewGroup) v)) print(c, indent);
    }

    void screen() {
        Activity a = top().a();
        System.out.println("screen: " + a.getClass().getSimpleName());
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (i < roots.size() - 1) System.out.println(roots.get(i) == roots.get(0) && popup() != null ? "popup:" : "dialog:");
            print(roots.get(i), "  ");
        }
        List<String> items = new ArrayList<>();
        MenuBuilder menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.isVisible()) items.add("id/" + entry(m.getItemId()) + " \"" + m.getTitle() + "\"");
        }
        if (!items.isEmpty()) System.out.println("menu: " + String.join(", ", items));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("last toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        if (lastSnackbar != null) System.out.println("last snackbar: " + lastSnackbar);
        if (pending() != null) System.out.println("permission request: " + String.join(", ", pending().requestedPermissions));
    }

    static String entry(int id) {
        try {
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    /** The options menu as the app builds it now (activity and fragments). */
    MenuBuilder menu() {
        Activity a = top().a();
        MenuBuilder menu = new MenuBuilder(a);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            @Override
            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static MenuItem item(MenuBuilder menu, String want) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem m = menu.getItem(i);
            if (m.isVisible() && (want.equals(entry(m.getItemId())) || want.equalsIgnoreCase(String.valueOf(m.getTitle())))) return m;
        }
        return null;
    }

    // ---- finding and touching

    /** A view (by id name, or "text"), then a list row holding the text, then an options menu item. */
    Object find(String target) {
        boolean quoted = target.startsWith("\"");
        String want = quoted ? unquote(target) : target.replaceFirst("^@?\\+?id/", ""), low = want.toLowerCase();
        List<Predicate<View>> tests = quoted
                ? Arrays.asList(v -> text(v).equalsIgnoreCase(want), v -> text(v).toLowerCase().contains(low))
                : Arrays.asList(v -> want.equals(name(v)));
        for (Predicate<View> test : tests) {
            for (View root : reachable()) {
                View v = search(root, test);
                if (v != null) return v;
            }
        }
        for (View root : quoted ? reachable() : new ArrayList<View>()) {
            Row[] row = {null};
            search(root, v -> {
                if (!(v instanceof AdapterView) || ((AdapterView<?>) v).getAdapter() == null) return false;
                AdapterView<?> list = (AdapterView<?>) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    View r = rowView(list, i);
                    if (texts(r).toLowerCase().contains(low)) row[0] = new Row(list, i, r);
                    if (row[0] != null) return true;
                }
                return false;
            });
            if (row[0] != null) return row[0];
        }
        MenuItem item = dialog() == null ? item(menu(), want) : null;
        if (item != null) return item;
        throw new Miss("nothing to tap: " + target + (dialog() != null ? " (a dialog is open)" : ""));
    }

    <T extends View> T view(String id, Class<T> type) {
        for (View root : reachable()) {
            View v = search(root, x -> id.equals(name(x)));
            if (type.isInstance(v)) return type.cast(v);
        }
        throw new Miss("no " + type.getSimpleName() + " id/" + id);
    }

    /** The field of the open dialog (an input the app builds in code has no id). */
    TextView dialogField() {
        View v = dialog() == null ? null : search(dialog().getWindow().getDecorView(), x -> x instanceof android.widget.EditText);
        if (v == null) throw new Miss("no dialog with a field");
        return (TextView) v;
    }

    void click(Object hit, boolean lng) {
        if (hit instanceof MenuItem) {
            if (lng) throw new Miss("no long tap on a menu item");
            if (hit instanceof MenuItemImpl) ((MenuItemImpl) hit).invoke();
            else top().a().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (MenuItem) hit);
            return;
        }
        if (hit instanceof Row) {
            Row r = (Row) hit;
            clickRow(r.list, r.position, r.view, lng);
            return;
        }
        if (hit instanceof WebView && !lng) {
            // a page takes the finger itself: a touch down and up at its centre
            float[] a = area(true);
            touch(new float[][][] {{{a[0], a[1]}}, {{a[0], a[1]}}});
            return;
        }
        for (View v = (View) hit; ; v = (View) v.getParent()) {
            if (lng ? v.isLongClickable() : v.isClickable()) {
                if (!v.isEnabled()) throw new Miss(describe(v) + " is disabled");
                if (lng) v.performLongClick();
                else v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                clickRow(list, list.getPositionForView(v), v, lng);
                return;
            }
            if (!(v.getParent() instanceof View)) throw new Miss("nothing reacts to a tap on " + describe((View) hit));
        }
    }

    /**
     * A long tap with no long-click listener opens the row's context menu. A tap on a spinner sets
     * its selection directly, without the drop-down a phone would show first.
     */
    static void clickRow(AdapterView<?> list, int position, View row, boolean lng) {
        long id = list.getItemIdAtPosition(position);
        if (lng && list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
        else if (lng) list.showContextMenuForChild(row);
        else if (list instanceof AbsSpinner) list.setSelection(position);
        else list.performItemClick(row, position, id);
    }

    void back() {
        PermissionsRequest r = pending();
        if (r != null) answer(r);
        else if (popup() != null) popup().dismiss();
        else if (dialog() != null) dialog().onBackPressed();
        else top().a().onBackPressed();
    }

    void grant(String permission) {
        // Granting one permission of a pending request answers the whole request at once, with
        // each other permission in it reported by whether it is granted now. Android's dialog
        // instead asks about each permission group in turn.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        PermissionsRequest r = pending();
        if (r != null && Arrays.asList(r.requestedPermissions).contains(permission)) answer(r);
    }

    /** Answers the app's permission request with what is granted now. */
    void answer(PermissionsRequest r) {
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = top().a().checkSelfPermission(r.requestedPermissions[i]);
        System.out.println("permission answer: " + Arrays.toString(results).replace("-1", "denied").replace("0", "granted"));
        ReflectionHelpers.setField(top().a(), "mHasCurrentPermissionsRequest", false);  // as the framework's result dispatch does
        top().a().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }

    void network(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        if (online == null) online = cm.getActiveNetworkInfo();  // Robolectric's connected network
        shadowOf(cm).setActiveNetworkInfo(on ? online : null);
        shadowOf(cm).setDefaultNetworkActive(on);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- gestures: frames of finger positions, sent through the activity like a touch screen's events

    void touch(float[][][] frames) {
        long t0 = SystemClock.uptimeMillis();
        for (int k = 0; k < frames.length; k++) {
            int n = frames[k].length, prev = k > 0 ? frames[k - 1].length : 0, next = k < frames.length - 1 ? frames[k + 1].length : 0;
            int action = k == 0 ? MotionEvent.ACTION_DOWN : next == 0 ? MotionEvent.ACTION_UP
                    : n > prev ? MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : n > next ? MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = frames[k][i][0];
                coords[i].y = frames[k][i][1];
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            MotionEvent e = MotionEvent.obtain(t0, t0 + 16L * k, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            // Every event goes to the top activity, even while a dialog or popup is open. On a
            // phone, a touch inside such a window would go to that window instead.
            top().a().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The centre and size of the reader (WebView or com.syrevan.epub view), else of the content. */
    float[] area(boolean readerOnly) {
        View root = top().a().getWindow().getDecorView();
        View v = search(root, x -> x instanceof WebView);
        if (v == null) v = search(root, x -> x.getClass().getName().startsWith("com.syrevan.epub."));
        if (v == null && readerOnly) throw new Miss("no WebView or reader view on this screen");
        if (v == null) v = root.findViewById(android.R.id.content);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, v.getWidth()};
    }

    void swipe(boolean left) {
        float[] a = area(true);
        float[][][] frames = new float[6][][];
        for (int k = 0; k < 6; k++) frames[k] = new float[][] {{a[0] + (left ? 0.3f - 0.12f * k : -0.3f + 0.12f * k) * a[2], a[1]}};
        touch(frames);
    }

    void pinch(boolean out) {
        float[] a = area(false);
        // small steps, so the scale detector starts early and the gesture goes on for a while after
        float[][][] frames = new float[24][][];
        for (int k = 0; k < 24; k++) {
            float d = a[2] * (out ? 0.1f + 0.0125f * Math.min(22, k) : 0.375f - 0.0125f * Math.min(22, k));
            frames[k] = k == 0 || k == 23 ? new float[][] {{a[0] - d, a[1]}} : new float[][] {{a[0] - d, a[1]}, {a[0] + d, a[1]}};
        }
        touch(frames);
    }

    // ---- the reader's web page and renderer

    WebView web(Predicate<View> test) {
        View v = search(top().a().getWindow().getDecorView(), x -> x instanceof WebView && test.test(x));
        if (v == null) throw new Miss("no such WebView on this screen");
        return (WebView) v;
    }

    void js(String call, String args) throws Exception {
        int dot = call.indexOf('.');
        if (dot < 0) throw new Miss("say js <interface>.<method> <args>");
        String iface = call.substring(0, dot), method = call.substring(dot + 1);
        Object target = ((Web) Shadow.extract(web(w -> ((Web) Shadow.extract(w)).getJavascriptInterface(iface) != null))).getJavascriptInterface(iface);
        List<Object> values = new ArrayList<>();
        JSONTokener in = new JSONTokener(args);
        while (in.more() && in.nextClean() != 0) {
            in.back();
            values.add(in.nextValue());
        }
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != values.size() || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] a = new Object[values.size()];
            for (int i = 0; i < a.length; i++) {
                Object j = values.get(i);
                Class<?> t = m.getParameterTypes()[i];
                double d = j instanceof Number ? ((Number) j).doubleValue() : 0;
                a[i] = t == int.class ? (Object) (int) d : t == long.class ? (Object) (long) d : t == float.class ? (Object) (float) d
                        : t == double.class ? (Object) d : t == boolean.class ? (Object) Boolean.TRUE.equals(j) : JSONObject.NULL.equals(j) ? null : j.toString();
            }
            m.setAccessible(true);
            Object result = m.invoke(target, a);
            if (m.getReturnType() != void.class) System.out.println("returned: " + result);
            return;
        }
        throw new Miss("no @JavascriptInterface " + call + " taking " + values.size() + " arguments");
    }

    void page() {
        Web w = Shadow.extract(web(x -> true));
        System.out.println("page: " + w.page);
        for (String s : w.js) System.out.println("js: " + (s.length() > 160 ? s.substring(0, 160) + "..." : s));
        w.js.clear();
    }

    void mark(String[] w, String rest) {
        if (w.length < 4) throw new Miss("say mark <chapter> <start> <end> [note]");
        View v = search(top().a().getWindow().getDecorView(), x -> x instanceof ReflowableControl);
        if (v == null) throw new Miss("no ReflowableControl on this screen");
        String note = w.length > 4 ? unquote(rest.split("\\s+", 4)[3]) : null;
        ((ReflowableControl) v).deviceMark(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), note);
    }

    /** The activity's window, with its dialog or popup drawn on top where the window manager puts it. */
    void shot(String file) throws Exception {
        if (file.isEmpty()) throw new Miss("say shot <file.png>");
        View decor = top().a().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<View> roots = roots();
        for (int i = roots.size() - 2; i >= 0; i--) {
            View w = roots.get(i);
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.LEFT : lp.gravity, w.getWidth(), w.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            w.draw(canvas);
            canvas.restore();
        }
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
