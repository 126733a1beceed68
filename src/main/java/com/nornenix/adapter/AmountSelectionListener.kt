/*
 * One callback that receives the chosen amounts as strings in a mutable list.
 */
package com.nornenix.adapter

/**
 * CheckedBillAdapter hands its host the amounts ticked so far.
 */
interface AmountSelectionListener {
    fun onAmountsSelected(selectedAmounts: ArrayList<String>)
}
