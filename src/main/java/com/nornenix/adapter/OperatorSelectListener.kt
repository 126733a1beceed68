/*
 * The callback's body is empty by default, so overriding it is optional.
 */
package com.nornenix.adapter

/**
 * ServiceLogoAdapter in "Report" mode hands its host the tapped operator's code and name.
 */
interface OperatorSelectListener {
    fun onOperatorSelected(sercode: String, sernm: String) {}
}
