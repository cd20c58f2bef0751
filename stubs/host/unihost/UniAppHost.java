// Stand-in for the uni-app runtime (the host app that loads this plug-in; not rebuilt): only its
// part that registers, creates and drives a native component. Runs under Robolectric.
package unihost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loads the component registered as epii-camera in package.json, puts its view on screen with
 * its surface, and then runs the calls of a file (-Dcalls, default stubs/host/calls.txt), one a line:
 * "METHOD" or "METHOD {json}", "deny" (the next permission request is denied), "pause", "resume",
 * "tap X Y". Prints "METHOD -> {answer}" and "permission CODE granted|denied".
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    public Activity activity;
    public UniComponent<?> component;
    /** Whether the user denies the next permission request instead of granting it. */
    public boolean denyNext;
    private ShadowActivity.PermissionsRequest answered;
    /** What ended the app: as on Android, an exception that no thread catches. */
    private volatile Throwable crash;

    public static UniAppHost start() throws Exception {
        ShadowCameraDevice.install();
        UniAppHost host = new UniAppHost();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> host.crash = e);
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        String className = null;
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        for (Object plugin : android.getJSONArray("plugins")) {
            if ("epii-camera".equals(((JSONObject) plugin).getString("name"))) {
                className = ((JSONObject) plugin).getString("class");
            }
        }
        host.component = (UniComponent<?>) Class.forName(className)
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(new UniSDKInstance(host.activity), null, new AbsComponentData());
        host.component.createView();
        host.activity.setContentView(host.component.getHostView());
        host.settle(null, Thread.activeCount());
        host.surface(true);
        return host;
    }

    /** Creates or destroys the view's surface, telling its holder's callbacks. */
    public void surface(boolean create) {
        SurfaceView view = (SurfaceView) component.getHostView();
        SurfaceHolder holder = view.getHolder();
        if (create) {
            ShadowCameraDevice.surfaces.add(holder);
        } else {
            ShadowCameraDevice.surfaces.remove(holder);
        }
        // Unlike Android, surfaceChanged never follows surfaceCreated here.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            if (create) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * Calls the JS method of that name (the overload with the most parameters) with the options
     * and a callback, and returns what the callback got, or null when it got nothing in time.
     */
    public JSONObject call(String name, JSONObject options) throws Exception {
        Method method = null;
        for (Method m : component.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)
                    && (method == null || m.getParameterCount() > method.getParameterCount())) {
                method = m;
            }
        }
        AtomicReference<Object> answer = new AtomicReference<>();
        UniJSCallback callback = answer::set;
        int threads = Thread.activeCount();
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = method.getParameterTypes()[i] == UniJSCallback.class ? callback : options;
        }
        method.invoke(component, args);
        settle(Arrays.asList(args).contains(callback) ? answer : null, threads);
        return (JSONObject) answer.get();
    }

    public void tap(float x, float y) {
        View view = component.getHostView();
        int threads = Thread.activeCount();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        settle(null, threads);
    }

    public void pause() {
        int threads = Thread.activeCount();
        component.onActivityPause();
        settle(null, threads);
    }

    public void resume() {
        int threads = Thread.activeCount();
        component.onActivityResume();
        settle(null, threads);
    }

    /**
     * Runs the main looper, answering permission requests as the user would, until the answer has
     * come (when one is awaited) and no more threads run than before the call; 5 s at most. Throws
     * when a thread crashed the app.
     */
    public void settle(AtomicReference<Object> answer, int threads) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                int[] results = new int[request.requestedPermissions.length];
                if (denyNext) {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                } else {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                System.out.println("permission " + request.requestCode + (denyNext ? " denied" : " granted"));
                denyNext = false;
                component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            if ((answer == null || answer.get() != null) && Thread.activeCount() <= threads) {
                break;
            }
            SystemClock.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        if (crash != null) {
            throw new IllegalStateException("the app crashed", crash);
        }
    }

    @Test
    public void run() throws Exception {
        UniAppHost host = start();
        String previous = "";
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/host/calls.txt")))) {
            String[] words = line.trim().split("\\s+", 2);
            host.denyNext = previous.equals("deny");
            previous = words[0];
            if (words[0].equals("pause")) {
                host.pause();
            } else if (words[0].equals("resume")) {
                host.resume();
            } else if (words[0].equals("tap")) {
                String[] xy = words[1].split("\\s+");
                host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (!words[0].isEmpty() && !words[0].equals("deny")) {
                try {
                    JSONObject answer = host.call(words[0], words.length > 1 ? JSON.parseObject(words[1]) : new JSONObject());
                    if (answer != null) {
                        System.out.println(words[0] + " -> " + JSON.toJSONString(answer, SerializerFeature.MapSortField));
                    }
                } catch (InvocationTargetException e) {
                    System.out.println(words[0] + " threw " + e.getCause());
                }
            }
        }
    }
}
