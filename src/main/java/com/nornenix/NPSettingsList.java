/*
 * Shows a one-item menu, the refresh entry with its icon, in a single-column RecyclerView through
 * HomeMenuAdapter, reusing the report-list layout. onCreate tints the action bar with the
 * configured colour and then builds the grid. Back opens NPHomePage with a slide transition.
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
import com.nornenix.model.MenuItem2;

import java.util.ArrayList;
import java.util.HashMap;

public final class NPSettingsList extends MainActivity {

    /**
     * Replaced with a new list each time setupSettingsGrid runs, so items never pile up across
     * calls.
     */
    private ArrayList<MenuItem2> menuItems;
    private HashMap viewCache;

    private void setupSettingsGrid() {
        menuItems = new ArrayList<>();
        // The single entry is built through the inherited menu-item holder and then added to the
        // list.
        setMenuItem(new MenuItem2());
        getMenuItem().setTitle(getResources().getString(R.string.nprefresh));
        getMenuItem().setIcon(R.drawable.nprefresh);
        menuItems.add(getMenuItem());
        HomeMenuAdapter homeMenuAdapter = new HomeMenuAdapter(this, menuItems);
        // The lookup goes through findViewCached, so later calls reuse the stored view.
        RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.other_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(homeMenuAdapter);
    }


    /**
     * Creates the cache map on first use. A view found by id is kept, so later calls skip
     * findViewById. A null result reads back as a miss, so that id is searched again each time.
     */
    public View findViewCached(int viewId) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent in = new Intent(NPSettingsList.this, NPHomePage.class);
        startActivity(in);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses npactivity_reportlist, whose other_recycler_view is the list setupSettingsGrid
        // fills.
        setContentView(R.layout.npactivity_reportlist);
        int color = Color.parseColor(AppConfig.getColour());

        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        setupSettingsGrid();

    }

}
