/*
 * Lets the user pick a date range, a status, a transaction type and a UID/VID, then asks a web
 * service for an AEPS transaction report and passes the parsed rows to a list screen. onCreate
 * fills both spinners from paired string-array resources into one shared option-to-code map, puts
 * today's date in both date fields, and attaches date pickers that update the stored day, month
 * and year fields. The report button reads the spinners and fields, builds a tag-style request
 * string and hands callWebService a callback. That callback runs parseTransactions, which stores
 * the items in AppConfig, starts NPAepsrptlist with page_type "aeps" and finishes this activity.
 */
package com.nornenix

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AepsReportItem
import com.nornenix.model.AppConfig
import com.nornenix.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

class NPAEPSReport : MainActivity() {

    /**
     * Today's date as day/month/year without zero padding, shown in both date fields when the
     * activity starts.
     */
    private var defaultDate: String? = null
    /**
     * From and to date parts, with months kept 1-based (January is 1), so every picker call
     * subtracts 1 and every picker listener adds 1 back.
     */
    var fromYear = 0
    var fromDay = 0
    var toDay = 0
    var toYear = 0
    var toMonth = 0
    var fromMonth = 0
    var statusSpinner: Spinner? = null
    var trnTypeSpinner: Spinner? = null
    /**
     * Maps the text shown in either spinner to the code sent in the request. Both spinners write
     * into this one map, so an option text found in both arrays keeps the transaction-type code,
     * because that array is loaded second.
     */
    var optionCodes: HashMap<String, String>? = null
    /**
     * Defaults that only last until the first button press. Each press overwrites them, and they
     * become null if the selected text has no map entry.
     */
    var statusCode: String? = "-1"
    var trnTypeCode: String? = "0"
    var fromDateText: String? = null
    var toDateText: String? = null
    lateinit var oprListText: TextView
    /**
     * One list reused for every response. It is cleared before each successful parse, so items
     * never carry over between requests.
     */
    private val transactions = ArrayList<AepsReportItem>()

