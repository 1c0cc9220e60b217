package com.priritor.wardamusic;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the tests: launches the screen as a launcher would, creates the
 * services it binds, delivers the services it starts and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected Application app;
    protected ActivityController<Audio546367> controller;
    protected Audio546367 activity;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // a fresh process: the shared cache map, a static, is not there yet
        AudioCacheService.registerCache("audio_cache.dat", null);
        bindable(service(AudioService.class), "com.priritor.wardamusic.audio.action.START",
                "com.priritor.wardamusic.audio.action.PLAY");
        bindable(service(AudioCacheService.class), "com.example.wardamusic.AudioCache.action.START");
    }

    /**
     * Binds with any of the actions reach the running service, as the host's bind would.
     */
    private void bindable(final Service service, final String... actions) {
        final ComponentName name = new ComponentName(app, service.getClass());
        for (final String action : actions) {
            final Intent intent = new Intent(action).setComponent(name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /**
     * The running instance of a plain service, created on first use.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(final Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            final Intent intent = new Intent(app, serviceClass);
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Destroys the running instance, as the host does once nothing binds or started it; the next
     * start creates a new one.
     */
    protected void destroy(final Class<? extends Service> serviceClass) {
        services.remove(serviceClass).onDestroy();
    }

    /**
     * Ends the screen and the services after each test, so that their receivers on the
     * process-wide LocalBroadcastManager do not hear the next test.
     */
    @After
    public void tearDownHost() {
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        endServices();
    }

    private void endServices() {
        for (final Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Ends the running services, as when the process ends, and creates them anew.
     */
    protected void restartServices() {
        endServices();
        settle();
        setUpHost();
    }

    /**
     * A fresh saved list of the given items (JSON objects), for launch() to load.
     */
    protected void writePlaylist(final String... items) throws IOException {
        final String json = "{\"timestamp\":" + System.currentTimeMillis()
                + ",\"key\":\"Audio546367/playlist_988311_821325_546367\""
                + ",\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"items\":["
                + String.join(",", items) + "]}";
        Files.write(new File(app.getFilesDir(), "Audio546367_playlist.json").toPath(),
                json.getBytes("UTF-8"));
    }

    /**
     * The row menu's item of the group, built through the row view as a long press does; null
     * when the menu does not offer it.
     */
    protected MenuItem rowItem(final int position, final int group) {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    protected Audio546367 launch() {
        final Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio546367.class);
        controller = Robolectric.buildActivity(Audio546367.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /**
     * Runs the main looper and delivers started services until nothing is left to do.
     */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles until the condition holds; background work (downloads, tasks) runs meanwhile.
     */
    protected void waitFor(final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                settle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /**
     * An IntentService handles the intent in a fresh instance, as its worker would; any other
     * service gets it through onStartCommand of its running instance.
     */
    @SuppressWarnings("unchecked")
    private void deliver(final Intent intent) {
        try {
            final Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                final IntentService service = (IntentService) Robolectric
                        .buildService((Class<IntentService>) serviceClass, intent).create().get();
                final Method onHandle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandle.setAccessible(true);
                onHandle.invoke(service, intent);
                service.onDestroy();
            } else {
                service((Class<Service>) serviceClass).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
