/*
 * Builds a bill-payment form for one utility service at runtime and sends its verify and payment
 * requests. onCreate reads the service id from the intent and fetches the field list.
 * parseFieldList then adds one text input or spinner per field to detail_container, and each
 * spinner is filled by its own master-list request. The verify button packs the field values into
 * fieldData and posts a verify request; the answer either shows the bill as text and writes its
 * amount into the amount field, or opens a bill dialog with amount options and a CCF input.
 * Payment is sent directly, or after the selected option amounts are saved against the request id.
 * Every request goes through callWebService to AppService.asmx, and every handler treats STCODE 0
 * as success and reads STMSG as payload or error text.
 */
package com.nornenix

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.nornenix.adapter.AmountSelectionListener
import com.nornenix.adapter.CheckedBillAdapter
import com.nornenix.model.AmountOption
import com.nornenix.model.AppConfig
import com.nornenix.model.FieldInfo
import com.nornenix.network.ResponseCallback
import c.c.a.a.c_2
import c.c.a.a.j.a_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements AmountSelectionListener so onAmountsSelected can update the totals shown in the bill
 * dialog.
 */
class NPUtilityDetails : MainActivity(), AmountSelectionListener {


    /**
     * Field values packed as "id|value" pairs joined by '$', e.g. "11|123$12|A". validateFields,
     * collectRequiredFields and clearFieldsAndCollect rewrite it, and it is sent as the DATA
     * element of the verify and payment requests.
     */
    var fieldData: String? = null

    /**
     * Recreated by every showBillDialog call.
     */
    lateinit var billDialog: Dialog

    /**
     * Bound only in showBillDialog. onAmountsSelected and buildBillSummary read it, so they must
     * not run before a bill dialog has been built, or the lateinit access throws.
     */
    lateinit var totalAmountView: TextView
    lateinit var amountAfterCcfView: TextView
    /**
     * Holds "FIELD" plus the id of the field whose ISAF is 1, set in parseFieldList; if several
     * fields have ISAF 1, the last one wins. parseBillDetails and buildBillSummary write the bill
     * amount into the text field with this tag.
     */
    private var amountFieldTag: String = ""

    lateinit var ccfEditText: EditText
    /**
     * Rebuilt empty in each showBillDialog call and filled from AMTOPT.
     */
    private var amountOptions: ArrayList<AmountOption>? = null
    private var billAmount: String = ""
    /**
     * Replaced as a whole by onAmountsSelected. A non-empty list sends payment through
     * saveOptionAmounts first; an empty one pays directly.
     */
    var selectedAmounts: ArrayList<String> = arrayListOf()
    /**
     * Confirmation text assembled by buildBillSummary just before the payment confirmation.
     */
    var billSummary: String = ""
    /**
     * Null until a successful field-list response. Its order matches the order in which the views
     * were added, which is the order of STMSG.
     */
    private var fields: ArrayList<FieldInfo>? = null
    /**
     * Always the adapter and list of the spinner built last. A master-list callback restores the
     * pair that belongs to its own spinner before parsing.
     */
    private var masterAdapter: MasterAdapter? = null
    private var masterList: MasterList? = null
    /**
     * Taken from the "serid" extra and sent as SID in the field-list, verify and payment requests.
     */
    var serviceId: String = ""
    private var serviceName: String = ""
    /**
     * From the "pagenm" extra. It decides whether the logo is hidden and is passed back to
     * NPUtilityCategory on back press.
     */
    private var pageName: String = ""

    /**
     * Runs when the activity object is constructed, before onCreate, with the activity as context
     * and a name built from "NP" and AppConfig.appName.
     */
    init {
        ReportDatabase(this, "NP" + AppConfig.appName, null, AppConfig.dbVersion)
    }

