package com.nornenix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.model.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class NPReportListTest extends BackEndTest {
    private NPReportList openReports() {
        NPHomePage home = TestHost.launchHome(server);
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        return TestHost.next(home, NPReportList.class);
    }

    /** Taps the tile on a fresh report list and gives the screen it opened. */
    private <T extends Activity> T open(String tile, Class<T> screen) {
        NPReportList reports = openReports();
        TestHost.tapRow(reports.findViewById(R.id.other_recycler_view), tile);
        return TestHost.next(reports, screen);
    }

    @Test
    public void eachAllowedReportCodeHasATileThatOpensItsScreen() {
        // the stand-in grants all five report codes: 911, 917, 912, 913, 918
        assertEquals("Utility Report\nOther Utility Report\nWallet Report\nAEPS Report\nSettlement Report\n",
                TestHost.texts(openReports().findViewById(R.id.other_recycler_view)));

        assertEquals("Utility Report", open("Utility Report", NPOtherUtilitytransactionReport.class)
                .getIntent().getStringExtra("pagenm"));
        assertEquals("Other Utility Report", open("Other Utility Report", NPOtherUtilitytransactionReport.class)
                .getIntent().getStringExtra("pagenm"));
        open("Wallet Report", NPWalletReport.class);
        open("AEPS Report", NPAEPSReport.class);
        open("Settlement Report", NPSettlementReport.class);
    }

    @Test
    public void onlyTheStoredRightsReportsShowAndBackReturnsHome() {
        NPHomePage home = TestHost.launchHome(server);
        AppConfig.setRights(new String[]{"101", "901", "912", "918"});
        TestHost.tapRow(home.findViewById(R.id.other_recycler_view), "Report");
        NPReportList reports = TestHost.next(home, NPReportList.class);
        assertEquals("Wallet Report\nSettlement Report\n", TestHost.texts(reports.findViewById(R.id.other_recycler_view)));

        reports.onBackPressed();
        home = TestHost.next(reports, NPHomePage.class);
        RecyclerView grid = home.findViewById(R.id.other_recycler_view);
        TestHost.layout(grid);
        assertEquals("Utility\nReport\nSettings\n", TestHost.texts(grid));
    }
}
