/*
 * Checks the report menu reached from the home grid's Report tile: which report tiles it lists for
 * the granted rights, and which screen each tile opens. openReports drives a fresh home page
 * through its Report row and returns the report list that the tap started. Each tile is opened
 * from its own newly launched home page against the shared backend server. The second test
 * replaces the stored rights before tapping, so the menu is built from those rights.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class NPReportListTest extends BackEndTest {
    /**
     * Launches home against the server, taps the row titled Report in the home grid, and returns
     * the NPReportList that the tap started.
     */
    private NPReportList openReports() {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        return TestHost.next(home, NPReportList.class);
    }

    @Test
    public void eachAllowedReportCodeHasATileThatOpensItsScreen() {
        // the stand-in grants all five report codes: 911, 917, 912, 913, 918
        assertEquals("Utility Report\nOther Utility Report\nWallet Report\nAEPS Report\nSettlement Report\n",
                TestHost.texts(openReports().findViewById(R.id.other_recycler_view)));

        // Both utility tiles open the same NPOtherUtilitytransactionReport class, so the pagenm
        // extra, which carries the tile title, is what tells the two screens apart.
        assertEquals("Utility Report", TestHost.openReport(TestHost.launchHome(server), "Utility Report",
                NPOtherUtilitytransactionReport.class).getIntent().getStringExtra("pagenm"));
        assertEquals("Other Utility Report", TestHost.openReport(TestHost.launchHome(server), "Other Utility Report",
                NPOtherUtilitytransactionReport.class).getIntent().getStringExtra("pagenm"));
        TestHost.openReport(TestHost.launchHome(server), "Wallet Report", NPWalletReport.class);
        TestHost.openReport(TestHost.launchHome(server), "AEPS Report", NPAEPSReport.class);
        TestHost.openReport(TestHost.launchHome(server), "Settlement Report", NPSettlementReport.class);
    }

    @Test
    public void onlyTheStoredRightsReportsShowAndBackReturnsHome() {
        NPHomePage home = TestHost.launchHome(server);
        // Rights are set after home is launched but before the Report tap, so the report list is
        // built from them; of these four codes, only two produce report tiles.
        AppConfig.setRights(new String[]{"101", "901", "912", "918"});
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        NPReportList reports = TestHost.next(home, NPReportList.class);
        assertEquals("Wallet Report\nSettlement Report\n", TestHost.texts(reports.findViewById(R.id.other_recycler_view)));

        reports.onBackPressed();
        home = TestHost.next(reports, NPHomePage.class);
        RecyclerView grid = home.findViewById(R.id.other_recycler_view);
        // The replaced rights also shape the home grid, which is laid out before its texts are
        // read and now shows only three tiles.
        TestHost.layout(grid);
        assertEquals("Utility\nReport\nSettings\n", TestHost.texts(grid));
    }
}