    /**
     * Fills the transactions field from a response and opens the list screen when it holds items.
     * Always returns null. A missing key or wrong type throws, is caught, printed and shown; the
     * list is emptied before each response is read.
     */
    private fun parseTransactions(jsonObject: JSONObject): ArrayList<AepsReportItem>? {
        try {
            val stcode = jsonObject.getInt("STCODE")

            // An STCODE of 0 takes the success path. Any other value shows the STMSG text as an
            // error alert, and transactions is left as it was.
            if (stcode == 0) {
                transactions.clear()

                // Check if it is JSONArray
                if (jsonObject.get("STMSG") is JSONArray) {

                    val msgArray = jsonObject.getJSONArray("STMSG")


                    // Every field is read with getString, so a missing key in any row throws
                    // partway through. The catch block then shows the parsing alert and the list
                    // screen is not opened.
                    for (i in 0 until msgArray.length()) {
                        val obj = msgArray.getJSONObject(i)
                        val item = AepsReportItem()
                        item.trnId = obj.getString("TRNID")
                        item.trnDate = obj.getString("TRNDATE")
                        item.trnType = obj.getString("TRNTYP")
                        item.uidVid = obj.getString("UIDVID")
                        item.mobileNo = obj.getString("CMOBNO")
                        item.bankName = obj.getString("BKNM")
                        item.amount = obj.getString("AMT")
                        item.brNo = obj.getString("BRNO")
                        item.status = obj.getString("STATUS")
                        item.frName = obj.getString("FRNM")
                        item.ccf = obj.getString("CCF")
                        item.availableBalance = obj.getString("ABL")
                        transactions.add(item)

                    }
                } else {
                    // When STMSG is a single object rather than an array, it is read as exactly
                    // one item with the same keys.
                    val obj = jsonObject.getJSONObject("STMSG")
                    val item = AepsReportItem()
                    item.trnId = obj.getString("TRNID")
                    item.trnDate = obj.getString("TRNDATE")
                    item.trnType = obj.getString("TRNTYP")
                    item.uidVid = obj.getString("UIDVID")
                    item.mobileNo = obj.getString("CMOBNO")
                    item.bankName = obj.getString("BKNM")
                    item.amount = obj.getString("AMT")
                    item.brNo = obj.getString("BRNO")
                    item.status = obj.getString("STATUS")
                    item.frName = obj.getString("FRNM")
                    item.ccf = obj.getString("CCF")
                    item.availableBalance = obj.getString("ABL")
                    transactions.add(item)
                }

                // An empty STMSG array leaves the list empty, so no alert is shown and the user
                // stays on this screen.
                if (transactions.size > 0) {
                    // The list screen reads its items from AppConfig rather than from the intent,
                    // so this must be set before startActivity.
                    AppConfig.setAepsItems(transactions)
                    val intent = Intent(
                        this@NPAEPSReport,
                        NPAepsrptlist::class.java
                    )
                    intent.putExtra("page_type", "aeps")
                    startActivity(intent)
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                    // Removes this activity from the back stack once the list screen has been
                    // started.
                    finish()
                }

            } else {
                showAlert(this@NPAEPSReport, jsonObject.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this@NPAEPSReport, "Data Parsing Error", R.drawable.nperror)
        }
        return null
    }

    /**
     * super finishes this activity, then the report list screen is started with the reverse slide
     * animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, NPReportList::class.java))
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_aepsreport)
        // Color.parseColor throws IllegalArgumentException if the configured colour string is not
        // a format it accepts.
        val primarycolor = Color.parseColor(AppConfig.getColour())
        val colordrawable = ColorDrawable(primarycolor)
        // Throws if the activity's theme supplies no action bar.
        supportActionBar!!.setBackgroundDrawable(colordrawable)
        optionCodes = HashMap()
        statusSpinner = findViewById(R.id.wallet_status)
        trnTypeSpinner =  findViewById(R.id.sp_trntype)
        val dateFromEdit = findViewById<TextView>(R.id.setwalletFromdate)
        val dateToEdit = findViewById<TextView>(R.id.setwalletTodate)
        oprListText = findViewById(R.id.txt_oprlist)
        val walletReportButton: Button = findViewById(R.id.btn_walletreport)
        val uidEdit: EditText = findViewById(R.id.txt_uid)
        val mobileEdit: EditText = findViewById(R.id.mobileno)
        val oprLayout: LinearLayout = findViewById(R.id.ll_opr)
        // The operator row and the mobile field are hidden, but the mobile field's text is still
        // read into CMOBNO when the button is pressed.
        oprLayout.visibility = View.GONE
        mobileEdit.visibility = View.GONE


        // Load the string arrays into ArrayLists
        val optionsArr: Array<out String> = resources.getStringArray(R.array.np_statusOption)
        val statusID: Array<out String> = resources.getStringArray(R.array.np_statusID)
        val optionsList: ArrayList<String> = ArrayList(optionsArr.toList())



        val tt_optionsArr: Array<out String> = resources.getStringArray(R.array.np_statusttOption)
        val op_statusID: Array<out String> = resources.getStringArray(R.array.np_statusttID)
        val tt_optionsList: ArrayList<String> = ArrayList(tt_optionsArr.toList())
        oprListText.visibility = View.GONE


        // Build the option-to-code map using the matching position
        for (i in optionsArr.indices) {
            val option = optionsArr[i]
            val code = statusID[i]
            optionCodes!![option] = code
        }

        // Use the ArrayList for the spinner's adapter
        val statusAdapter = StatusSpinnerAdapter(
            this, R.layout.np_listview_raw, R.id.desc, optionsList)
        statusSpinner!!.adapter = statusAdapter

        // Transaction type options share the same option-to-code map
        for (i in tt_optionsArr.indices) {
            val option = tt_optionsArr[i]
            val code = op_statusID[i]
            optionCodes!![option] = code
        }
        val statusttAdapter = StatusSpinnerAdapter(
            this, R.layout.np_listview_raw, R.id.desc, tt_optionsList)
        trnTypeSpinner!!.adapter = statusttAdapter

        // get current date time with Calendar()
        val cal = Calendar.getInstance()
        // Calendar.MONTH is 0-based, so adding 1 stores a 1-based month. The to-date starts equal
        // to the from-date.
        fromYear = cal[Calendar.YEAR]
        fromMonth = cal[Calendar.MONTH] + 1
        fromDay = cal[Calendar.DAY_OF_MONTH]
        toDay = fromDay
        toYear = fromYear
        toMonth = fromMonth
        // These values only cover the time before the first press. The button handler re-reads
        // both fields' text.
        fromDateText = "" + fromDay + "/" + fromMonth + "/" + fromYear
        toDateText = "" + toDay + "/" + toMonth + "/" + toYear
        defaultDate = "" + fromDay + "/" + fromMonth + "/" + fromYear
        dateFromEdit.text = defaultDate
        dateToEdit.text = defaultDate
        dateFromEdit.setOnClickListener(View.OnClickListener {
            // The picker opens at the currently stored from-date, and the month is converted back
            // to 0-based for DatePickerDialog.
            val dp = DatePickerDialog(
                this@NPAEPSReport,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    fromDay = dayOfMonth
                    fromMonth = monthOfYear + 1
                    fromYear = year
                    dateFromEdit.text = "" + fromDay + "/" + fromMonth + "/" + fromYear
                },
                fromYear,
                fromMonth - 1,
                fromDay
            )
            dp.show()
        })
        dateToEdit.setOnClickListener(View.OnClickListener {
            // Works like the from-date picker, but updates the to-date fields. Nothing checks that
            // the to-date falls on or after the from-date.
            val dp = DatePickerDialog(
                this@NPAEPSReport,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    toDay = dayOfMonth
                    toMonth = monthOfYear + 1
                    toYear = year
                    dateToEdit.text = "" + toDay + "/" + toMonth + "/" + toYear
                },
                toYear,
                toMonth - 1,
                toDay
            )
            dp.show()
        })
        walletReportButton.setOnClickListener(View.OnClickListener {
            // Check if a status is selected
            if (statusSpinner!!.selectedItemPosition < 0) {
                val errorText = statusSpinner!!.getChildAt(0) as TextView
                errorText.error = resources.getString(R.string.plsselectstatusoption)
                statusSpinner!!.requestFocus()
                return@OnClickListener
            }
            val selectedOption = statusSpinner!!.selectedItem.toString()
            // The code is looked up by the displayed text, not by position.
            statusCode = optionCodes!![selectedOption]
            fromDateText = dateFromEdit.text.toString()
            toDateText = dateToEdit.text.toString()
            val mobileText = mobileEdit.text.toString()
            val uidText = uidEdit.text.toString()
            val selectedttOption = trnTypeSpinner!!.selectedItem.toString()
            trnTypeCode = optionCodes!![selectedttOption]
            // Field values are joined into the tag string exactly as typed or shown, and the dates
            // go in the field's day/month/year form.
            val tagData =
            "<REQTYPE>NPWAAEPSTR</REQTYPE><FDT>" + fromDateText + "</FDT><TDT>" + toDateText + "</TDT><UIDVID>" +
                    uidText + "</UIDVID><CMOBNO>" + mobileText + "</CMOBNO><TT>" + trnTypeCode + "</TT><ST>" + statusCode + "</ST>"

            // The report is handled only through the callback. parseTransactions always returns
            // null, and that result is not used.
            callWebService(tagData, "NPWA_AEPSTransactionRep", "AppService.asmx", this@NPAEPSReport,
                object : ResponseCallback {
                    override fun onResponse(data: JSONObject) {
                        super.onResponse(data)
                        parseTransactions(data)
                    }
                })
        })
    }
}
