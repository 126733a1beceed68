/*
 * Builds a one-column menu of report entries and shows only those whose code appears in
 * AppConfig.getRights. Three arrays are aligned by index: titles, drawable ids and report codes.
 * loadMenuEntries pairs them into MenuEntry objects keyed by code. setupReportGrid then keeps the
 * permitted entries in array order and hands them to HomeMenuAdapter, so onCreate must load the
 * map first. Back opens NPHomePage.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.adapter.HomeMenuAdapter;
import com.nornenix.model.AppConfig;
import com.nornenix.model.MenuEntry;
import com.nornenix.model.MenuItem2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

public final class NPReportList extends MainActivity {

    /**
     * Filled by loadMenuEntries. Maps each report code to its title and icon.
     */
    private HashMap<String, MenuEntry> menuEntriesByCode;
    private MenuEntry currentMenuEntry;
    private ArrayList<MenuItem2> menuItems;
    /**
     * Icons of the permitted reports, packed from index 0. Slots still at 0 mark unused positions
     * and are skipped when items are built.
     */
    public int[] reportIcons;
    private HashMap viewCache;

    private boolean containsReportCode(String[] values, String code) {
        return Arrays.asList(values).contains(code);
    }


    /**
     * Moves the permitted entries to the front of report_array and reportIcons, then makes a
     * MenuItem2 for every slot with a non-zero icon. Example: if rights hold only "912" and "918",
     * slots 0 and 1 get the wallet and settlement titles and icons. Slots 2 to 4 keep icon 0, so
     * their leftover titles are never shown and the list has two items.
     */
    private final void setupReportGrid() {
        String[] report_array = getReportTitles();
        reportIcons = new int[getDrawableIds().length];
        int index = report_array.length;
        int currentMenuCount = 0;
        for (int codeIndex = 0; codeIndex < index; codeIndex++) {
            // Rights are read again on every pass. A code missing from them is simply skipped.
            String[] rights = AppConfig.getRights();
            String reportCode = getReportCodes()[codeIndex];
            if (containsReportCode(rights, reportCode)) {
                MenuEntry menuEntry = menuEntriesByCode.get(reportCode);
                // menuEntry is present only because loadMenuEntries stored every code from
                // getReportCodes. A null name throws NullPointerException here.
                report_array[currentMenuCount] = Objects.requireNonNull(menuEntry.getName());
                reportIcons[currentMenuCount] = menuEntry.getIcon();
                currentMenuCount++;
            }
        }

        int length = report_array.length;

        menuItems = new ArrayList<>();
        for (int itemIndex = 0; itemIndex < length; itemIndex++) {
            // An id of 0 marks an empty slot. This works because Android resource ids are never 0.
            if (reportIcons[itemIndex] != 0) {
                setMenuItem(new MenuItem2());
                getMenuItem().setTitle(report_array[itemIndex]);
                getMenuItem().setIcon(reportIcons[itemIndex]);
                menuItems.add(getMenuItem());
            }
        }

        HomeMenuAdapter homeMenuAdapter = new HomeMenuAdapter(this, menuItems);
        RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.other_recycler_view);
        // A span count of 1 lays the items out as a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(homeMenuAdapter);
    }

    /**
     * Pairs each title with the icon and code at the same index. The three arrays must keep the
     * same length and order, or entries get mismatched or an index goes out of bounds. A duplicate
     * code would let the later entry replace the earlier one in the map.
     */
    private final void loadMenuEntries() {
        menuEntriesByCode = new HashMap<>();
        String[] titles = getReportTitles();
        int amount = titles.length;
        for (int i = 0; i < amount; i++) {
            // The field is overwritten on every pass, so after the loop it holds the last entry.
            currentMenuEntry = new MenuEntry();
            currentMenuEntry.setName(titles[i]);
            currentMenuEntry.setIcon(getDrawableIds()[i]);
            menuEntriesByCode.put(getReportCodes()[i], currentMenuEntry);
        }
    }

    // report codes: 911 utility report, 917 other utility report, 912 wallet report, 913 AEPS report, 918 settlement report

    public final int[] getDrawableIds() {

        return new int[]{R.drawable.np_billreport, R.drawable.icnp_other, R.drawable.walletreport, R.drawable.np_aepsrpt, R.drawable.np_settlemnetrpt};
    }

    public final String[] getReportCodes() {

        return new String[]{"911", "917", "912", "913", "918"};
    }

    // Caches views by id so findViewById runs only once per id.
    public View findViewCached(int viewId) {
        // The map is created on first use. A null result is stored but reads back as a miss, so an
        // absent id is searched again on each call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(viewId));
        if (view == null) {
            view = findViewById(viewId);
            this.viewCache.put(Integer.valueOf(viewId), view);
        }
        return view;
    }

    public final String[] getReportTitles() {
        // Each title is stored through an inherited setter and read back through the matching
        // getter when the array is built. The returned order (utility, other utility, wallet,
        // AEPS, settlement) must match getReportCodes and getDrawableIds.
        String stringResource = getResources().getString(R.string.utilityreport);
        setCustomerId(stringResource);

        String stringResource2 =getResources().getString(R.string.otherutilityreport);
        setReference(stringResource2);

        String stringResource3 = getResources().getString(R.string.walletreport);
        setDescription(stringResource3);

        String stringResource4 =getResources().getString(R.string.aepsreport);
        setMerchantName(stringResource4);

        String stringResource5 = getResources().getString(R.string.np_settlemntrpt);
        setProvider(stringResource5);

        return new String[]{getCustomerId(), getReference(), getDescription(), getMerchantName(), getProvider()};
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent in=new Intent(NPReportList.this,NPHomePage.class);
        startActivity(in);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.npactivity_reportlist);
        int color = Color.parseColor(AppConfig.getColour());

        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // Must run before setupReportGrid, which looks entries up in the map by code.
        loadMenuEntries();
        setupReportGrid();

    }
}