    /**
     * Appends one single-line text input to detail_container, wrapped in its own LinearLayout.
     * validateFields, collectRequiredFields, clearFieldsAndCollect and buildBillSummary find the
     * input again by its tag, so the tag must stay "FIELD" plus the field id. If anything here
     * throws, the exception is printed and no input is added, so those later lookups find no view.
     */
    private fun addEditTextField(hint: String, tag: String, inputType: Int, maxLength: Int) {
        try {
            val margin = resources.getDimensionPixelOffset(R.dimen.npactivity_horizontal_margin)
            val wrapper = LinearLayout(this)
            val layoutParams = buildLayoutParams(0)
            val editText = TextInputEditText(this).apply {
                // Lookups use the tag "FIELD<id>", for every id.
                this.tag = "FIELD$tag"
                this.inputType = inputType
                this.setTextSize(14.0f)
                // maxLength comes from MAXLEN; for example, MAXLEN 10 stops input after 10
                // characters.
                this.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
                this.hint = hint
                this.setHintTextColor(resources.getColor(R.color.npblack))
                this.maxLines = 1
                this.setPadding(margin, margin, margin, margin)
                this.layoutParams = layoutParams
            }
            // The theme-aware getDrawable overload exists only from Lollipop on, so older versions
            // use the one-argument form.
            editText.background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resources.getDrawable(R.drawable.np_edittext_background, null)
            } else {
                resources.getDrawable(R.drawable.np_edittext_background)
            }
            editText.setPadding(margin, margin, margin, margin)
            editText.layoutParams = layoutParams
            // Top padding on the wrapper puts one margin of space between consecutive fields.
            wrapper.setPadding(0, margin, 0, 0)
            wrapper.addView(editText)
            // Views are appended in call order, so the form follows the order in which
            // parseFieldList walks STMSG.
            findViewById<LinearLayout>(R.id.detail_container).addView(wrapper)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Adds a label and a spinner tagged "spinner" plus the field id, then requests that field's
     * options. The spinner starts empty; rows appear only when parseMasterListResponse adds them
     * to its adapter after the response.
     */
    private fun addMasterSpinnerField(label: String, fieldId: String) {
        try {
            // Each spinner field gets its own masterList and masterAdapter; its response fills
            // them, and its value is read from its own adapter.
            masterList = MasterList()
            val labelView = TextView(this).apply {
                text = label
            }
            val layoutParams = buildLayoutParams(0)
            labelView.layoutParams = layoutParams
            findViewById<LinearLayout>(R.id.detail_container).addView(labelView, layoutParams)

            val spinner = Spinner(this).apply {
                tag = "spinner$fieldId"
                val layoutRes = R.layout.np_listview_raw

                // The adapter keeps the same list object as masterList.items, so the rows
                // parseMasterListResponse inserts there are the ones buildRow reads by position.
                masterAdapter = MasterAdapter(
                    this@NPUtilityDetails,
                    layoutRes,
                    masterList!!.items
                )
                adapter = masterAdapter
                background = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    resources.getDrawable(R.drawable.npwhite_background_border, null)
                } else {
                    resources.getDrawable(R.drawable.npwhite_background_border)
                }
                // Fixed 35dp height, converted to pixels for this screen's density.
                this.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(35.0f, this@NPUtilityDetails)
                )
            }
            findViewById<LinearLayout>(R.id.detail_container).addView(spinner)
            try {
                // Building the next spinner field overwrites masterList and masterAdapter,
                // possibly before this response is handled, so this spinner's pair is captured in
                // locals here.
                val fieldList = masterList
                val fieldAdapter = masterAdapter
                callWebService(
                    "<REQTYPE>NPWAUGML</REQTYPE><FID>$fieldId</FID>",
                    "NPWA_UBGetMasterList",
                    "AppService.asmx",
                    this,
                    object : ResponseCallback {
                        override fun onResponse(response: JSONObject) {
                            // Restoring the pair first makes parseMasterListResponse fill this
                            // spinner and not the one built last.
                            masterList = fieldList
                            masterAdapter = fieldAdapter
                            parseMasterListResponse(response)
                        }
                    }
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Collects every field value into fieldData for payment, stopping at the first mandatory field
     * left empty. In that case it sets an error and focus on the field and returns false, and
     * fieldData keeps its previous value. If anything throws, it shows an alert and returns false.
     */
    private fun validateFields(): Boolean {
        var isValid = true
        val sb = StringBuilder()
        try {
            val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
            if (fields != null && fields!!.isNotEmpty()) {
                for (field in fields!!) {
                    val editField: EditText
                    if (field.fieldType.equals("master", ignoreCase = true) || field.fieldType.equals("choice", ignoreCase = true)) {
                        val spinnerField = detailLayout.findViewWithTag<Spinner>("spinner${field.fieldId}")
                        // Position 0 is the "--- Select ---" header row, so a mandatory spinner
                        // there counts as not chosen.
                        if (field.mandatory && spinnerField.selectedItemPosition == 0) {
                            // The error goes on the spinner's first child, the row view it
                            // currently shows.
                            val errorView = spinnerField.getChildAt(0) as TextView
                            errorView.error = "Message"
                            spinnerField.requestFocus()
                            return false
                        }
                        // The value is the selected row of this spinner's own adapter.
                        sb.append(field.fieldId).append("|").append((spinnerField.selectedItem as MasterItem).value)
                    } else {
                        // Text fields are found by the "FIELD" + id tag that addEditTextField
                        // gives them.
                        editField = detailLayout.findViewWithTag<EditText>("FIELD" + field.fieldId)
                        if (field.mandatory && editField.text.toString().isEmpty()) {
                            editField.error = "Enter ${field.fieldName}"
                            editField.requestFocus()
                            return false
                        }
                        sb.append(field.fieldId).append("|").append(editField.text.toString())
                    }
                    // Every pair, the last one included, ends with '$'; the substring below
                    // removes the final one.
                    sb.append("$")
                }
            }
            // Drops the trailing '$', so "11|123$12|A$" becomes "11|123$12|A". With no fields the
            // builder is empty, substring(0, -1) throws, and the catch shows the alert and returns
            // false.
            fieldData = sb.toString().substring(0, sb.length - 1)
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
            isValid = false
        }
        return isValid
    }

    /**
     * Resets the mandatory fields after a successful payment and rebuilds fieldData from what
     * remains. Mandatory spinners go back to the header row and mandatory text inputs are emptied.
     * Optional fields keep their values, and those values go into fieldData unchanged.
     */
    private fun clearFieldsAndCollect() {
        val sb = StringBuilder()
        try {
            val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
            if (fields != null && fields!!.isNotEmpty()) {
                for (field in fields!!) {
                    val editField: EditText
                    if (field.fieldType.equals("master", ignoreCase = true) || field.fieldType.equals("choice", ignoreCase = true)) {
                        val spinnerField = detailLayout.findViewWithTag<Spinner>("spinner${field.fieldId}")
                        if (field.mandatory && spinnerField.selectedItemPosition > 0) {
                            spinnerField.setSelection(0)
                        }
                        // For a spinner that was reset, this appends the header row's empty value.
                        sb.append(field.fieldId).append("|").append((spinnerField.selectedItem as MasterItem).value)
                    } else {
                        editField = detailLayout.findViewWithTag<EditText>("FIELD" + field.fieldId)
                        if (field.mandatory && editField.text.toString().isNotEmpty()) {
                            editField.setText("")
                        }
                        sb.append(field.fieldId).append("|").append(editField.text.toString())
                    }
                    sb.append("$")
                }
            }
            // Removes the trailing '$' as in validateFields. An empty field list throws here, and
            // only the alert follows.
            fieldData = sb.toString().substring(0, sb.length - 1)
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
    }

    /**
     * Starts building the form: the response goes to parseFieldList, which adds the views and
     * picks which action button is shown.
     */
    private fun fetchFieldList(sid: String) {
        try {
            val requestData = "<REQTYPE>NPWAUGFL</REQTYPE><SID>$sid</SID>"
            callWebService(
                requestData,
                "NPWA_UBGetFieldList",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        parseFieldList(response)
                    }
                }
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Builds fieldData for the verify request. Spinners are checked against their mandatory flag,
     * but text fields against isPf. The amount field (isAf 1) is sent as "1" instead of its text;
     * the verify response later writes BAMT into that field. Returns false at the first failing
     * field and leaves fieldData as it was.
     */
    private fun collectRequiredFields(): Boolean {
        var isValid = true
        val sb = StringBuilder()
        try {
            val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
            if (fields != null && fields!!.isNotEmpty()) {
                for (field in fields!!) {
                    // No EditText carries this tag for master and choice fields, so the lookup
                    // yields null there. The result is used only in the branches for other field
                    // types.
                    val editField = detailLayout.findViewWithTag<EditText>("FIELD" + field.fieldId)
                    if (field.fieldType.equals("master", ignoreCase = true) || field.fieldType.equals("choice", ignoreCase = true)) {
                        val spinnerField = detailLayout.findViewWithTag<Spinner>("spinner${field.fieldId}")
                        // A mandatory spinner still on the "--- Select ---" header (position 0), or
                        // with nothing to select (-1), stops the request here.
                        if (field.mandatory && spinnerField.selectedItemPosition <= 0) {
                            val errorView = spinnerField.getChildAt(0) as TextView
                            errorView.error = "Please Select ${field.fieldName}"
                            spinnerField.requestFocus()
                            return false
                        }
                    } else if (field.isPf == 1 && editField.text.toString().isEmpty()) {
                        editField.error = "Enter ${field.fieldName}"
                        editField.requestFocus()
                        return false
                    }
                    if (field.fieldType.equals("master", ignoreCase = true) || field.fieldType.equals("choice", ignoreCase = true)) {
                        val spinnerField = detailLayout.findViewWithTag<Spinner>("spinner${field.fieldId}")
                        sb.append(field.fieldId).append("|").append((spinnerField.selectedItem as MasterItem).value)
                    } else if (field.isAf == 1) {
                        sb.append(field.fieldId).append("|").append("1")
                    } else {
                        sb.append(field.fieldId).append("|").append(editField.text.toString())
                    }
                    sb.append("$")
                }
            }
            // Example: field 11 (amount, isAf 1) and field 12 (text "ABC") give "11|1$12|ABC".
            fieldData = sb.toString().substring(0, sb.length - 1)
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
            isValid = false
        }
        return isValid
    }

    /**
     * Opens the bill dialog for a verify response that carries amount options. billResp supplies
     * the displayed bill fields and BAMT. verifyResult is the whole STMSG object, from which
     * AMTOPT is read again. reqId ties a later saveOptionAmounts call to this bill. The dialog's
     * pay button builds the confirmation text and then pays either directly or after saving the
     * chosen option amounts.
     */
    private fun showBillDialog(billResp: JSONObject, amountOpts: Any, reqId: String, verifyResult: JSONObject) {
        billDialog = Dialog(this@NPUtilityDetails, R.style.NPDialogSlideAnim)
        billDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        billDialog.setContentView(R.layout.np_billavnue_layout)
        billDialog.setCancelable(true)

        val billerNameTv = billDialog.findViewById<TextView>(R.id.billername)
        val customerNameTv = billDialog.findViewById<TextView>(R.id.customername)
        val billDateTv = billDialog.findViewById<TextView>(R.id.billdate)
        val billPeriodTv = billDialog.findViewById<TextView>(R.id.billperiod)
        val billNumberTv = billDialog.findViewById<TextView>(R.id.billnumber)
        val dueDateTv = billDialog.findViewById<TextView>(R.id.duedate)
        // These lateinit fields are bound here, which is what lets onAmountsSelected and
        // buildBillSummary use them later.
        totalAmountView = billDialog.findViewById<TextView>(R.id.tvtotalamount)
        val amountRecyclerView = billDialog.findViewById<RecyclerView>(R.id.rvchekbox)
        amountAfterCcfView = billDialog.findViewById<TextView>(R.id.tvamountafterccf)
        ccfEditText = billDialog.findViewById<EditText>(R.id.etamountccf)
        val payButton = billDialog.findViewById<Button>(R.id.button4)
        try {
            billerNameTv.text = billResp.getString("Biller-Name")
            customerNameTv.text = billResp.getString("Customer-Name")
            billDateTv.text = billResp.getString("Bill-Date")
            billPeriodTv.text = billResp.getString("Bill-Period")
            billNumberTv.text = billResp.getString("Bill-Number")
            dueDateTv.text = billResp.getString("DueDate")
            totalAmountView.text = billResp.getString("BAMT")
            billAmount = billResp.getString("BAMT")
            // A fresh list for each dialog, so options from an earlier bill are not carried over.
            amountOptions = arrayListOf()
            if (verifyResult.has("AMTOPT")) {
                // The branch depends on the runtime type of amountOpts. The items themselves are
                // read again from verifyResult, which parseBillDetails passes as the same STMSG
                // object.
                when (amountOpts) {
                    is JSONArray -> {
                        val array = verifyResult.getJSONArray("AMTOPT")
                        // An empty AMTOPT array leaves the list empty, and no adapter is set on
                        // the RecyclerView.
                        if (array.length() > 0) {
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                val item = AmountOption().apply {
                                    name = jsonObject.getString("AMTNM")
                                    value = jsonObject.getString("AMTVAL")
                                }
                                amountOptions!!.add(item)
                            }
                            val adapter = CheckedBillAdapter(
                                this@NPUtilityDetails,
                                amountOptions!!,
                                R.layout.npbillavenue_row
                            )
                            amountRecyclerView.layoutManager = LinearLayoutManager(this@NPUtilityDetails)
                            amountRecyclerView.itemAnimator = DefaultItemAnimator()
                            amountRecyclerView.adapter = adapter
                        }
                    }

                    is JSONObject -> {
                        // A single AMTOPT object becomes a one-row list.
                        val obj = verifyResult.getJSONObject("AMTOPT")
                        val item = AmountOption().apply {
                            name = obj.getString("AMTNM")
                            value = obj.getString("AMTVAL")
                        }
                        amountOptions!!.add(item)
                        val adapter = CheckedBillAdapter(
                            this@NPUtilityDetails,
                            amountOptions!!,
                            R.layout.npbillavenue_row
                        )
                        amountRecyclerView.layoutManager = LinearLayoutManager(this@NPUtilityDetails)
                        amountRecyclerView.itemAnimator = DefaultItemAnimator()
                        amountRecyclerView.adapter = adapter
                    }
                }
            }
            // Keeps amountAfterCcfView equal to CCF plus the shown total on every edit. For
            // example, total "250.0" with CCF "10" gives "260.0"; an empty CCF counts as 0 and
            // gives "250.0".
            ccfEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val amountAfterCcf: Double
                    if (ccfEditText.text.toString().isNotEmpty()) {
                        amountAfterCcf = (ccfEditText.text.toString().toDouble() +
                                totalAmountView.text.toString().toDouble())
                    } else {
                        amountAfterCcf = (0.0 +
                                totalAmountView.text.toString().toDouble())
                    }
                    amountAfterCcfView.text = amountAfterCcf.toString()
                }
            })
            // Initial value before any CCF is typed: BAMT "250" shows as "250.0".
            amountAfterCcfView.text = (totalAmountView.text.toString().toDouble()).toString()
            payButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Besides building billSummary, this writes the shown total into the amount
                    // field, so the later validateFields call packs that total into fieldData.
                    buildBillSummary()
                    // Confirm before paying
                    val dialog = c_2(this@NPUtilityDetails)
                    dialog.m(AppConfig.appName)
                    dialog.k(billSummary)
                    dialog.h(R.color.dialogInfoBackgroundColor)
                    dialog.j(R.drawable.ic_dialog_info, R.color.white)
                    dialog.g(true)
                    dialog.u(getString(R.string.dialog_yes_button))
                    dialog.w(R.color.dialogInfoBackgroundColor)
                    dialog.v(R.color.white)
                    dialog.q(getString(R.string.dialog_no_button))
                    dialog.s(R.color.dialogInfoBackgroundColor)
                    dialog.r(R.color.white)
                    dialog.t(object : a_2 {
                        // Runs the payment. With options selected, it validates, joins the amounts
                        // and saves them first; submitPayment then sends the payment once the save
                        // succeeds. With none selected, it validates and sends the payment at
                        // once. A failed validation returns without any request.
                        override fun a() {
                            if (selectedAmounts.size > 0) {
                                // fieldData is rebuilt from the form, which now holds the amount
                                // that buildBillSummary wrote, for the payment after the save.
                                if (!validateFields()) return
                                val sb = StringBuilder()
                                for (i in selectedAmounts.indices) {
                                    // Joins with commas and no trailing comma, e.g. ["100", "40"]
                                    // becomes "100,40".
                                    sb.append(if (i != selectedAmounts.size - 1) selectedAmounts[i] + "," else selectedAmounts[i])
                                }
                                saveOptionAmounts(sb.toString(), reqId)
                            } else {
                                try {
                                    if (!validateFields()) return
                                    // validateFields returns true only after assigning fieldData,
                                    // so the !! holds here.
                                    if (fieldData!!.isEmpty()) {
                                        showAlert(
                                            this@NPUtilityDetails,
                                            resources.getString(R.string.allfild),
                                            R.drawable.nperror
                                        )
                                        return
                                    }
                                    // htmlEncode escapes characters such as '<' and '&' in the
                                    // packed values so they stay inside the DATA tags. trim first
                                    // strips leading and trailing spaces and control characters.
                                    this@NPUtilityDetails.callWebService(
                                        "<REQTYPE>NPWAUBP</REQTYPE><SID>$serviceId</SID><DATA>" + TextUtils.htmlEncode(fieldData!!.trim { it <= ' ' }) + "</DATA><LAT>" + AppConfig.latitude + "</LAT><LONG>" + AppConfig.longitude + "</LONG><GA>" + AppConfig.geoLocation + "</GA>",
                                        "NPWA_UBBillPayment",
                                        "AppService.asmx",
                                        this@NPUtilityDetails,
                                        object : ResponseCallback {
                                            override fun onResponse(jsonObject: JSONObject) {
                                                super.onResponse(jsonObject)
                                                handlePaymentResult(jsonObject)
                                            }
                                        }
                                    )
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        }
                    })
                    dialog.p(object : a_2 {
                        override fun a() {
                        }
                    })
                    dialog.n()
                }
            })
        } catch (err: JSONException) {
            // A missing bill key ends the filling at that point and skips every later step in the
            // try, including the listener for the dialog's pay button. The dialog is still shown
            // below.
            err.printStackTrace()
        }
        billDialog.show()
    }

