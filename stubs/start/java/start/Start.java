// The start: brings the program up under Robolectric the way a device does with Unity on top, then plays the game's C#
// part and the Android system's part from standard input. It computes no job's result: it only calls the program's own
// entry points and prints what comes back. See README.md for the line syntax.
package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Takes the place of the game's C# side and of the Android system. Each input line names a Java
 * constructor or method, which is found by reflection and called. Between lines the main looper is
 * idled until activity starts, Unity messages and proxy callbacks have stopped for a second or ten
 * seconds have passed. The exit status is 0 only when that JUnit session passed.
 */
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // images decode as on a device
    @org.robolectric.annotation.Config(instrumentedPackages = "org.zalsato.nativeclient", shadows = { NativeAccountMenu.class, WebEngine.class, Processes.class, Device.Activities.class, Device.Broadcasts.class }) // native account menu, web engine, processes, the system's activity starts and broadcasts
    public static class Session {
        private final List<Object> objects = new ArrayList<>();
        /** The activities running, the launcher's first; each with the activity that started it for a result, if any. */
        private final List<Launched> running = new ArrayList<>();
        private int printed;
        /** Every activity launched, finished ones too. */
        private final List<Activity> launched = new ArrayList<>();
        /** Callbacks the printing proxies received. */
        private static final java.util.concurrent.atomic.AtomicInteger callbacks = new java.util.concurrent.atomic.AtomicInteger();

        private static final class Launched {
            final ActivityController<? extends Activity> controller;
            final Activity caller;
            final Intent intent;
            final int requestCode;

            Launched(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
                this.controller = controller;
                this.caller = caller;
                this.intent = intent;
                this.requestCode = requestCode;
            }
        }

        @Test
        public void run() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // --- voice servers (stand-ins on loopback): VodkaConfig takes the login URL printed here ---
            System.out.println("voice login server: " + voice.VoiceServers.start().loginUrl() + " (app key \"game\", secret \"game-secret\")");
            AccountsServer.start(); // accounts server stand-in for AccountAccess
            // The account SDK's server stand-in, reached through SdkConfig's host overrides.
            SdkServer.start();
            TwitterApiServer.start(); // the Twitter API stand-in, reached through the twitter.api.url property

            Device.sign(context, "0102030405");
            Device.startProviders(context);
            // The game activity's device: a gallery, the system's chooser and its permission screen.
            installActivity(context, "com.android.gallery", "Gallery", Intent.ACTION_PICK, "image/*");
            installActivity(context, "android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER, null);
            installActivity(context, context.getPackageManager().getPermissionControllerPackageName(), "GrantPermissionsActivity", PackageManager.ACTION_REQUEST_PERMISSIONS, null);
            Device.installPlayStore(context);
            Browser.install(context);

            launch(context);
            settle();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("!quit")) break;
                try {
                    execute(line);
                } catch (Throwable t) {
                    Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                    System.out.println("error " + cause);
                }
                settle();
            }
            for (int i = running.size() - 1; i >= 0; i--) {
                running.get(i).controller.pause().stop().destroy();
                settle(); // what the activity sent on its way out arrives before the next one goes
            }
        }

        /** Launches the manifest's launcher activity through create, start, resume; without one, only the application runs. */
        private void launch(Context context) throws ClassNotFoundException {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL);
            if (found.isEmpty()) {
                System.out.println("started: application " + context.getPackageName() + " (no launcher activity)");
                return;
            }
            main.setClassName(context, found.get(0).activityInfo.name);
            start(main, null, -1, main);
        }

        /** Launches intent's activity; requested is the intent as the program started it, which its result answers. */
        private void start(Intent intent, Activity caller, int requestCode, Intent requested) throws ClassNotFoundException {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            running.add(new Launched(Robolectric.buildActivity(type, intent), caller, requested, requestCode));
            running.get(running.size() - 1).controller.create().start().postCreate(null).resume().visible();
            launched.add(running.get(running.size() - 1).controller.get());
            Processes.launched(running.get(running.size() - 1).controller.get());
            System.out.println("started: " + type.getName());
        }

        /** As the system delivers an intent: to a running singleTask or singleTop activity through onNewIntent, else starts one. */
        private void deliver(Intent intent) throws ClassNotFoundException {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            if (found.isEmpty()) { System.out.println("no activity takes " + intent); return; }
            open(found.get(0).activityInfo, intent, null, -1);
        }

        /** The intent reaches its activity: the running instance its launch mode keeps, through onNewIntent, else a new one. */
        private void open(android.content.pm.ActivityInfo target, Intent intent, Activity caller, int requestCode) throws ClassNotFoundException {
            Launched running = runningInstance(target);
            if (running != null) running.controller.newIntent(intent);
            else start(new Intent(intent).setClassName(target.packageName, target.name), caller, requestCode, intent);
        }

        /** The running instance an intent for the activity goes to, when its launch mode keeps one (and the browser's). */
        private Launched runningInstance(android.content.pm.ActivityInfo target) {
            // On a device, a standard launch-mode activity gets a new instance for each intent.
            // This code sends every intent for the browser package to a running browser instance
            // whatever its launch mode, and does the same for single-mode activities.
            boolean single = target.launchMode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE || target.packageName.equals(Browser.PACKAGE);
            for (Launched launched : running) {
                if (single && launched.controller.get().getClass().getName().equals(target.name) && !launched.controller.get().isFinishing()) return launched;
            }
            return null;
        }

        /** The page of the web view on top runs the script, as its own script would; its value prints. */
        private void page(String script) {
            WebEngine page = WebEngine.onTop();
            System.out.println(page == null ? "no page is showing" : "= " + page.run(script));
        }

        private Activity top() {
            return running.isEmpty() ? null : running.get(running.size() - 1).controller.get();
        }

        /**
         * Plays the system for the activities the program starts: its own activities are launched (and their results
         * handed back to the caller when they finish); any other is printed, to be answered with !result.
         */
        private boolean startAndFinishActivities() throws Exception {
            boolean changed = false;
            android.app.Application application = RuntimeEnvironment.getApplication();
            for (Intent next; (next = shadowOf(application).getNextStartedActivity()) != null; changed = true) {
                ShadowActivity.IntentForResult forResult = shadowOf(application).peekNextStartedActivityForResult();
                int requestCode = forResult != null && forResult.intent == next ? forResult.requestCode : -1;
                ResolveInfo own = application.getPackageManager().resolveActivity(next, 0);
                if (own == null || !(own.activityInfo.packageName.equals(application.getPackageName()) || own.activityInfo.packageName.equals(Browser.PACKAGE))) {
                    System.out.println("activity started" + (requestCode >= 0 ? " for result " + requestCode : "") + ": " + next);
                    if (Intent.ACTION_SEND.equals(next.getAction())) System.out.println("  shared " + shared(next));
                    continue;
                }
                if (requestCode >= 0) shadowOf(application).getNextStartedActivityForResult();
                open(own.activityInfo, next, top(), requestCode);
            }
            for (int i = running.size() - 1; i >= 0; i--) {
                Launched launched = running.get(i);
                if (!launched.controller.get().isFinishing()) continue;
                running.remove(i);
                launched.controller.pause().stop().destroy();
                ShadowActivity finished = shadowOf(launched.controller.get());
                if (launched.requestCode >= 0 && launched.caller != null) {
                    shadowOf(launched.caller).receiveResult(launched.intent, finished.getResultCode(), finished.getResultIntent());
                    if (launched.caller == UnityPlayer.currentActivity) { // handed back to the game: it prints
                        Intent data = finished.getResultIntent();
                        System.out.println("result " + launched.requestCode + ": " + finished.getResultCode() + (data == null ? "" : " " + data.getExtras()));
                    }
                }
                changed = true;
            }
            return changed;
        }

        /** What a SEND intent hands the app: its text and subject, and its stream as the app reads it (size, SHA-256). */
        private static String shared(Intent intent) throws Exception {
            String shown = "text=" + intent.getStringExtra(Intent.EXTRA_TEXT) + " subject=" + intent.getStringExtra(Intent.EXTRA_SUBJECT);
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (stream == null) return shown;
            try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
                byte[] bytes = in.readAllBytes();
                return shown + " stream=" + stream + " (" + bytes.length + " bytes, sha-256 "
                        + String.format("%064x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(bytes))) + ")";
            }
        }

        /** Runs the main looper (its clock following the time that passes) and background work until nothing more happens. */
        private void settle() throws Exception {
            long quietSince = System.currentTimeMillis();
            long deadline = quietSince + 10_000;
            for (long last = quietSince, now; (now = System.currentTimeMillis()) < deadline; last = now) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
                if (startAndFinishActivities()) quietSince = System.currentTimeMillis();
                if (UnityPlayer.messages.size() + callbacks.get() != printed) {
                    printed = UnityPlayer.messages.size() + callbacks.get();
                    quietSince = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - quietSince > 1000) return;
                Thread.sleep(20);
            }
        }

        private void execute(String line) throws Exception {
            if (line.startsWith("!page ")) { page(line.substring(6)); return; }
            List<String> tokens = tokenize(line, ' ');
            String head = tokens.get(0);
            List<String> rest = tokens.subList(1, tokens.size());
            if (head.startsWith("!")) {
                system(head, rest);
            } else if (head.equals("new")) {
                Class<?> type = Class.forName(rest.get(0));
                List<String> arguments = rest.subList(1, rest.size());
                for (Constructor<?> constructor : type.getConstructors()) {
                    Object[] values = convert(constructor, arguments);
                    if (values == null) continue;
                    objects.add(constructor.newInstance(values));
                    System.out.println("$" + objects.size() + " = new " + type.getName());
                    return;
                }
                throw new NoSuchMethodException("no public constructor of " + type.getName() + " takes " + arguments);
            } else {
                int dot = head.lastIndexOf('.');
                String target = head.substring(0, dot);
                String name = head.substring(dot + 1);
                Object receiver = target.startsWith("$") ? objects.get(Integer.parseInt(target.substring(1)) - 1)
                        : target.equals("currentActivity") ? UnityPlayer.currentActivity : null; // C# reaches the activity through it
                Class<?> type = receiver != null ? receiver.getClass() : Class.forName(target);
                // Unity's AndroidJavaObject.Call finds the method through a JNI signature built
                // from the C# argument types. This code instead takes the first public method with
                // that name whose tokens convert. getMethods has no fixed order, so when two
                // overloads both accept the tokens, either one may be the one called.
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals(name) || (receiver == null) != Modifier.isStatic(method.getModifiers())) continue;
                    Object[] values = convert(method, rest);
                    if (values == null) continue;
                    method.trySetAccessible(); // as through JNI: a public method of a class hidden in its package too
                    Object result = method.invoke(receiver, values);
                    if (result instanceof bolts.Task && !((bolts.Task<?>) result).isCompleted()) {
                        ((bolts.Task<?>) result).continueWith(task -> { // a Task prints once it completes
                            System.out.println("= " + show(task));
                            return callbacks.incrementAndGet();
                        });
                    } else if (result != null && !(result instanceof String || result instanceof Number || result instanceof Boolean
                            || result instanceof Character || result instanceof bolts.Task || result.getClass().isArray())) {
                        // Objects stay in this list for the whole session, so "$n" keeps naming
                        // the same object. Unity's AndroidJavaObject releases its Java reference
                        // when it is disposed or finalized.
                        objects.add(result); // an object, kept as C# keeps an AndroidJavaObject
                        System.out.println("$" + objects.size() + " = " + show(result));
                    } else if (method.getReturnType() != void.class) {
                        System.out.println("= " + show(result));
                    }
                    return;
                }
                throw new NoSuchMethodException(head + " taking " + rest);
            }
        }

        /** The Android system's part: results, permission answers, broadcasts and intents. */
        private void system(String command, List<String> arguments) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Activity activity = top();
            switch (command) {
                case "!result": {
                    ShadowActivity shadow = shadowOf(activity);
                    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                    if (started == null) { System.out.println("no activity was started for result"); return; }
                    boolean uri = arguments.size() > 1 && !arguments.get(1).contains("=");
                    Intent data = arguments.size() > 1 ? extras(new Intent(), arguments.subList(uri ? 2 : 1, arguments.size())) : null;
                    if (uri) data.setData(Uri.parse(arguments.get(1)));
                    shadow.receiveResult(started.intent, Integer.parseInt(arguments.get(0)), data);
                    return;
                }
                case "!grant":
                case "!deny": // the system's permission screen answers the request it was started for
                    if (!Device.answerPermissions(activity, command.equals("!grant"))) System.out.println("no permission was requested");
                    return;
                case "!broadcast":
                    context.sendBroadcast(extras(new Intent(arguments.get(0)), arguments.subList(1, arguments.size())));
                    return;
                case "!intent": { // delivered to the app's activity whose filter takes it
                    boolean action = !arguments.get(0).equals("-") && !arguments.get(0).contains(":") && !arguments.get(0).contains("=");
                    int at = action ? 1 : 0;
                    Intent intent = extras(new Intent(action ? arguments.get(0) : Intent.ACTION_VIEW), arguments.subList(at + 1, arguments.size()));
                    if (!arguments.get(at).equals("-")) intent.setData(Uri.parse(arguments.get(at)));
                    deliver(intent.setPackage(context.getPackageName()));
                    return;
                }
                case "!referrer": // the Play Store's referrer for this install, clicked now
                    Device.referrer = arguments.get(0);
                    Device.referrerClickSeconds = System.currentTimeMillis() / 1000;
                    return;
                case "!adid": // an advertising id provider answers this id (and limit-ad-tracking flag)
                    Device.installAdvertisingIdProvider(context);
                    Device.advertisingId = arguments.get(0);
                    Device.limitAdTracking = arguments.size() > 1 && Boolean.parseBoolean(arguments.get(1));
                    return;
                case "!install": // another app is installed
                    Device.installApp(context, arguments.get(0));
                    return;
                default:
                    if (!gameSystem(command, arguments, activity)) System.out.println("unknown command " + command);
            }
        }

        // --- the game activity's system part: dialogs, views, content, screenshots, configuration, mouse, push messages ---
        private boolean gameSystem(String command, List<String> arguments, Activity activity) throws Exception {
            android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
            switch (command) {
                case "!click": { // the user presses a button of the dialog on screen (android's or androidx's), or an item of its list
                    android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    int button = Arrays.asList("neutral", "negative", "positive").indexOf(arguments.get(0)) - 3;
                    if (dialog == null || !dialog.isShowing()) System.out.println("no dialog is showing");
                    else if (isInt(arguments.get(0))) ((android.widget.ListView) org.robolectric.util.ReflectionHelpers.callInstanceMethod(dialog, "getListView"))
                            .performItemClick(null, Integer.parseInt(arguments.get(0)), Integer.parseInt(arguments.get(0)));
                    else ((android.view.View) org.robolectric.util.ReflectionHelpers.callInstanceMethod(dialog, "getButton",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, button))).performClick();
                    return true;
                }
                case "!type": { // the user types the text into the view with the id's name; each text on screen it changes prints
                    java.util.Map<android.view.View, String> before = texts(activity);
                    ((android.widget.TextView) activity.findViewById(id(activity, arguments.get(0)))).setText((String) value(String.class, arguments.get(1)));
                    texts(activity).forEach((view, text) -> {
                        if (!text.equals(before.get(view))) System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + text);
                    });
                    return true;
                }
                case "!press": { // the user presses the view with the id's name, or that item of a toolbar's menu on screen
                    int id = id(activity, arguments.get(0));
                    android.view.View view = activity.findViewById(id);
                    androidx.appcompat.widget.Toolbar bar = activity.getWindow().getDecorView().findViewByPredicate(
                            v -> v instanceof androidx.appcompat.widget.Toolbar && ((androidx.appcompat.widget.Toolbar) v).getMenu().findItem(id) != null);
                    if (view != null && view.isEnabled()) view.performClick();
                    else if (bar != null && bar.getMenu().findItem(id).isEnabled()) bar.getMenu().performIdentifierAction(id, 0);
                    else System.out.println(arguments.get(0) + (view != null || bar != null ? " is disabled" : " is not on screen"));
                    return true;
                }
                case "!content": { // a provider of the device serves this file under this content URI
                    java.io.File file = new java.io.File(arguments.get(1));
                    shadowOf(resolver).registerInputStreamSupplier(Uri.parse(arguments.get(0)), () -> {
                        try { return new java.io.FileInputStream(file); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
                    });
                    return true;
                }
                case "!screenshot": { // the screenshot is stored in the media store and screen capture observers are told
                    android.content.ContentValues image = new android.content.ContentValues();
                    image.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + System.currentTimeMillis() + ".png");
                    image.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                    Uri shot = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    resolver.notifyChange(shot, null, android.content.ContentResolver.NOTIFY_INSERT);
                    Object handler = org.robolectric.util.ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
                    if (handler != null) org.robolectric.util.ReflectionHelpers.callInstanceMethod(org.robolectric.util.ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
                    return true;
                }
                case "!config": // the device's configuration (and display) changes
                    RuntimeEnvironment.setQualifiers(arguments.get(0));
                    running.get(0).controller.configurationChange();
                    return true;
                case "!capture": // the system grants (true) or ends (false) the window's pointer capture
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handlePointerCaptureChanged",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, Boolean.parseBoolean(arguments.get(0))));
                    return true;
                case "!mouse": { // the mouse moves by X Y while captured, else scrolls by SCROLL at X Y
                    android.view.View root = activity.getWindow().getDecorView();
                    float x = Float.parseFloat(arguments.get(0)), y = Float.parseFloat(arguments.get(1));
                    if (root.hasPointerCapture()) {
                        android.view.MotionEvent move = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, x, y, 0);
                        move.setSource(android.view.InputDevice.SOURCE_MOUSE_RELATIVE);
                        root.findFocus().dispatchCapturedPointerEvent(move);
                        return true;
                    }
                    android.view.MotionEvent.PointerProperties[] pointer = { new android.view.MotionEvent.PointerProperties() };
                    pointer[0].toolType = android.view.MotionEvent.TOOL_TYPE_MOUSE;
                    android.view.MotionEvent.PointerCoords[] at = { new android.view.MotionEvent.PointerCoords() };
                    at[0].x = x;
                    at[0].y = y;
                    at[0].setAxisValue(android.view.MotionEvent.AXIS_VSCROLL, arguments.size() > 2 ? Float.parseFloat(arguments.get(2)) : 0);
                    root.dispatchGenericMotionEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_SCROLL, 1, pointer, at,
                            0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_MOUSE, 0));
                    return true;
                }
                case "!alarm": { // the next alarm the program set goes off
                    List<Context> contexts = new ArrayList<>(launched);
                    contexts.add(RuntimeEnvironment.getApplication());
                    for (Context setter : contexts) { // each activity context has its own alarm manager here
                        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) setter.getSystemService(Context.ALARM_SERVICE));
                        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                        if (alarm != null) { alarms.fireAlarm(alarm); return true; }
                    }
                    System.out.println("no alarm is set");
                    return true;
                }
                case "!push": { // Firebase delivers a push message to the app's messaging service
                    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
                    String service = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(service);
                    ((com.google.firebase.messaging.FirebaseMessagingService) Robolectric.buildService(type).create().get())
                            .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(extras(new Intent(), arguments).getExtras()));
                    return true;
                }
                default:
                    return false;
            }
        }

        private static void installActivity(Context context, String packageName, String name, String action, String type) throws Exception {
            android.content.ComponentName component = new android.content.ComponentName(packageName, name);
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (type != null) filter.addDataType(type);
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        }

        private static int id(Activity activity, String name) {
            return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        }

        /** The text of each text view on screen whose id is a resource's. */
        private static java.util.Map<android.view.View, String> texts(Activity activity) {
            java.util.Map<android.view.View, String> texts = new java.util.LinkedHashMap<>();
            activity.getWindow().getDecorView().findViewByPredicate(view -> { // visits every view
                if (view instanceof android.widget.TextView && view.getId() > 0xFFFFFF) texts.put(view, ((android.widget.TextView) view).getText().toString());
                return false;
            });
            return texts;
        }

        private static Intent extras(Intent intent, List<String> pairs) {
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                String key = pair.substring(0, eq), value = pair.substring(eq + 1);
                if (isInt(value)) intent.putExtra(key, Integer.parseInt(value));
                else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
                else intent.putExtra(key, value);
            }
            return intent;
        }

        private static boolean isInt(String text) {
            return text.matches("-?\\d{1,9}");
        }

        /** Converts the tokens to the parameter types, or answers null when they don't fit. */
        private Object[] convert(Executable executable, List<String> tokens) {
            Class<?>[] types = executable.getParameterTypes();
            if (types.length != tokens.size()) return null;
            Object[] values = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) values[i] = value(types[i], tokens.get(i));
            } catch (RuntimeException e) {
                return null;
            }
            return values;
        }

        private Object value(Class<?> type, String token) {
            if (token.equals("null") && !type.isPrimitive()) return null;
            if (token.startsWith("$") && token.length() > 1 && Character.isDigit(token.charAt(1))) {
                Object object = objects.get(Integer.parseInt(token.substring(1)) - 1);
                if (!type.isInstance(object)) throw new IllegalArgumentException();
                return object;
            }
            if (token.equals("proxy") && type.isInterface()) return printingProxy(type);
            if (type.isArray() && token.startsWith("[")) {
                List<String> items = token.length() > 2 ? tokenize(token.substring(1, token.length() - 1), ',') : new ArrayList<>();
                Object array = Array.newInstance(type.getComponentType(), items.size());
                for (int i = 0; i < items.size(); i++) Array.set(array, i, value(type.getComponentType(), items.get(i)));
                return array;
            }
            boolean quoted = token.startsWith("\"");
            String text = quoted ? unquote(token) : token;
            if (type == String.class || type == CharSequence.class || type == Object.class) {
                if (!quoted && type != Object.class) throw new IllegalArgumentException();
                return text;
            }
            if (quoted) throw new IllegalArgumentException();
            if (type == Class.class) return org.robolectric.util.ReflectionHelpers.loadClass(getClass().getClassLoader(), text); // by its name
            if (type == int.class || type == Integer.class) return Integer.parseInt(text);
            if (type == long.class || type == Long.class) return Long.parseLong(text);
            if (type == float.class || type == Float.class) return Float.parseFloat(text);
            if (type == double.class || type == Double.class) return Double.parseDouble(text);
            if (type == short.class || type == Short.class) return Short.parseShort(text);
            if (type == byte.class || type == Byte.class) return Byte.parseByte(text);
            if (type == boolean.class || type == Boolean.class) {
                if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException();
                return Boolean.parseBoolean(text);
            }
            // A parameter typed Activity or Context always gets the launcher's activity (the first
            // one running), not the activity on top. When no activity runs, it gets the
            // application instead.
            if (type == Activity.class || type == Context.class) return running.isEmpty() ? RuntimeEnvironment.getApplication() : running.get(0).controller.get();
            throw new IllegalArgumentException();
        }

        /** Stands where the C# side passes an AndroidJavaProxy: prints each call it receives. */
        private static Object printingProxy(Class<?> type) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, arguments) -> {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) return proxy == arguments[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    return type.getName() + " proxy";
                }
                List<String> shown = new ArrayList<>();
                if (arguments != null) for (Object argument : arguments) shown.add(show(argument));
                callbacks.incrementAndGet();
                System.out.println("callback " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
                Class<?> returns = method.getReturnType();
                if (returns == boolean.class) return false;
                // Unity's AndroidJavaProxy invokes the C# method of the same name and returns what
                // that method returns. This proxy never does that: a boolean result is always
                // false, any other primitive is the default zero read from a new one-element array
                // (for example 0 for int and 0.0 for double), and an object result is null.
                if (returns.isPrimitive() && returns != void.class) return Array.get(Array.newInstance(returns, 1), 0);
                return null;
            });
        }

        /** Values without a toString of their own print as JSON; exceptions inside them as their text. */
        private static final com.google.gson.Gson JSON = new com.google.gson.GsonBuilder().registerTypeHierarchyAdapter(Throwable.class,
                (com.google.gson.JsonSerializer<Throwable>) (e, type, context) -> new com.google.gson.JsonPrimitive(String.valueOf(e))).create();

        private static String show(Object value) {
            if (value == null) return "null";
            if (value.getClass().isArray()) {
                List<String> items = new ArrayList<>();
                for (int i = 0; i < Array.getLength(value); i++) items.add(show(Array.get(value, i)));
                return "[" + String.join(", ", items) + "]";
            }
            if (value instanceof bolts.Task && ((bolts.Task<?>) value).isCompleted()) {
                bolts.Task<?> task = (bolts.Task<?>) value;
                return task.isFaulted() ? "error " + task.getError() : task.isCancelled() ? "cancelled" : show(task.getResult());
            }
            try {
                if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) return JSON.toJson(value);
            } catch (Exception | StackOverflowError e) {
                // not printable as JSON: its own text
            }
            return String.valueOf(value);
        }

        /** Splits on the separator and spaces, keeping "quoted strings" (with \" and \\ escapes) and [bracketed lists] whole. */
        static List<String> tokenize(String line, char separator) {
            List<String> tokens = new ArrayList<>();
            int i = 0;
            while (i < line.length()) {
                char c = line.charAt(i);
                if (c == ' ' || c == separator) { i++; continue; }
                int start = i;
                if (c == '"') {
                    for (i++; i < line.length() && line.charAt(i) != '"'; i++) if (line.charAt(i) == '\\') i++;
                    i++;
                } else if (c == '[') {
                    boolean inQuote = false;
                    for (; i < line.length() && (inQuote || line.charAt(i) != ']'); i++) {
                        if (line.charAt(i) == '\\') i++;
                        else if (line.charAt(i) == '"') inQuote = !inQuote;
                    }
                    i++;
                } else {
                    while (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != separator) i++;
                }
                tokens.add(line.substring(start, Math.min(i, line.length())));
            }
            return tokens;
        }

        private static String unquote(String token) {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < token.length() - 1; i++) {
                char c = token.charAt(i);
                if (c == '\\' && i + 1 < token.length() - 1) {
                    char next = token.charAt(++i);
                    text.append(next == 'n' ? '\n' : next);
                } else {
                    text.append(c);
                }
            }
            return text.toString();
        }
    }
}
