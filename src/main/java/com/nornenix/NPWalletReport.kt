/*
 * Lets the user pick a from and to date, a status and a customer mobile number, sends them to a
 * remote report service, and turns the reply into wallet report items. onCreate fills the status
 * spinner, builds a map from each status's display text to its code, shows today in both date
 * labels and wires date pickers that update the date fields and labels. The report button reads
 * the labels, looks up the status code and sends a tagged request through callWebService. Its
 * callback passes the JSON to handleReport, which stores the parsed items in AppConfig and opens
 * NPWalletrptlist when at least one item was found.
 */
package com.nornenix

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.WalletReportItem
import com.nornenix.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.Arrays
import java.util.Calendar

class NPWalletReport : MainActivity() {
    /**
     * The month fields hold 1-based months (January is 1), while Calendar and DatePickerDialog use
     * 0-based months, so every conversion adds or subtracts 1.
     */
    var fromYear: Int = 0
    var fromMonth: Int = 0
    var fromDay: Int = 0
    var toYear: Int = 0
    var toMonth: Int = 0
    var toDay: Int = 0

    var selectedStatus: String? = null
    /**
     * Maps the status text shown in the spinner to the code sent in the ST tag.
     */
    var statusMap: HashMap<String, String>? = null

    var statusSpinner: Spinner? = null

    private var currentDate: String? = null
    var fromDate: String? = null
    var toDate: String? = null

    /**
     * Filled by handleReport and handed to AppConfig before the list screen opens.
     */
    private val transactions = ArrayList<WalletReportItem>()