    /**
     * Converts density-independent pixels to pixels and truncates: 35dp at density 2.0 gives 70,
     * and at 1.5 gives 52.5, then 52.
     */
    private fun dpToPx(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }

    /**
     * Saves the chosen option amounts against the verify request id. submitPayment checks the save
     * response and only then sends the payment.
     */
    private fun saveOptionAmounts(amountList: String, requestId: String) {
        try {
            callWebService(
                "<REQTYPE>NPWAUBSOA</REQTYPE><REQID>" + requestId + "</REQID><AMTLST>" + amountList + "</AMTLST>",
                "NPWA_UBSaveOptionAmount",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(jsonObject: JSONObject) {
                        super.onResponse(jsonObject)
                        submitPayment(jsonObject)
                    }
                }
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Returns full-width params. A height of 0 means wrap_content; any other value is a fixed
     * height in pixels.
     */
    private fun buildLayoutParams(height: Int): LinearLayout.LayoutParams {
        return if (height != 0) {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        } else {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Fills the spinner of the restored masterList and masterAdapter. On success, a "--- Select
     * ---" header with an empty value goes to index 0, and the rows follow in response order; each
     * row shows DF and carries VF as its value. The list is then handed to the adapter. On a
     * failure code, only the header is added to the list and the server message is shown.
     */
    private fun parseMasterListResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                val result = response.get("STMSG")
                if (result is JSONArray) {
                    val array = response.getJSONArray("STMSG")
                    var i = 0
                    // The body runs before the length check, so an empty STMSG array makes
                    // getJSONObject(0) throw into the catch.
                    do {
                        if (i == 0) {
                            val header = MasterItem().apply {
                                name = "--- Select ---"
                                value = ""
                            }
                            masterList!!.insertItem(0, header)
                        }
                        val item = MasterItem()
                        val jsonItem = array.getJSONObject(i)
                        item.name = jsonItem.getString("DF")
                        item.value = jsonItem.getString("VF")
                        // Row i of the response lands at index i + 1, behind the header, so two
                        // rows A and B give [header, A, B].
                        masterList?.insertItem(i + 1, item)
                        i++
                    } while (i < array.length())
                } else if (result is JSONObject) {
                    val obj = response.getJSONObject("STMSG")
                    val header = MasterItem().apply {
                        name = "--- Select ---"
                        value = ""
                    }
                    masterList?.insertItem(0, header)
                    val item = MasterItem()
                    item.name = obj.getString("DF")
                    item.value = obj.getString("VF")
                    masterList?.insertItem(1, item)
                }
                // addAll copies the rows into ArrayAdapter's own storage, which sets its count and
                // what selectedItem returns. buildRow reads names from masterData at the same
                // positions.
                if (masterAdapter != null) {
                    masterAdapter!!.addAll(masterList?.items!!)
                }
                masterAdapter?.notifyDataSetChanged()
            } else {
                val header = MasterItem().apply {
                    name = "--- Select ---"
                    value = ""
                }
                masterList?.insertItem(0, header)
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Exception Generate", R.drawable.nperror)
        }
    }

    /**
     * Handles the verify response. With BILLRESP and AMTOPT present, it opens the bill dialog.
     * Otherwise it lists the bill keys and values as text, writes BAMT into the amount field and
     * shows that text. Each success branch ends by making nprecharge_btn visible. A missing key or
     * view ends in the "Data Parsing Error" alert.
     */
    private fun parseBillDetails(data: JSONObject) {
        try {
            if (data.getInt("STCODE") == 0) {
                val stmsg = data.getJSONObject("STMSG")
                if (stmsg.has("BILLRESP")) {
                    val billResp = stmsg.getJSONObject("BILLRESP")
                    if (stmsg.has("AMTOPT")) {
                        // AMTOPT may arrive as one object or as an array; the type found here
                        // picks the branch in showBillDialog.
                        val amountOptions: Any = if (stmsg.get("AMTOPT") is JSONObject) {
                            stmsg.getJSONObject("AMTOPT")
                        } else {
                            stmsg.getJSONArray("AMTOPT")
                        }
                        val reqId = stmsg.getString("REQID")
                        showBillDialog(billResp, amountOptions, reqId, stmsg)
                    } else {
                        // Each key becomes one line with hyphens turned into spaces, e.g.
                        // "Customer-Name" with value "A" gives "Customer Name : A".
                        val sb = StringBuilder()
                        val keys = billResp.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = billResp.getString(key)
                            sb.append(key.replace("-", " ")).append(" : ").append(value).append("\n")
                        }
                        val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
                        // Writing BAMT into the amount field means a following payment sends the
                        // billed amount.
                        detailLayout.findViewWithTag<EditText>(amountFieldTag).setText(billResp.getString("BAMT"))
                        val dialog = c_2(this)
                        dialog.m(AppConfig.appName)
                        dialog.k(sb.toString())
                        dialog.h(R.color.dialogInfoBackgroundColor)
                        dialog.j(R.drawable.ic_dialog_info, R.color.white)
                        dialog.g(true)
                        dialog.u(getString(R.string.dialog_ok_button))
                        dialog.t(object : a_2 {
                            override fun a() {
                            }
                        })
                        dialog.w(R.color.dialogInfoBackgroundColor)
                        dialog.v(R.color.white)
                        dialog.n()
                    }
                } else {
                    // Without BILLRESP, the bill keys and values are read from STMSG directly.
                    val sb = StringBuilder()
                    val keys = stmsg.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = stmsg.getString(key)
                        sb.append(key.replace("-", " ")).append(" : ").append(value).append("\n")
                    }
                    val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
                    // In this branch the bill keys, BAMT among them, sit in STMSG itself.
                    detailLayout.findViewWithTag<EditText>(amountFieldTag).setText(stmsg.getString("BAMT"))
                    val dialog = c_2(this)
                    dialog.m(AppConfig.appName)
                    dialog.k(sb.toString())
                    dialog.h(R.color.dialogInfoBackgroundColor)
                    dialog.j(R.drawable.ic_dialog_info, R.color.white)
                    dialog.g(true)
                    dialog.u(getString(R.string.dialog_ok_button))
                    dialog.w(R.color.dialogInfoBackgroundColor)
                    dialog.v(R.color.white)
                    dialog.n()
                }
                // When ISVBE is 1, parseFieldList hides nprecharge_btn, so this is where the
                // button becomes visible after a verify.
                findViewById<Button>(R.id.nprecharge_btn).visibility = View.VISIBLE
            } else {
                showAlert(this, data.getString("STMSG"), R.drawable.nperror)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Every payment request ends here. Success clears the mandatory fields through
     * clearFieldsAndCollect; failure only shows the message.
     */
    private fun handlePaymentResult(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                showAlert(this, response.getString("STMSG"), R.drawable.npsuccess)
                clearFieldsAndCollect()
            } else {
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Callback of the option-amount save: only STCODE 0 lets the payment request go out.
     */
    private fun submitPayment(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                // fieldData is what validateFields collected when the payment was confirmed.
                this@NPUtilityDetails.callWebService(
                    "<REQTYPE>NPWAUBP</REQTYPE><SID>" + serviceId + "</SID><DATA>" + TextUtils.htmlEncode(fieldData!!.trim { it <= ' ' }) + "</DATA><LAT>" + AppConfig.latitude + "</LAT><LONG>" + AppConfig.longitude + "</LONG><GA>" + AppConfig.geoLocation + "</GA>",
                    "NPWA_UBBillPayment",
                    "AppService.asmx",
                    this@NPUtilityDetails,
                    object : ResponseCallback {
                        override fun onResponse(jsonObject: JSONObject) {
                            super.onResponse(jsonObject)
                            handlePaymentResult(jsonObject)
                        }
                    }
                )
            } else {
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Builds the form from the field list. STMSG may be an array or a single object, and both
     * paths handle each field the same way. Each field is recorded in fields, and the amount
     * field's tag is remembered. A spinner is added for master or choice types, a numeric input
     * for Numeric, and a text input for any other type. ISVBE then decides whether the verify
     * button or nprecharge_btn is shown. On a failure code, existing inputs are removed and both
     * buttons hidden.
     */
    private fun parseFieldList(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                // A new list for each response drops the earlier field list. Views from earlier
                // responses are removed only on the failure path.
                fields = arrayListOf<FieldInfo>()
                if (response.get("STMSG") is JSONArray) {
                    val array = response.getJSONArray("STMSG")
                    for (i in 0 until array.length()) {
                        val jsonObject = array.getJSONObject(i)
                        val field = FieldInfo().apply {
                            fieldId = jsonObject.getString("FLDID")
                            fieldName = jsonObject.getString("FLDNAME")
                            fieldType = jsonObject.getString("FLDTYPE")
                            maxLength = jsonObject.getInt("MAXLEN")
                            isPf = jsonObject.getInt("ISPF")
                            isAf = jsonObject.getInt("ISAF")
                            mandatory = jsonObject.getInt("ISMND") == 1
                        }
                        fields!!.add(field)
                        // A later field with ISAF 1 overwrites the tag of an earlier one.
                        if (jsonObject.getInt("ISAF") == 1) {
                            amountFieldTag = "FIELD" + jsonObject.getString("FLDID")
                        }
                        // Type comparisons ignore case, so "MASTER" and "Choice" also give a
                        // spinner.
                        if (jsonObject.getString("FLDTYPE").equals("master", ignoreCase = true) ||
                            jsonObject.getString("FLDTYPE").equals("choice", ignoreCase = true)
                        ) {
                            this@NPUtilityDetails.addMasterSpinnerField(
                                jsonObject.getString("FLDNAME"),
                                jsonObject.getString("FLDID")
                            )
                        } else {
                            when {
                                jsonObject.getString("FLDTYPE").equals("Numeric", ignoreCase = true) -> {
                                    // MAXLEN becomes the length filter.
                                    this@NPUtilityDetails.addEditTextField(
                                        jsonObject.getString("FLDNAME"),
                                        jsonObject.getString("FLDID"),
                                        InputType.TYPE_CLASS_NUMBER,
                                        jsonObject.getInt("MAXLEN")
                                    )
                                }

                                else -> {
                                    this@NPUtilityDetails.addEditTextField(
                                        jsonObject.getString("FLDNAME"),
                                        jsonObject.getString("FLDID"),
                                        InputType.TYPE_CLASS_TEXT,
                                        jsonObject.getInt("MAXLEN")
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // A single-object STMSG gets the same handling for exactly one field.
                    val jsonObject = response.getJSONObject("STMSG")
                    val field = FieldInfo().apply {
                        fieldId = jsonObject.getString("FLDID")
                        fieldName = jsonObject.getString("FLDNAME")
                        fieldType = jsonObject.getString("FLDTYPE")
                        maxLength = jsonObject.getInt("MAXLEN")
                        isPf = jsonObject.getInt("ISPF")
                        isAf = jsonObject.getInt("ISAF")
                        mandatory = jsonObject.getInt("ISMND") == 1
                    }
                    fields!!.add(field)
                    if (jsonObject.getInt("ISAF") == 1) {
                        amountFieldTag = "FIELD" + jsonObject.getString("FLDID")
                    }
                    if (jsonObject.getString("FLDTYPE").equals("master", ignoreCase = true) ||
                        jsonObject.getString("FLDTYPE").equals("choice", ignoreCase = true)
                    ) {
                        this@NPUtilityDetails.addMasterSpinnerField(
                            jsonObject.getString("FLDNAME"),
                            jsonObject.getString("FLDID")
                        )
                    } else {
                        when {
                            jsonObject.getString("FLDTYPE").equals("Numeric", ignoreCase = true) -> {
                                this@NPUtilityDetails.addEditTextField(
                                    jsonObject.getString("FLDNAME"),
                                    jsonObject.getString("FLDID"),
                                    InputType.TYPE_CLASS_NUMBER,
                                    jsonObject.getInt("MAXLEN")
                                )
                            }

                            else -> {
                                this@NPUtilityDetails.addEditTextField(
                                    jsonObject.getString("FLDNAME"),
                                    jsonObject.getString("FLDID"),
                                    InputType.TYPE_CLASS_TEXT,
                                    jsonObject.getInt("MAXLEN")
                                )
                            }
                        }
                    }
                }
                // With ISVBE 1 the user must verify first, and parseBillDetails reveals
                // nprecharge_btn afterwards; otherwise payment is available at once.
                if (response.getInt("ISVBE") == 1) {
                    val verifyBtn = findViewById<Button>(R.id.npverify_btn)
                    verifyBtn.visibility = View.VISIBLE
                    findViewById<Button>(R.id.nprecharge_btn).visibility = View.GONE
                } else {
                    findViewById<Button>(R.id.npverify_btn).visibility = View.GONE
                    findViewById<Button>(R.id.nprecharge_btn).visibility = View.VISIBLE
                }
            } else {
                // A failure code clears any inputs left from an earlier response before the error
                // is shown.
                val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
                if (detailLayout.childCount > 0) {
                    findViewById<LinearLayout>(R.id.detail_container).removeAllViews()
                }
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
                val verifyBtn = findViewById<Button>(R.id.npverify_btn)
                verifyBtn.visibility = View.GONE
                findViewById<Button>(R.id.nprecharge_btn).visibility = View.GONE
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Writes the dialog's total into the amount field, then builds billSummary as a heading line
     * plus one "name:value" line per field. Spinners contribute their selected value, not the
     * shown name. If fields is null or a view is missing, the catch shows the alert, and
     * billSummary keeps whatever the last completed loop pass assigned.
     */
    fun buildBillSummary() {
        val sb = StringBuilder()
        try {
            val detailLayout = findViewById<LinearLayout>(R.id.detail_container)
            val amountEditText = detailLayout.findViewWithTag<EditText>(amountFieldTag)
            amountEditText.setText(totalAmountView.text.toString())
            sb.append("Please conform bill payment details").append("\n")
            for (field in fields!!) {
                val editField: EditText
                if (field.fieldType.equals("master", ignoreCase = true) || field.fieldType.equals("choice", ignoreCase = true)) {
                    val spinnerField = detailLayout.findViewWithTag<Spinner>("spinner${field.fieldId}")
                    sb.append(field.fieldName).append(":").append((spinnerField.selectedItem as MasterItem).value)
                } else {
                    editField = detailLayout.findViewWithTag<EditText>("FIELD" + field.fieldId)
                    sb.append(field.fieldName).append(":").append(editField.text.toString())
                }
                sb.append("\n")
                // Assigned on every pass with the trailing newline dropped, so after the loop it
                // holds the full text, e.g. the heading, then "Consumer No:123". With an empty
                // field list it is never assigned.
                billSummary = sb.toString().substring(0, sb.length - 1)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            showAlert(this, "Error Occured - Get Field Data", R.drawable.nperror)
        }
    }

    /**
     * Resets the total to BAMT. For a non-empty selection, it then sets the total from each entry
     * in turn, so the shown total ends as the last entry: ["100", "40"] shows "40.0". The
     * after-CCF total is recomputed the same way as in the CCF watcher, and the list is kept for
     * the pay step. Every amount must parse as a Double.
     */
    override fun onAmountsSelected(selectedAmounts: ArrayList<String>) {
        totalAmountView.text = billAmount.toDouble().toString()
        if (selectedAmounts.size > 0) {
            for (i in 0 until selectedAmounts.size) {
                totalAmountView.text = selectedAmounts[i].toDouble().toString()
                if (ccfEditText.text.toString().isNotEmpty()) {
                    val amountAfterCcf = (ccfEditText.text.toString().toDouble() +
                            totalAmountView.text.toString().toDouble())
                    amountAfterCcfView.text = amountAfterCcf.toString()
                } else {
                    val amountAfterCcf = (0.0 +
                            totalAmountView.text.toString().toDouble())
                    amountAfterCcfView.text = amountAfterCcf.toString()
                }
            }
        } else {
            val amountAfterCcf: Double
            if (ccfEditText.text.toString().isEmpty()) {
                amountAfterCcf = (0.0 + totalAmountView.text.toString().toDouble())
            } else {
                amountAfterCcf = (ccfEditText.text.toString().toDouble() +
                        totalAmountView.text.toString().toDouble())
            }
            amountAfterCcfView.text = amountAfterCcf.toString()
        }
        // Keeps the caller's list object; the pay step reads its size and entries.
        this.selectedAmounts = selectedAmounts
    }

    /**
     * After the default back handling, the category screen is started again with the same page
     * name.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this@NPUtilityDetails, NPUtilityCategory::class.java)
        intent.putExtra("pagenm", pageName)
        startActivity(intent)
    }

    /**
     * Sets up the screen. The action bar colour comes from AppConfig.colour, and the service id,
     * page name and service name come from the intent. It then sends the field-list request and
     * wires the two button handlers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_utility_details)
        // parseColor throws on a colour string it cannot parse.
        val color = Color.parseColor(AppConfig.colour)
        val colorDrawable = ColorDrawable(color)
        val actionBar = supportActionBar!!
        actionBar.setBackgroundDrawable(colorDrawable)
        if (intent.hasExtra("serid")) {
            serviceId = intent.getStringExtra("serid")!!
        }
        if (intent.hasExtra("pagenm")) {
            pageName = intent.getStringExtra("pagenm").toString()
        }
        if (intent.hasExtra("sernm")) {
            serviceName = intent.getStringExtra("sernm")!!
        }
        // The buttons below are wired whether or not the field list has arrived; each handler
        // reads the fields when clicked.
        fetchFieldList(serviceId)
        actionBar.title = serviceName
        // The logo is hidden only when the page name equals the otherutility string.
        if (pageName == resources.getString(R.string.otherutility)) {
            val bbpsLogo = findViewById<ImageView>(R.id.bbpslogo)
            bbpsLogo.visibility = View.GONE
        }

        // Verify: collectRequiredFields packs fieldData, then NPWA_UBBillVerify is posted, and
        // parseBillDetails handles the answer.
        findViewById<Button>(R.id.npverify_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    if (!collectRequiredFields()) {
                        return
                    }
                    if (fieldData != null && fieldData!!.isEmpty()) {
                        showAlert(
                            this@NPUtilityDetails,
                            resources.getString(R.string.allfild),
                            R.drawable.nperror
                        )
                        return
                    }
                    // Unlike the payment requests, DATA here is encoded without trimming first.
                    callWebService(
                        "<REQTYPE>NPWAUBBV</REQTYPE><SID>$serviceId</SID><DATA>${TextUtils.htmlEncode(fieldData.toString())}</DATA><LAT>" + AppConfig.latitude + "</LAT><LONG>" + AppConfig.longitude + "</LONG><GA>" + AppConfig.geoLocation + "</GA>",
                        "NPWA_UBBillVerify",
                        "AppService.asmx",
                        this@NPUtilityDetails,
                        object : ResponseCallback {
                            override fun onResponse(jsonObject: JSONObject) {
                                super.onResponse(jsonObject)
                                parseBillDetails(jsonObject)
                            }
                        }
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })

        // Direct payment: validateFields checks the mandatory fields and packs fieldData, which is
        // sent along with the location values.
        findViewById<Button>(R.id.nprecharge_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    if (!validateFields()) return
                    if (fieldData!!.isEmpty()) {
                        showAlert(this@NPUtilityDetails, resources.getString(R.string.allfild), R.drawable.nperror)
                        return
                    }
                    this@NPUtilityDetails.callWebService(
                        "<REQTYPE>NPWAUBP</REQTYPE><SID>" + serviceId + "</SID><DATA>" + TextUtils.htmlEncode(fieldData!!.trim { it <= ' ' }) + "</DATA><LAT>" + AppConfig.latitude + "</LAT><LONG>" + AppConfig.longitude + "</LONG><GA>" + AppConfig.geoLocation + "</GA>",
                        "NPWA_UBBillPayment",
                        "AppService.asmx",
                        this@NPUtilityDetails,
                        object : ResponseCallback {
                            override fun onResponse(jsonObject: JSONObject) {
                                super.onResponse(jsonObject)
                                handlePaymentResult(jsonObject)
                            }
                        }
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        })
    }

    /**
     * Backing rows for one spinner; once parseMasterListResponse has run, index 0 is the header.
     */
    class MasterList {

        val items = arrayListOf<MasterItem>()


        /**
         * Inserts at the index and shifts later rows up by one; the index must be between 0 and
         * the current size.
         */
        fun insertItem(index: Int, item: MasterItem) {
            items.add(index, item)
        }


        fun getItem(position: Int): MasterItem {
            return items[position]
        }


    }

    /**
     * The base ArrayAdapter is created without data, so its count stays 0 until addAll. Rows are
     * drawn from masterData by position, so the two must hold the same rows in the same order.
     */
    class MasterAdapter(
        context: Context,
        private val layoutRes: Int,
        private val masterData: ArrayList<MasterItem>
    ) : ArrayAdapter<MasterItem>(context, layoutRes) {

        /**
         * Inflates a fresh row on every call and ignores convertView. Only the name is shown, in
         * R.id.desc of the row layout.
         */
        fun buildRow(position: Int, convertView: View?, group: ViewGroup?): View {
            val row = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                this.layoutRes,
                group,
                false
            )
            val itemViewHolder = ItemViewHolder()
            itemViewHolder.titleView = row.findViewById(R.id.desc)
            val item = masterData[position]

            itemViewHolder.titleView.text = item.name

            return row
        }

        /**
         * Holds the row's text view. It is not attached to the row, so each call builds a new one.
         */
        inner class ItemViewHolder {
            lateinit var titleView: TextView
        }

        /**
         * The dropdown list and the closed spinner use the same row.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return buildRow(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return buildRow(position, convertView, parent)
        }
    }

    /**
     * name is what the spinner shows; value is what goes into fieldData and the bill summary.
     */
    class MasterItem {

        var name: String? = null
        var value: String? = null


    }
}
