package com.nornenix.adapter

/**
 * Stands in for the missing selection callback: CheckedBillAdapter hands its host the amounts
 * ticked so far.
 */
interface AmountSelectionListener {
    fun onAmountsSelected(selectedAmounts: ArrayList<String>)
}
