package com.belvotor.laguslanklengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import com.belvotor.laguslanklengkap.stubs.StubServer;

/**
 * Host code, not app code: plays the Android system's part for the app under Robolectric. It
 * creates the services that started or bound intents name, hands their binders to the
 * connections, delivers started intents (IntentServices handle them on their own worker
 * threads, which it waits for), idles the main looper, and acts as the device's media decoder:
 * the shipped tracks and the stand-in server's files get their duration from their size
 * (128 kbit/s) and their metadata from their ID3v1 tag.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<DataSource, MediaInfo> media = new LinkedHashMap<>();
    private static StubServer server;
    private int startId;

    Host() {
        freshProcess();
        server();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A phone's storage is mounted; a test that needs it missing says so itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A file descriptor is named by its offset, so an asset keeps one name however often it is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.Audio486684_track_files);
        String[] types = res.getStringArray(R.array.Audio486684_track_types);
        for (int i = 0; i < files.length; i++) {
            try {
                if ("asset".equals(types[i])) {
                    AssetFileDescriptor afd = app.getAssets().openFd(files[i]);
                    byte[] data = read(afd.createInputStream());
                    decode(DataSource.toDataSource(afd), data);
                    decode(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), data);
                    afd.close();
                } else if (!"live".equals(types[i])) {
                    decode(DataSource.toDataSource(files[i]), read(new URL(files[i]).openStream()));
                } else {
                    // A live stream has no duration and no end.
                    MediaInfo live = new MediaInfo(-1, 0);
                    live.events.clear();
                    live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                    media.put(DataSource.toDataSource(files[i]), live);
                }
            } catch (IOException e) {
                throw new IllegalStateException("track " + files[i], e);
            }
        }
        bindable(new Intent("com.belvotor.laguslanklengkap.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.belvotor.laguslanklengkap.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent("com.belvotor.laguslanklengkap.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    /** The stand-in server, started once for the whole run. */
    static StubServer server() {
        if (server == null) {
            server = new StubServer();
            try {
                server.start();
            } catch (IOException e) {
                // Another run on this machine serves the port already: its content is the same.
                System.err.println("Stand-in server not started: " + e);
            }
        }
        return server;
    }

    /** The service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /** Delivers every started intent and waits for what they start, until nothing is left to do. */
    void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                continue;
            }
            for (Service service : services.values()) {
                Looper worker = workerLooper(service);
                if (worker != null) {
                    shadowOf(worker).idle();
                }
            }
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Hands a started intent to its service's onStartCommand, as the system does. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the local broadcasts of those actions from now on. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        listen(received::add, actions);
        return received;
    }

    /** Hands each local broadcast of those actions to onReceive as it arrives. */
    void listen(Consumer<Intent> onReceive, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceive.accept(intent);
            }
        }, filter);
    }

    /** Lays the screen out on a 1080x1920 display, so its list has rows. */
    static void layOut(Activity activity) {
        layOut(activity, 1920);
    }

    /** Lays the screen out in a window 1080 wide and that high. */
    static void layOut(Activity activity, int height) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, height);
    }

    /** Registers a file (e.g. a downloaded copy) with the media decoder. */
    void decodeFile(String path) throws IOException {
        decode(DataSource.toDataSource(path), read(new FileInputStream(new File(path))));
    }

    private void bindable(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(serviceClass).onBind(intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private MediaInfo mediaInfo(DataSource dataSource) {
        MediaInfo info = media.get(dataSource);
        if (info == null) {
            String name = dataSourceName(dataSource);
            if (name != null && new File(name).isFile()) {
                try {
                    decodeFile(name);
                } catch (IOException e) {
                    return null;
                }
                info = media.get(dataSource);
            }
        }
        return info;
    }

    private void decode(DataSource dataSource, byte[] data) {
        media.put(dataSource, new MediaInfo(data.length / 16, 0));
        int tag = data.length - 128;
        if (tag >= 0 && new String(data, tag, 3, StandardCharsets.ISO_8859_1).equals("TAG")) {
            ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, field(data, tag + 3, 30));
            ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, field(data, tag + 33, 30));
            ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, field(data, tag + 63, 30));
            ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, field(data, tag + 93, 4));
        }
    }

    private static String field(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
    }

    static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String dataSourceName(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Each test is a new process: the app's and the support library's singletons start empty. */
    private static void freshProcess() {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(Audio486684_PlaylistManager.class, "currentPlaylist");
        clear(AudioCacheService.class, "caches");
        clear(AudioService.class, "runningService");
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
