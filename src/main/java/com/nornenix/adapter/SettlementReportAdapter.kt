/*
 * Shows settlement report entries as rows in a RecyclerView, one row per WalletReportItem in the
 * list passed to the constructor. onCreateViewHolder inflates the settlement row layout. The
 * nested SettlementViewHolder looks up its ten text views once per row. onBindViewHolder then
 * copies one item's string fields into those views each time a row is shown or reused.
 */
package com.nornenix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.R
import com.nornenix.model.WalletReportItem

public class SettlementReportAdapter(context: Context, myDataset: ArrayList<WalletReportItem>, itemType: Int) : RecyclerView.Adapter<SettlementReportAdapter.SettlementViewHolder>() {

    /**
     * Refers to the caller's ArrayList without copying it, so items the caller adds or removes
     * show up here. RecyclerView only redraws once the adapter is notified of the change.
     */
    private val items: MutableList<WalletReportItem> = myDataset

    // Create ViewHolder class to hold the views
    public class SettlementViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        // Define your views from the layout file
        val txnId: TextView = row.findViewById(R.id.txt_npsettid)
        /**
         * Several of these IDs (o_date, o_amount, tstatus) are the same ones the wallet report row
         * layout uses.
         */
        val date: TextView = row.findViewById(R.id.o_date)
        val amount: TextView = row.findViewById(R.id.o_amount)
        val accountNo: TextView = row.findViewById(R.id.txt_npacno)
        val status: TextView = row.findViewById(R.id.tstatus)
        val bankRefNo: TextView = row.findViewById(R.id.txt_npbrefno)
        val charge: TextView = row.findViewById(R.id.txt_npcharge)
        val txnMode: TextView = row.findViewById(R.id.txt_nptrnmode)
        val ifsc: TextView = row.findViewById(R.id.txt_npifsce)
        val message: TextView = row.findViewById(R.id.tstmsg)

    }

    // Create and return a new ViewHolder instance
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettlementViewHolder {
        // Passing attachToRoot as false is required because RecyclerView adds the row to the
        // parent itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.settelmentrpt_npcustom_row, parent, false)
        return SettlementViewHolder(view)
    }

    // Bind data to the ViewHolder
    override fun onBindViewHolder(holder: SettlementViewHolder, position: Int) {
        // RecyclerView passes a position from 0 up to getItemCount() - 1, so indexing the list
        // directly stays in range.
        val settlementData = items[position]
        // Set data from your dataset to the views in the ViewHolder
        holder.amount.text = settlementData.getAmount()
        holder.txnId.text = settlementData.getTransactionId()
        holder.date.text = settlementData.getDate()
        holder.accountNo.text = settlementData.getAccountNo()
        holder.status.text = settlementData.getStatus()
        holder.bankRefNo.text = settlementData.getBankRefNo()
        holder.txnMode.text = settlementData.getTransferMode()
        holder.ifsc.text = settlementData.getIfsc()
        holder.charge.text = settlementData.getCharge()
        holder.message.text = settlementData.getMessage()
    }

    // Return the size of your dataset
    override fun getItemCount(): Int {
        // Read from the shared list on each call, so it reflects the list's current size.
        return items.size
    }
}
