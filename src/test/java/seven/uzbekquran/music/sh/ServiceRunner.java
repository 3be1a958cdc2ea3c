package seven.uzbekquran.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app's services under Robolectric, which records startService and
 * bindService but runs no service: it creates the real services, answers the app's binds with each
 * service's own binder, delivers every started intent (PendingIntents included) to onStartCommand,
 * destroys a service that stopped itself, and idles the main looper. Each runner starts as a new
 * process would, without the static state that earlier tests left.
 */
public final class ServiceRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;

    public ServiceRunner() {
        freshProcess();
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        answerBinds(AudioService.class, "seven.uzbekquran.music.sh.audio.action.START", "seven.uzbekquran.music.sh.audio.action.PLAY");
        answerBinds(AudioCacheService.class, "seven.uzbekquran.music.sh.AudioCache.action.START");
    }

    /** Robolectric keeps static fields from test to test; a new process starts without them. */
    private static void freshProcess() {
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Podcast9873_PlaylistManager.setCurrentPlaylist(null);
    }

    private void answerBinds(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** The running instance of a service, created (onCreate) when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Delivers the started intents and idles the loopers until done holds; fails after 10 s. */
    public void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!pump() | !done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            sleep();
        }
    }

    /** Runs until nothing new has happened for a short while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 300) {
            if (!pump()) {
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** One round; true when there was nothing to do. */
    private boolean pump() {
        boolean quiet = true;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            quiet = false;
            ComponentName component = intent.getComponent();
            try {
                Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        services.values().removeIf(service -> {
            // stopSelf(id) stops a service only when id is its latest start, as on a device.
            ShadowService shadow = shadowOf(service);
            int last = lastStartIds.getOrDefault(service, 0);
            boolean plain = shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0;
            if (shadow.isStoppedBySelf() && (plain || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) {
                service.onDestroy();
                return true;
            }
            return false;
        });
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            quiet = false;
            shadowOf(Looper.getMainLooper()).idle();
        }
        return quiet;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
