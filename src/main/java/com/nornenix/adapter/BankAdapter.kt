package com.nornenix.adapter

import android.content.Context
import android.widget.ArrayAdapter
import com.nornenix.R
import com.nornenix.model.BankInfo

/**
 * The bank dropdown of an AutoCompleteTextView (NPSelfBank, NPAeps): each row of layoutRes shows a
 * bank's name in its `desc` view, and the typed text filters the banks by name.
 */
class BankAdapter(context: Context, layoutRes: Int, banks: ArrayList<BankInfo>) :
    ArrayAdapter<BankInfo>(context, layoutRes, R.id.desc, banks)
