/*
 * Binds a list of AepsReportItem to rows inflated from aepsrpt_npcustom_row. Each view holder
 * looks up its twelve TextViews once, and onBindViewHolder copies the item at the given position
 * into them. The row count is the list's size, read afresh on every call.
 */
package com.nornenix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.R
import com.nornenix.model.AepsReportItem

/**
 * AEPS report rows (NPAepsrptlist) show the fields of each AepsReportItem. The page type ("aeps" or
 * "matm") names the report the rows came from; both show the same row.
 */
class AepsReportAdapter(myDataset: ArrayList<AepsReportItem>, context: Context, pageType: String) : RecyclerView.Adapter<AepsReportAdapter.AepsViewHolder>() {

    /**
     * This is the caller's list itself, not a copy, so rows the caller adds or removes show up
     * once the adapter is notified.
     */
    private val items: MutableList<AepsReportItem> = myDataset

    class AepsViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val txnId: TextView = row.findViewById(R.id.tranid)
        val date: TextView = row.findViewById(R.id.o_date)
        val txnType: TextView = row.findViewById(R.id.ttrntype)
        val amount: TextView = row.findViewById(R.id.o_amount)
        val ccf: TextView = row.findViewById(R.id.tccf)
        val bankName: TextView = row.findViewById(R.id.tbankname)
        val uidVid: TextView = row.findViewById(R.id.tuidvid)
        val mobileNo: TextView = row.findViewById(R.id.tmobno)
        val frName: TextView = row.findViewById(R.id.tfrname)
        val status: TextView = row.findViewById(R.id.tstatus)
        val bankRefNo: TextView = row.findViewById(R.id.tbrefno)
        val balance: TextView = row.findViewById(R.id.tbalance)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AepsViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout parameters apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.aepsrpt_npcustom_row, parent, false)
        return AepsViewHolder(view)
    }

    override fun onBindViewHolder(holder: AepsViewHolder, position: Int) {
        // All twelve views are set on every bind, so a recycled row keeps nothing from the item it
        // showed before.
        val item = items[position]
        holder.txnId.text = item.trnId
        holder.date.text = item.trnDate
        holder.txnType.text = item.trnType
        holder.amount.text = item.amount
        holder.ccf.text = item.ccf
        holder.bankName.text = item.bankName
        holder.uidVid.text = item.uidVid
        holder.mobileNo.text = item.mobileNo
        holder.frName.text = item.frName
        holder.status.text = item.status
        holder.bankRefNo.text = item.brNo
        holder.balance.text = item.availableBalance
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
