/*
 * Lists AppConfig.getServiceList through a ReceiptAdapter in a vertical RecyclerView, but only
 * when the launching Intent carries a page_type extra. Without that extra the list has no adapter
 * or layout manager and stays empty. Back opens NPOtherUtilitytransactionReport and passes the
 * other-utility report title as its pagenm extra.
 */
package com.nornenix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.model.AppConfig;


public final class NPOtherSerreport extends MainActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent in=new Intent(NPOtherSerreport.this,NPOtherUtilitytransactionReport.class);
        // pagenm carries the npotherutilityreport string, so the receiving screen gets this
        // report's title rather than the plain utility report's.
        in.putExtra("pagenm", getResources().getString(R.string.npotherutilityreport));
        startActivity(in);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_npserreport);
        int color = Color.parseColor(AppConfig.getColour());
        ColorDrawable colorDrawable = new ColorDrawable(color);
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        RecyclerView  serlist = (RecyclerView) findViewById(R.id.list_serReport);
        // Only the presence of page_type is checked, not its value, so any value turns the list
        // on.
        if (getIntent().hasExtra("page_type")) {
            ReceiptAdapter adapter = new ReceiptAdapter(AppConfig.getServiceList(), NPOtherSerreport.this);
            LinearLayoutManager eLayoutManager = new LinearLayoutManager(NPOtherSerreport.this);
            serlist.setLayoutManager(eLayoutManager);
            serlist.setItemAnimator(new DefaultItemAnimator());
            serlist.setAdapter(adapter);

        }
    }

}
