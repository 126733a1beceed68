package com.nornenix.adapter

import android.content.Context
import android.widget.ArrayAdapter
import com.nornenix.R
import com.nornenix.model.BankItem

/**
 * The bank spinner of NPAepsFundsettlemnt: each row of layoutRes shows a bank's name in its `desc` view.
 */
class BankSpinnerAdapter(context: Context, layoutRes: Int, banks: ArrayList<BankItem>) :
    ArrayAdapter<BankItem>(context, layoutRes, R.id.desc, banks)
