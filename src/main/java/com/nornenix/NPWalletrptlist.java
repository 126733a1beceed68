/*
 * Lists the wallet report entries from AppConfig.getWalletReportItems() in a vertical
 * RecyclerView. Each row uses the walletrpt_npcustom_row layout, and the action bar takes the
 * configured colour. Pressing back returns to NPWalletReport.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.adapter.WalletReportAdapter;
import com.nornenix.model.AppConfig;
import com.nornenix.model.WalletReportItem;

import java.util.ArrayList;

public final class NPWalletrptlist extends MainActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_npwalletrptlist);
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        int color = Color.parseColor(AppConfig.getColour());
        ColorDrawable colorDrawable= new ColorDrawable(color);

        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        RecyclerView list = (RecyclerView)this.findViewById(R.id.list_walletReport);
        ArrayList<WalletReportItem> reportItems = AppConfig.getWalletReportItems();

        WalletReportAdapter adapter = new WalletReportAdapter(this, reportItems, R.layout.walletrpt_npcustom_row);
        // LinearLayoutManager's default orientation is vertical, so the rows stack top to bottom.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // super finishes this list, then NPWalletReport is started with the same slide animation
        // used elsewhere.
        super.onBackPressed();
        this.startActivity(new Intent(this, NPWalletReport.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
