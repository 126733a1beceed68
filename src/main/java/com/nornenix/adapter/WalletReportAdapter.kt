package com.nornenix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.R
import com.nornenix.model.WalletReportItem

/**
 * Wallet rows show six fields of each WalletReportItem.
 */
public class WalletReportAdapter(context: Context, myDataset: ArrayList<WalletReportItem>, itemType: Int) : RecyclerView.Adapter<WalletReportAdapter.WalletViewHolder>() {

    /**
     * This holds the caller's list without copying it, so the caller must notify the adapter after
     * changing it.
     */
    private val items: MutableList<WalletReportItem> = myDataset

    // Create ViewHolder class to hold the views
    public class WalletViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        // Define your views from the layout file
        val txnId: TextView = row.findViewById(R.id.tranid)
        val date: TextView = row.findViewById(R.id.o_date)
        val amount: TextView = row.findViewById(R.id.o_amount)
        val mobileNo: TextView = row.findViewById(R.id.tmobno)
        val status: TextView = row.findViewById(R.id.tstatus)
        val bankRefNo: TextView = row.findViewById(R.id.tbrefno)

    }

    // Create and return a new ViewHolder instance
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.walletrpt_npcustom_row, parent, false)
        return WalletViewHolder(view)
    }

    // Bind data to the ViewHolder
    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val walletItem = items[position]
        // Set data from your dataset to the views in the ViewHolder
        holder.amount.text = walletItem.getAmount()
        holder.txnId.text = walletItem.getTransactionId()
        holder.date.text = walletItem.getDate()
        // The mobile number view is filled from the item's account number field.
        holder.mobileNo.text = walletItem.getAccountNo()
        holder.status.text = walletItem.getStatus()
        holder.bankRefNo.text = walletItem.getBankRefNo()
    }

    // Return the size of your dataset
    override fun getItemCount(): Int {
        return items.size
    }
}
