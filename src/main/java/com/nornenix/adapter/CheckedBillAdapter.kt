package com.nornenix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.R
import com.nornenix.model.AmountOption

class CheckedBillAdapter(
    private val context: Context,
    private val items: ArrayList<AmountOption>,
    private val layoutResId: Int // Layout resource ID for the RecyclerView item
) : RecyclerView.Adapter<CheckedBillAdapter.CheckBoxViewHolder>(){



    /**
     * Holds the amounts of checked options, not their labels. Two options with the same amount
     * each add an entry, and unchecking one removes only a single match.
     */
    val selectedItems = ArrayList<String>()// List to store the selected amounts

    class CheckBoxViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val checkBox: AppCompatCheckBox = item.findViewById(R.id.chkamt) // AppCompatCheckBox
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CheckBoxViewHolder, position: Int) {
        val item = items[position]
        // For example, label "Water" with amount "250" shows "Water" and then " Rs250" on the next
        // line.
        holder.checkBox.text= item.name+"\n Rs"+item.value
        // A recycled row shows this item's own state; the old listener is dropped first so that
        // setting it does not count as a check.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = selectedItems.contains(item.value)
        // Checking an option whose amount is null throws. The live list itself, not a copy, is
        // handed to the context, which must be an AmountSelectionListener or the cast throws.
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Add the amount to selectedItems list
                selectedItems.add(item.value!!)
            } else {
                // Remove the amount from selectedItems list
                selectedItems.remove(item.value)
            }
            // Notify the hosting context of the selection change
            (context as AmountSelectionListener).onAmountsSelected(selectedItems)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CheckBoxViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(layoutResId, parent, false)
        return CheckBoxViewHolder(adapterLayout)
    }
}