    /**
     * After the default back handling, opens NPReportList with a slide-in-from-left transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@NPWalletReport, NPReportList::class.java))
        this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_npwallet_report)

        // Color.parseColor throws IllegalArgumentException if the configured colour string is not
        // in a format it accepts.
        val rptcolor = ColorDrawable(Color.parseColor(AppConfig.getColour()))
        supportActionBar!!.setBackgroundDrawable(rptcolor)



        statusMap = HashMap()

        statusSpinner = findViewById<View>(R.id.wallet_status) as Spinner
        val ToDate = findViewById<View>(R.id.setwalletTodate) as TextView
        val FromDate = findViewById<View>(R.id.setwalletFromdate) as TextView
        val txtCustomrno = findViewById<View>(R.id.mobileno) as EditText
        val btnStatus = findViewById<View>(R.id.btn_walletreport) as Button

        val statusOptions = resources.getStringArray(R.array.np_statusOption)
        val statusValues = resources.getStringArray(R.array.np_statusID)


        // Copies the options into a mutable ArrayList for the adapter.
        val statusOptionList = ArrayList(Arrays.asList(*statusOptions))

        // Pairs options and codes by index, so np_statusID needs at least as many entries as
        // np_statusOption or statusValues[i] throws; if two options share the same text, the later
        // code wins.
        for (i in statusOptions.indices) {
            val key = statusOptions[i]
            val value = statusValues[i]
            statusMap!![key] = value
        }


        val adp = StatusSpinnerAdapter(this@NPWalletReport, R.layout.np_listview_raw, R.id.desc, statusOptionList)
        statusSpinner!!.adapter = adp

        val cal = Calendar.getInstance()

        fromYear = cal.get(Calendar.YEAR)
        // Calendar.MONTH is 0-based, so day 7 with month index 0 in year Y is stored as month 1
        // and formatted below as "7/1/Y", with no zero padding.
        fromMonth = cal.get(Calendar.MONTH) + 1
        fromDay = cal.get(Calendar.DAY_OF_MONTH)
        toDay = fromDay
        toMonth = fromMonth
        toYear = fromYear
        fromDate = fromDay.toString() + "/" + fromMonth + "/" + fromYear
        toDate = toDay.toString() + "/" + toMonth + "/" + toYear
        currentDate = "$fromDay/$fromMonth/$fromYear"

        // Both labels start at today. The button sends the label text, not fromDate or toDate, so
        // the labels carry the chosen range.
        FromDate.text = currentDate
        ToDate.text = currentDate

        // Opens the picker on the current from date, with 1 taken off the month to go back to
        // 0-based.
        FromDate.setOnClickListener {
            // Launch Date Picker Dialog
            val dpd = DatePickerDialog(this@NPWalletReport,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                    fromDay = dayOfMonth
                    fromMonth = monthOfYear + 1
                    fromYear = year
                    FromDate.text = "$fromDay/$fromMonth/$fromYear"
                }, fromYear, fromMonth - 1, fromDay)
            dpd.show()
        }

        // Same as the from picker, but for the to date.
        ToDate.setOnClickListener {
            // Launch Date Picker Dialog
            val dpd = DatePickerDialog(this@NPWalletReport,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                    toDay = dayOfMonth
                    toMonth = monthOfYear + 1
                    toYear = year
                    ToDate.text = "$toDay/$toMonth/$toYear"
                }, toYear, toMonth - 1, toDay)
            dpd.show()
        }
        btnStatus.setOnClickListener {
            val i = statusSpinner!!.selectedItemPosition
            // A negative position means nothing is selected; the error is shown on the spinner's
            // first child view, which is cast to TextView.
            if (i < 0) {
                val errorText = statusSpinner!!.getChildAt(0) as TextView
                errorText.error = resources.getString(R.string.plsselectstatusoption)
                statusSpinner!!.requestFocus()
                return@setOnClickListener
            } else {
                val statusSelect: String = statusSpinner!!.selectedItem.toString()
                // Turns the selected display text into its status code through statusMap.
                selectedStatus = statusMap!![statusSelect]
                assert(selectedStatus != null)

                fromDate = FromDate!!.text.toString()
                toDate = ToDate!!.text.toString()
                // htmlEncode escapes characters such as < and &, so text typed into the number
                // field cannot break the tag structure of the request.
                val customerNo = TextUtils.htmlEncode(txtCustomrno!!.text.toString())

                val params = "<REQTYPE>NPWAEPPWTR</REQTYPE><FDT>$fromDate</FDT><TDT>$toDate</TDT><ST>$selectedStatus</ST><CMOBNO>$customerNo</CMOBNO>"
                // Sends the request to the NPWA_EPPWTransactionRep method of AppService.asmx; the
                // parsed reply arrives in onResponse.
                this.callWebService(params, "NPWA_EPPWTransactionRep", "AppService.asmx", this, object : ResponseCallback {
                    override fun onResponse(jsonObject: JSONObject) {
                        super.onResponse(jsonObject)
                        handleReport(jsonObject)
                    }
                })

            }
        }
    }

    /**
     * Reads STCODE. On 0, STMSG holds one or more transaction records; otherwise STMSG is error
     * text shown in an alert. Always returns null, so callers rely only on its side effects.
     */
    private fun handleReport(response: JSONObject): ArrayList<WalletReportItem>? {
        var thisAct = this

        try {
            // A missing or non-integer STCODE, or a missing field below, throws JSONException; the
            // catch block logs it and nothing else happens.
            val stCode = response.getInt("STCODE")
            if (stCode == 0) {
                // STMSG is a JSONArray when the reply has several rows and a single JSONObject
                // when it has one, so both shapes are parsed into the same fields.
                val check = response["STMSG"]
                if (check is JSONArray) {
                    val json = response.getJSONArray("STMSG")

                    var i = 0
                    val len = json.length()

                    while (i < len) {
                        val jsonObject = json.getJSONObject(i)

                        val wri_mod = WalletReportItem()
                        wri_mod.transactionId = jsonObject.getString("TRNID")
                        wri_mod.date = jsonObject.getString("TRNDATE")
                        wri_mod.accountNo = jsonObject.getString("CMOBNO")
                        wri_mod.amount = jsonObject.getString("AMT")
                        wri_mod.bankRefNo = jsonObject.getString("BRNO")
                        wri_mod.status = jsonObject.getString("STATUS")
                        wri_mod.message = jsonObject.getString("STATUSMSG")
                        transactions.add(wri_mod)
                        ++i
                    }
                } else {
                    val msg = response.getJSONObject("STMSG")

                    val wri_mod = WalletReportItem()
                    wri_mod.transactionId = msg.getString("TRNID")
                    wri_mod.date = msg.getString("TRNDATE")
                    wri_mod.accountNo = msg.getString("CMOBNO")
                    wri_mod.amount = msg.getString("AMT")
                    wri_mod.bankRefNo = msg.getString("BRNO")
                    wri_mod.status = msg.getString("STATUS")
                    wri_mod.message = msg.getString("STATUSMSG")
                    transactions.add(wri_mod)
                }


                // An empty array leaves the user on this screen with no message.
                if (transactions.size > 0) {
                    // NPWalletrptlist reads the items from AppConfig; finish removes this screen
                    // from the back stack.
                    AppConfig.setWalletReportItems(transactions)
                    startActivity(Intent(thisAct, NPWalletrptlist::class.java))
                    this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                    finish()
                }
            } else {
                val msg = response.getString("STMSG")
                showAlert(thisAct, msg, R.drawable.nperror)
            }

            return null
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }
}
