/*
 * Plays the host app in tests. It builds the launch Intent that points NPHomePage at a
 * BackendServer, launches and lays out screens, taps list rows by their titles and follows the
 * activities they start, and reads dialogs and text off views. Every wait goes through waitFor, so
 * launchHome, reportRows and alertAfter return only once the screen or dialog they wait for
 * exists. plainTextServer and baseUrl provide a bare HTTP server for cases where the app must face
 * a plain-text answer.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.model.AppConfig;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

/** The host app's part in tests: it opens NPHomePage with the eight extras against the back-end stand-in. */
final class TestHost {
    private TestHost() {
    }

    static Intent hostIntent(BackendServer server) {
        // URL is the server's base URL, so every request the screens make during a test goes to
        // that server. The location and colour extras are fixed values.
        return new Intent(RuntimeEnvironment.getApplication(), NPHomePage.class)
                .putExtra("sesionkey", server.sessionId())
                .putExtra("accesskey", server.accessKey())
                .putExtra("app_name", "AgentPay")
                .putExtra("Latitude", "18.5204")
                .putExtra("Longitude", "73.8567")
                .putExtra("Accuracy", "12.0")
                .putExtra("URL", server.baseUrl())
                .putExtra("Colour", "#1565C0");
    }

    /** Opens the home screen as a fresh launch of the host would, and waits for its menu. */
    static NPHomePage launchHome(BackendServer server) {
        AppConfig.setMenuPending(true);
        Robolectric.setupContentProvider(PicassoProvider.class); // no manifest providers are created here
        // storage mounted as on a device, so saved logos go to the test's own Pictures folder, not the machine's /data
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume with the host Intent, as a
        // launch from the host would.
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class, hostIntent(server)).setup().get();
        RecyclerView grid = home.findViewById(R.id.other_recycler_view);
        // The menu counts as loaded only with more than one row, so a menu with a single item
        // would time out here.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        // A RecyclerView creates its rows only once it is measured and laid out; without this,
        // tapRow would find no children.
        layout(grid);
        return home;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time. Each pass sleeps at least 10 ms, so there are at most
        // about 1000 passes, and each moves the looper clock on by 50 ms. The sleep gives threads
        // outside the looper, such as network callbacks, time to post their results.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    static void layout(View view) {
        // Uses a fixed 1080 by 1920 px screen; only rows that fit in it exist as children, so
        // tapRow cannot reach a row further down.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps the row of a list whose text view shows the given title. */
    static void tapRow(RecyclerView list, String title) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.item_text);
            // contentEquals compares against any CharSequence, so styled text still matches its
            // plain title.
            if (text != null && title.contentEquals(text.getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The screen that the given one started, created and resumed as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the Intent off Robolectric's queue, so each started screen
        // can be followed only once.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Home → Report tile → report list → the named report's screen. */
    static <T extends Activity> T openReport(NPHomePage home, String tile, Class<T> screen) {
        tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        NPReportList list = next(home, NPReportList.class);
        tapRow(list.findViewById(R.id.other_recycler_view), tile);
        return next(list, screen);
    }

    /** Does the action, waits for the next dialog shown (a progress dialog is passed over) and gives its message. */
    /** Presses a report form's button and gives the laid-out rows of the list screen it opens. */
    static RecyclerView reportRows(Activity form, Class<? extends Activity> screen, int listId) {
        form.findViewById(R.id.btn_walletreport).performClick();
        // next is called only after the form has finished, once it has handed over to the list
        // screen.
        waitFor(form::isFinishing);
        RecyclerView rows = next(form, screen).findViewById(listId);
        layout(rows);
        return rows;
    }

    static String alertAfter(Runnable action) {
        // Dialogs are compared by identity, so the dialog shown before the action never counts. A
        // progress dialog from the request is passed over until the alert after it is showing. An
        // action that shows no new dialog fails in waitFor.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return dialogMessage();
    }

    /** A server on 127.0.0.1 answering every request with this plain text, as a gateway's error page would. */
    static HttpServer plainTextServer(String text) throws IOException {
        // Port 0 lets the system pick a free port, which baseUrl reads back. Every path gets
        // status 200 and the same UTF-8 body; the request body is read and dropped first.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    static String baseUrl(HttpServer http) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /** The message of the dialog shown last, or "" while none is showing. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog, when it is hidden, or when it has no
        // android.R.id.message view.
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Walks the views depth first and adds each TextView's text followed by a newline, so a group
     * holding TextViews "A" and "B" gives "A\nB\n". Buttons and edit fields count too, since they
     * are TextViews.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
