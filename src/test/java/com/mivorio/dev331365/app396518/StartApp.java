package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app: resolves the launcher from the manifest, starts it and
 * prints what it shows; with -Dscreen=<title> it opens that entry of the root screen and prints
 * that screen too. Run: mvn -B test -Dtest=StartApp [-Dscreen="Radio 84225"]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity root = launch();
        print(root);
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            print(open(root, screen));
        }
    }

    /** Starts the activity the package manager resolves for MAIN/LAUNCHER in this package. */
    static Activity launch() throws Exception {
        for (ServiceInfo info : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                service(type.asSubclass(Service.class));
            }
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Chooses the root screen's entry with this title and starts the activity it asks for. */
    static Activity open(Activity root, String title) throws Exception {
        ListView list = (ListView) root.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return start(shadowOf(root).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("no entry " + title);
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Application servicesOf;
    private static final Map<Class<?>, Service> services = new HashMap<>();

    /** The app's running instance of a (non-intent) service; bindService reaches it, as on a device. */
    static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOf != app) {
            servicesOf = app;
            services.clear();
            try { // a new process: the screens of earlier ones no longer receive its broadcasts
                Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
                broadcasts.setAccessible(true);
                broadcasts.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            IBinder binder = service.onBind(new Intent(app, type));
            ComponentName name = new ComponentName(app, type);
            if (type == AudioCacheService.class) {
                // the screens bind the cache with its START intent
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                        "com.mivorio.dev331365.app396518.AudioCache.action.START", null, app, type), name, binder);
            } else if (binder != null) {
                // every other bind reaches the player, whether with its START or its PLAY intent
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
        return type.cast(service);
    }

    static void print(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
