/*
 * Replaces two framework parts under Robolectric so that HTML printing can be checked.
 * LoadingWebView completes page loads and hands out a WebPrint that holds its WebView, and
 * PrintService records each print() call. printedHtml follows PrintService.adapter back to that
 * WebView and reads the HTML last loaded into it. PrintService keeps its record in static fields
 * that outlive a test, so reset() must run before each test that prints.
 */
package com.nornenix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The print path under Robolectric, for tests that use these shadows: pages that load, and a print service. */
final class PrintShadows {
    private PrintShadows() {
    }

    /**
     * Robolectric's WebView never finishes a page and makes no print adapter; this one does both,
     * and reports a page loaded with no base URL as "about:blank", as Android's WebView does.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String mime, String encoding, String history) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(base == null ? "about:blank" : base, data, mime, encoding, history);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // The adapter keeps the real WebView, not the shadow, so printedHtml can reach the
            // shadow's last loaded data through shadowOf.
            return new WebPrint(real);
        }
    }

    /** The print adapter of a WebView: the page the print service is handed. */
    static final class WebPrint extends PrintDocumentAdapter {
        final WebView view;

        WebPrint(WebView view) {
            this.view = view;
        }

        /**
         * Layout and write do nothing, so no printed file is ever produced; tests read the HTML
         * from the WebView instead.
         */
        @Override
        public void onLayout(PrintAttributes old, PrintAttributes now, CancellationSignal cancel, LayoutResultCallback done, Bundle extras) {
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel, WriteResultCallback done) {
        }
    }

    /** The print service (absent under Robolectric): keeps the names of the jobs and the last one's adapter. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static final List<String> jobs = new ArrayList<>();
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Each call adds a name, so two prints give two entries, while only the last adapter
            // is kept.
            jobs.add(name);
            adapter = documentAdapter;
            return null;
        }
    }

    static void reset() {
        PrintService.jobs.clear();
        PrintService.adapter = null;
    }

    /** Waits for a print job and gives the HTML of the page handed to the print service. */
    static String printedHtml() {
        TestHost.waitFor(() -> PrintService.adapter != null);
        // The cast holds only for adapters made by LoadingWebView, and the HTML returned is the
        // data argument of that WebView's last loadDataWithBaseURL call.
        return shadowOf(((WebPrint) PrintService.adapter).view).getLastLoadDataWithBaseURL().data;
    }
}
