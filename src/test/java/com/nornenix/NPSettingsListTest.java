/*
 * Checks that the Settings screen's Refresh row empties the four local cache tables that the
 * utility screens fill, and that the service types are then fetched from the server again. rows
 * opens the app's ReportDatabase under the name built from AppConfig and counts the rows of one
 * table. The test first visits both utility tiles through the NPUtilityCategoryTest helpers so
 * that all four tables hold rows. It then refreshes, goes back home and opens Utility again.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class NPSettingsListTest extends BackEndTest {
    /**
     * These are the four tables that a Utility visit and an Other Utility visit fill, as the waits
     * at the start of the test require.
     */
    private static final String[] TABLES = {"NPserType", "NPOperatorList", "NPOtherserType", "NPOtherserList"};
    private static int rows(String table) {
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), "NP" + AppConfig.getAppName(), null,
                AppConfig.getDbVersion());
        try (Cursor c = db.selectAllFrom(table)) {
            // A null cursor counts as zero rows, and try-with-resources skips closing a null
            // resource.
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void refreshEmptiesTheFourCacheTablesAndTheUtilityTypesAreFetchedAgain() {
        // from the home tile to a type's billers, so the app caches the types and the billers
        NPUtilityCategoryTest.filled(NPUtilityCategoryTest.billers(server, "Utility", "Electricity"));
        NPUtilityCategoryTest.filled(NPUtilityCategoryTest.billers(server, "Other Utility", "Insurance"));
        // Caching may finish after the billers appear on screen, so each table is polled until it
        // has rows.
        for (String table : TABLES) TestHost.waitFor(() -> rows(table) > 0);

        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Settings");
        NPSettingsList settings = TestHost.next(home, NPSettingsList.class);
        TestHost.tapRow(settings.findViewById(R.id.other_recycler_view), "Refresh");
        // The exact toast text shown when the refresh succeeds.
        assertEquals("RefreshSuccessfully", ShadowToast.getTextOfLatestToast());
        for (String table : TABLES) assertEquals(table, 0, rows(table));

        // Back returns home, whose Utility tile now finds no cached types and asks the server again
        settings.onBackPressed();
        home = TestHost.next(settings, NPHomePage.class);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Utility");
        RecyclerView types = TestHost.next(home, NPUtilityCategory.class).findViewById(R.id.categorylistrv);
        TestHost.waitFor(() -> types.getAdapter() != null);
        assertEquals("Electricity\nPiped Gas\nWater\n", TestHost.texts(types));
        // Three rows again: the re-fetched types are stored back in NPserType, one row per listed
        // type.
        assertEquals(3, rows("NPserType"));
    }
}
