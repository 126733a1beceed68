/*
 * Shows AppConfig.getWalletReportItems in a vertical RecyclerView through SettlementReportAdapter,
 * which is given the settelmentrpt_npcustom_row layout for its rows. The screen reuses the wallet
 * report layout and its list_walletReport view. Back opens NPSettlementReport with a slide
 * transition.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.adapter.SettlementReportAdapter;
import com.nornenix.model.AppConfig;


public final class NPSettlementrptlist extends MainActivity {



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent in=new Intent(NPSettlementrptlist.this,NPSettlementReport.class);
        startActivity(in);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npwalletrptlist);
        // Color.parseColor throws IllegalArgumentException if the configured string cannot be
        // parsed, so a bad colour stops this screen from opening.
        int color = Color.parseColor(AppConfig.getColour());
        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        RecyclerView walletrptlist = (RecyclerView) findViewById(R.id.list_walletReport);
        // The adapter gets the wallet report items together with the settlement row layout id, so
        // one data source serves this settlement list.
        SettlementReportAdapter adapter = new SettlementReportAdapter(this, AppConfig.getWalletReportItems(), R.layout.settelmentrpt_npcustom_row);
        LinearLayoutManager eLayoutManager = new LinearLayoutManager(this);
        walletrptlist.setLayoutManager(eLayoutManager);
        walletrptlist.setItemAnimator(new DefaultItemAnimator());
        walletrptlist.setAdapter(adapter);


    }
}
