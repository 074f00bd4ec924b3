package com.mivorio.dev331365.app396518;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the audio and feed screens, which Robolectric leaves out: it delivers the
 * intents the app starts services with to the services StartApp binds (IntentServices handle them at
 * once), lets MediaPlayer know the media it is asked for, and stands in for the stations' and feeds'
 * hosts with a local server that the JVM's HTTP proxy setting points at (every http:// URL is
 * answered from here). It also holds the tests' screen-reading helpers: a view's text, a list's rows
 * and one row, choosing from a row's or a view's menu, and a field of the shown track info dialog.
 */
final class AudioHost implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private int startId;

    AudioHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            hits.merge(url, 1, Integer::sum);
            String page = pages.get(url);
            byte[] bytes = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    static AudioService audioService() {
        return StartApp.service(AudioService.class);
    }

    /** Answers this URL with this page from now on; null answers 404. */
    void serve(String url, String page) {
        if (page == null) {
            pages.remove(url);
        } else {
            pages.put(url, page);
        }
    }

    /** MediaPlayer can play the URL; it lasts an hour and prepares at once. */
    static void playable(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    /**
     * Delivers every started service's intents, as the platform would, until none are left. An
     * IntentService gets onStartCommand for each intent as it is started, so a cancel reaches it
     * before the work it cancels; the work is then handled here, in order, instead of on its worker.
     */
    void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        if (started.isEmpty()) {
            return;
        }
        Map<Intent, Service> workers = new IdentityHashMap<>();
        for (Intent intent : started) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                ((Looper) looper.get(service)).quit();
                service.onStartCommand(intent, 0, ++startId);
                workers.put(intent, service);
            }
        }
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : started) {
            if (workers.containsKey(intent)) {
                handle.invoke(workers.get(intent), intent);
            } else {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                StartApp.service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        runServices();
    }

    /** Runs services and the main thread until the condition holds (track info and loaders load on other threads). */
    void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** How many rows the screen's list shows. */
    static int rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** The screen's list row at this position. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and chooses the context menu entry with this title. */
    static void chooseFromRowMenu(Activity screen, int position, int titleRes) {
        chooseFromMenu(screen, row(screen, position), titleRes);
    }

    /** Long-presses the view and chooses the context menu entry with this title. */
    static void chooseFromMenu(Activity screen, View view, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleRes));
    }

    /** Waits for the track info dialog and gives the text of one of its views, "" when it is hidden. */
    String shownInfo(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
