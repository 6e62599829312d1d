package com.vellelio.scrapital;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import server.BackEnd;

/**
 * Test helper: the back end's stand-in in this JVM, and the app's background tasks run one after
 * another, as AsyncTask runs them, and counted, so a test can wait until they are all done.
 */
public final class TestBackEnd {
    private static final ExecutorService serial = Executors.newSingleThreadExecutor();
    private static final AtomicInteger running = new AtomicInteger();

    private TestBackEnd() {
    }

    /** Starts the server once per JVM and empties it; call it before each test. */
    public static void start() {
        BackEnd.start();
        BackEnd.reset();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            serial.execute(() -> {
                try {
                    command.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until no task is running and nothing is due on it. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            main.idle();
            if (running.get() == 0 && main.isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background tasks still running");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Posts form fields (name, value, name, value ...) to /api/NAME and answers the JSON object,
     * for a test to store what its job starts from.
     */
    public static JSONObject post(String name, String... fields) throws Exception {
        return new JSONObject(ask(name, fields));
    }

    /** Posts form fields to /api/NAME as {@link #post} does; answers the body as sent: an object, an array or a number. */
    public static String ask(String name, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(BackEnd.baseUrl() + "/api/" + name).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        }
        return answer.toString("UTF-8");
    }
}
