package com.zenvinix.studio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as Android starts it, MainActivity with the real bridge, and calls made as its JS makes
 * them: a message to the bridge's androidBridge interface, answered through fromNative.
 */
final class App {
    private final ActivityController<MainActivity> controller;
    private final WebView webView;
    private final MessageHandler bridge;
    private int callbackId;

    App() {
        // Robolectric reports no WebView package, and the bridge checks its version at start.
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Makes a DemoPlayer call and returns what fromNative receives for it. */
    JSONObject call(final String method, final String options) throws Exception {
        final String id = String.valueOf(++callbackId);
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "DemoPlayer").put("methodName", method)
            .put("options", new JSONObject(options)).toString());
        for (int i = 0; i < 20; i++) {
            idle();
            final String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError("no answer to " + method);
    }

    String log() throws Exception {
        return call("readLog", "{}").getJSONObject("data").getString("text");
    }

    /** Runs what is due on every looper: the bridge's, ExoPlayer's playback thread, then main. */
    static void idle() {
        for (final Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock on in 10 ms steps; one long step skips what ExoPlayer does between. */
    static void advance(final long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
        }
    }

    /** A click as it sounded: the accent or not, the clock, and the media position then. */
    record Click(boolean accent, long at, long position) {}

    /** Moves the clock on like advance and lists the clicks that sound meanwhile. */
    List<Click> clicks(final long ms) throws Exception {
        final List<Click> heard = new ArrayList<>();
        int accents = played("click-accent-r31.wav");
        int plain = played("click-r31.wav");
        for (long done = 0; done < ms; done += 10) {
            advance(10);
            final long position = player() == null ? -1 : player().getCurrentPosition();
            for (; accents < played("click-accent-r31.wav"); accents++) {
                heard.add(new Click(true, SystemClock.uptimeMillis(), position));
            }
            for (; plain < played("click-r31.wav"); plain++) {
                heard.add(new Click(false, SystemClock.uptimeMillis(), position));
            }
        }
        return heard;
    }

    int played(final String name) throws Exception {
        final SoundPool clicks = (SoundPool) field("clicks");
        final String path = controller.get().getCacheDir() + "/" + name;
        return clicks == null ? 0 : shadowOf(clicks).getPathPlaybacks(path).size();
    }

    /** ExoPlayer loads the file on a thread of its own, in real time. */
    void awaitReady() throws Exception {
        for (int i = 0; i < 500 && player().getPlaybackState() != ExoPlayer.STATE_READY; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    ExoPlayer player() throws Exception {
        return (ExoPlayer) field("player");
    }

    /** The plugin releases its player and session as the activity is destroyed. */
    void close() {
        controller.pause().stop().destroy();
        idle();
    }

    private Object field(final String name) throws Exception {
        final Field field = DemoPlayerPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(controller.get().getBridge().getPlugin("DemoPlayer").getInstance());
    }
}
