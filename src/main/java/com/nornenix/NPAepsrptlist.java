/*
 * Shows the items from AppConfig.getAepsItems in a vertical RecyclerView, with the action bar
 * tinted in the configured colour. The adapter gets a mode string, "matm" or "aeps", chosen from
 * the launching Intent's page_type extra. Back returns to NPAEPSReport with a slide transition.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.adapter.AepsReportAdapter;
import com.nornenix.model.AppConfig;

import java.util.Objects;

public final class NPAepsrptlist extends MainActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the inherited back handling, NPAEPSReport is started explicitly so the user always
        // lands on that screen.
        Intent in=new Intent(NPAepsrptlist.this,NPAEPSReport.class);
        startActivity(in);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_npwalletrptlist);
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        int color = Color.parseColor(AppConfig.getColour());
        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        RecyclerView walletrptlist = (RecyclerView) findViewById(R.id.list_walletReport);
        AepsReportAdapter adapter;
        // Objects.equals keeps a missing extra (null) from throwing. Any value other than "matm",
        // including none, selects "aeps".
        if (Objects.equals(getIntent().getStringExtra("page_type"), "matm")) {
             adapter = new AepsReportAdapter(AppConfig.getAepsItems(), this, "matm");
        }
        else{
             adapter = new AepsReportAdapter(AppConfig.getAepsItems(), this, "aeps");
        }
        LinearLayoutManager eLayoutManager = new LinearLayoutManager(this);
        walletrptlist.setLayoutManager(eLayoutManager);
        walletrptlist.setItemAnimator(new DefaultItemAnimator());
        walletrptlist.setAdapter(adapter);


    }
}
