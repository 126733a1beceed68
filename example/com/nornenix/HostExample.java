/*
 * Runs the home screen once, outside any test suite. main sets two system properties, runs Home
 * through JUnitCore and exits with 0 or 1. Home starts BackendServer and builds NPHomePage from
 * TestHost.hostIntent. It then waits for the other_recycler_view grid, prints its tiles and draws
 * the decor view into a PNG, and the server is stopped whatever happens.
 */
package com.nornenix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import backend.BackendServer;

/**
 * The host example (not a test): it does a host app's part and no more. It starts the back-end
 * stand-in on 127.0.0.1, opens NPHomePage with the eight extras (URL pointing at the stand-in),
 * waits for the menu, prints the tiles shown and writes a screenshot. Argument: [png path],
 * default target/home.png. Robolectric is the host: main() runs the nested Home class with
 * JUnitCore, and the path goes through a system property because Robolectric loads Home again in
 * its own class loader.
 */
public final class HostExample {
    public static void main(String[] args) {
        // Keeps a value already given with -D on the command line and falls back to false; it must
        // be set before JUnitCore starts the Robolectric runner.
        System.setProperty("robolectric.usePreinstrumentedJars",
                System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        System.setProperty("home.png", args.length > 0 ? args[0] : "target/home.png");
        // JUnitCore collects failures in the Result instead of throwing them, so the loop below is
        // the only place their stack traces appear.
        Result result = new JUnitCore().run(Home.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.out.println(result.wasSuccessful() ? "HOME OK" : "HOME FAILED");
        System.exit(result.wasSuccessful() ? 0 : 1);   // Robolectric's threads would keep the JVM alive
    }

    /**
     * NATIVE graphics mode is what makes root.draw produce real pixels, and the qualifiers fix a
     * 360 x 640 dp screen at xhdpi.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Home {
        @Test
        public void open() throws Exception {
            BackendServer server = BackendServer.start(0);
            try {
                System.out.println("back end: " + server.baseUrl());
                NPHomePage home = Robolectric.buildActivity(NPHomePage.class, TestHost.hostIntent(server)).setup().get();
                RecyclerView grid = home.findViewById(R.id.other_recycler_view);
                TestHost.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
                // The item count covers every tile in the adapter, while the loop prints only the
                // children laid out inside the 640 dp window, so the two numbers can differ.
                System.out.println("menu: " + grid.getAdapter().getItemCount() + " tiles");
                for (int i = 0; i < grid.getChildCount(); i++) {
                    System.out.println("  " + ((TextView) grid.getChildAt(i).findViewById(R.id.item_text)).getText());
                }
                View root = home.getWindow().getDecorView();
                // At xhdpi's 2 px per dp, the configured screen gives a bitmap of about 720 x
                // 1280.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File png = new File(System.getProperty("home.png"));
                // getAbsoluteFile is needed because a bare name such as home.png has no parent of
                // its own, and getParentFile would return null.
                png.getAbsoluteFile().getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + png.getAbsolutePath());
            } finally {
                server.stop();
            }
        }
    }
}
