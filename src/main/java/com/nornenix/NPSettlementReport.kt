/*
 * Collects a from date, a to date and a status, sends them through callWebService as a tagged
 * request string, and turns the reply into settlement rows. onCreate fills statusMap from two
 * parallel string arrays, starts both dates at today, and wires two date pickers that write into
 * the displayed date texts. The report button reads those texts back, maps the chosen status name
 * to its ID and passes the reply to parseSettlements. parseSettlements stores the rows in
 * AppConfig and moves on to NPSettlementrptlist, or shows either the server's message or a parsing
 * alert.
 */
package com.nornenix

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.WalletReportItem
import com.nornenix.network.ResponseCallback
import java.util.Arrays
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

open class NPSettlementReport : MainActivity() {
    var statusSpinner: Spinner? = null
        private set
    /**
     * Maps each status label to the ID at the same index in np_statusID; if a label appears twice,
     * the later ID wins.
     */
    var statusMap: HashMap<String,String>? = HashMap()
        private set
    var statusId: String?=null
    /**
     * The month fields hold 1 to 12, while DatePickerDialog takes and returns 0 to 11, so every
     * hand-off adds or subtracts one.
     */
    var fromYear = 0
    var fromMonth = 0
    var fromDay = 0
    var toDay = 0
    var toYear = 0
    var toMonth = 0
    /**
     * Both fromDate and toDate are reassigned from the displayed date texts on every report tap,
     * just before they are sent.
     */
    var fromDate: String?=null
    var toDate: String?=null
    /**
     * Cleared only when a reply with STCODE 0 arrives, then refilled from that reply.
     */
    private val settlementList =
        ArrayList<WalletReportItem>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_npwallet_report)
        val color = Color.parseColor(AppConfig.getColour())
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        statusSpinner =
            findViewById<View>(R.id.wallet_status) as Spinner

        val setpermissionfromdate =
            findViewById<View>(R.id.setwalletFromdate) as TextView
        val setpermissiontodate =
            findViewById<View>(R.id.setwalletTodate) as TextView
        val requestReport =
            findViewById<View>(R.id.btn_walletreport) as Button
        val et_mobile =
            findViewById<View>(R.id.mobileno) as EditText
        if (statusSpinner !=null){
            statusSpinner!!.setVisibility(View.VISIBLE)
        }
        // The mobile number field of the layout is hidden on this screen, and its value is never
        // read.
        et_mobile.setVisibility(View.GONE)
        val status = resources.getStringArray(R.array.np_statusOption)
        val statusID = resources.getStringArray(R.array.np_statusID)
        val statusList1 = ArrayList<String>(Arrays.asList(*status))
        // np_statusID needs at least as many entries as np_statusOption, or the indexing here
        // throws ArrayIndexOutOfBoundsException.
        for (l in status.indices) {
            statusMap!!.put(status[l], statusID[l])
        }
        val statusSpinnerAdapter =
            StatusSpinnerAdapter(
                this@NPSettlementReport,
                R.layout.np_listview_raw,
                R.id.desc,
                statusList1
            )
        statusSpinner!!.setAdapter(statusSpinnerAdapter)
        // Calendar.MONTH counts from 0, hence the +1. The text is not padded: day 5 of the third
        // month shows as "5/3/" followed by the year.
        val c = Calendar.getInstance()
        fromYear = c[Calendar.YEAR]
        fromMonth = c[Calendar.MONTH] + 1
        fromDay = c[Calendar.DAY_OF_MONTH]
        toYear = fromYear
        toMonth = fromMonth
        toDay = fromDay
        fromDate = "$fromDay/$fromMonth/$fromYear"
        toDate = "$toDay/$toMonth/$toYear"
        val mDate = "$fromDay/$fromMonth/$fromYear"
        setpermissionfromdate.text = mDate
        setpermissiontodate.text = mDate

        setpermissionfromdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The dialog opens on the stored from date, with its month turned back to 0-based.
                // Choosing a date updates only the from fields and the displayed text; the to date
                // is left as it is.
                val datePickerDialog = DatePickerDialog(
                    this@NPSettlementReport,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                            fromDay = dayOfMonth
                            fromMonth = 1 + month
                            fromYear = year
                            val mDate =
                                "$fromDay/$fromMonth/$fromYear"
                            setpermissionfromdate.text = mDate
                        }
                    },
                    fromYear,
                    fromMonth - 1,
                    fromDay
                )
                datePickerDialog.show()
            }
        })

        setpermissiontodate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Mirrors the from-date picker, but works on the to fields and the to text.
                val datePickerDialog = DatePickerDialog(
                    this@NPSettlementReport,
                    object : DatePickerDialog.OnDateSetListener {
                        override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                            toDay = dayOfMonth
                            toMonth = 1 + month
                            toYear = year
                            val mDate =
                                "$toDay/$toMonth/$toYear"
                            setpermissiontodate.text = mDate
                        }
                    },
                    toYear,
                    toMonth - 1,
                    toDay
                )
                datePickerDialog.show()
            }
        })
        requestReport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                fromDate = setpermissionfromdate.text.toString()
                toDate = setpermissiontodate.text.toString()
                // Spinner reports AdapterView.INVALID_POSITION (-1) when nothing is selected. The
                // error is then set on the spinner's first child view, which is cast to TextView.
                if (statusSpinner!!.selectedItemPosition < 0) {
                    val errorText =
                        statusSpinner!!.getChildAt(0) as TextView
                    errorText.error =
                        resources.getString(R.string.plsselectstatusoption)
                    statusSpinner!!.requestFocus()
                    return
                }
                val statusName = statusSpinner!!.selectedItem.toString()
                statusId = statusMap!![statusName]
                assert(statusId != null)
                // Dates go in exactly as displayed, in unpadded day/month/year form, and ST
                // carries the ID that np_statusID gives for the selected label.
                val params =
                    "<REQTYPE>NPWAAEPSFSR</REQTYPE><FDT>" + fromDate + "</FDT><TDT>" + toDate + "</TDT><ST>" + statusId + "</ST>"
                callWebService(
                    params,
                    "NPWA_AEPSFundSettlementRep",
                    "AppService.asmx",
                    this@NPSettlementReport,
                    object : ResponseCallback {
                        // The interface's own onResponse runs first, then the reply is parsed.
                        override fun onResponse(jsonObject: JSONObject) {
                            super.onResponse(jsonObject)
                            parseSettlements(jsonObject)
                        }
                    })
            }
        })
    }

    /**
     * An STCODE of 0 means STMSG holds the rows, either as an array of records or as one record
     * object; any other code shows STMSG as the error text. Each record must supply eleven string
     * fields, STLID through BRNO. The return value is null on every path, and results leave
     * through AppConfig and the started activity.
     */
    private fun parseSettlements(jsonObject: JSONObject): ArrayList<WalletReportItem>? {
        try {
            val status = jsonObject.getInt("STCODE")
            if (status == 0) {
                settlementList.clear()
                // A missing STMSG makes get throw. Anything that is not a JSONArray falls to the
                // else branch, where getJSONObject throws unless it is an object, so a plain
                // string there ends as "Data Parsing Error".
                if (jsonObject.get("STMSG") is JSONArray) {
                    val data = jsonObject.getJSONArray("STMSG")
                    var i = 0
                    val size = data.length()
                    while (i < size) {
                        val obj = data.getJSONObject(i)
                        val item = WalletReportItem()
                        item.setTransactionId(
                            obj.getString("STLID")
                        )
                        item.setDate(
                            obj.getString("TRNDATE")
                        )
                        item.setAccountNo(
                            obj.getString("ACNO")
                        )
                        item.setAmount(
                            obj.getString("AMT")
                        )
                        item.setBankName(
                            obj.getString("BKNM")
                        )
                        item
                            .setStatus(obj.getString("STATUS"))
                        item
                            .setMessage(
                                obj.getString("STATUSMSG")
                            )
                        item
                            .setTransferMode(
                                obj.getString("TRNMODE")
                            )
                        item
                            .setCharge(obj.getString("CHG"))
                        item
                            .setIfsc(obj.getString("IFSC"))
                        item
                            .setBankRefNo(obj.getString("BRNO"))
                        // A missing key in any record throws and lands in the catch below. Rows
                        // added before that point are dropped by the next response.
                        settlementList.add(item)
                        i++
                    }
                } else {
                    // A single record object yields a one-row list.
                    val obj = jsonObject.getJSONObject("STMSG")
                    val item = WalletReportItem()
                    item.setTransactionId(
                        obj.getString("STLID")
                    )
                    item.setDate(
                        obj.getString("TRNDATE")
                    )
                    item.setAccountNo(
                        obj.getString("ACNO")
                    )
                    item.setAmount(
                        obj.getString("AMT")
                    )
                    item.setBankName(
                        obj.getString("BKNM")
                    )
                    item
                        .setStatus(obj.getString("STATUS"))
                    item
                        .setMessage(obj.getString("STATUSMSG"))
                    item
                        .setTransferMode(obj.getString("TRNMODE"))
                    item
                        .setCharge(obj.getString("CHG"))
                    item
                        .setIfsc(obj.getString("IFSC"))
                    item
                        .setBankRefNo(obj.getString("BRNO"))
                    settlementList.add(item)
                }
                // An empty array leads to no navigation and no alert, so the screen stays as it
                // is.
                if (settlementList.size > 0) {
                    AppConfig.setWalletReportItems(settlementList)
                    startActivity(
                        Intent(
                            this@NPSettlementReport,
                            NPSettlementrptlist::class.java
                        )
                    )
                    overridePendingTransition(
                        R.anim.pull_in_right, R.anim.push_out_left
                    )
                    // The report screen is closed once the list screen has been started.
                    finish()
                }
            } else {
                showAlert(this, jsonObject.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
        return null
    }

    /**
     * After the default back handling, this opens NPReportList with a slide-from-left transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@NPSettlementReport, NPReportList::class.java))
        overridePendingTransition(
            R.anim.pull_in_left, R.anim.push_out_right
        )
    }
}
