// The device's processes for the components the manifest runs in a process of their own (the web activity's
// ":unitywebview"): their code sees that process's own pid from Process.myPid(), and killing that pid finishes the
// process's activities. The app's main process keeps Robolectric's pid; pids() lists the app's pids, in each of which
// the device's permission grants hold. Registered by the start.
package start;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(android.os.Process.class)
public class Processes extends ShadowProcess {
    private static final List<Activity> running = Collections.synchronizedList(new ArrayList<>());
    private static Map<String, Integer> pids;

    /** The start and the tests tell of each activity they launch. */
    public static void launched(Activity activity) {
        running.add(activity);
    }

    @Implementation
    protected static int myPid() {
        // Android gives the calling process's own pid. Here the pid comes from the first stack
        // frame whose class, or outer class, the manifest runs in a process of its own; otherwise
        // it is Robolectric's pid.
        Integer own = StackWalker.getInstance().walk(frames -> frames.map(frame -> pidOf(frame.getClassName()))
                .filter(pid -> pid != null).findFirst().orElse(null));
        return own != null ? own : ShadowProcess.myPid();
    }

    @Implementation
    protected static void killProcess(int pid) {
        ShadowProcess.killProcess(pid);
        // Unlike Android, which ends the whole process, this only finishes the recorded activities
        // of that pid that are not yet destroyed.
        List<Activity> killed = new ArrayList<>();
        synchronized (running) {
            for (Activity activity : running) if (Integer.valueOf(pid).equals(pidOf(activity.getClass().getName()))) killed.add(activity);
            running.removeAll(killed);
        }
        for (Activity activity : killed) if (!activity.isDestroyed()) activity.finish();
    }

    /** The pids of the app's processes: the main one's and those of its own processes. */
    public static Set<Integer> pids() {
        Set<Integer> all = new HashSet<>(byActivity().values());
        all.add(ShadowProcess.myPid());
        return all;
    }

    /** The pid of the process of its own that the activity class (or its inner class) runs in; null for the main process. */
    private static Integer pidOf(String className) {
        int inner = className.indexOf('$');
        return byActivity().get(inner < 0 ? className : className.substring(0, inner));
    }

    /** The pid of each activity the manifest runs in a process of its own, read from the manifest once. */
    private static synchronized Map<String, Integer> byActivity() {
        if (pids == null) {
            pids = new HashMap<>();
            String main = RuntimeEnvironment.getApplication().getPackageName();
            try {
                ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                        .getPackageInfo(main, PackageManager.GET_ACTIVITIES).activities;
                List<String> processes = new ArrayList<>();
                for (ActivityInfo activity : activities) {
                    if (activity.processName == null || activity.processName.equals(main)) continue;
                    if (!processes.contains(activity.processName)) processes.add(activity.processName);
                    pids.put(activity.name, ShadowProcess.myPid() + 1 + processes.indexOf(activity.processName));
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return pids;
    }
}
