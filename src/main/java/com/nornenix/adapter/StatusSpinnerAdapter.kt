package com.nornenix.adapter

import android.content.Context
import android.widget.ArrayAdapter

/**
 * The spinner adapter of the report filters, the AEPS screens and the profile's state list. Each
 * item is drawn into the TextView textViewId of the row layout, both in the spinner and in its
 * drop-down.
 */
class StatusSpinnerAdapter(
    context: Context,
    layoutId: Int,
    textViewId: Int,
    items: ArrayList<String>
) : ArrayAdapter<String>(context, layoutId, textViewId, items)
