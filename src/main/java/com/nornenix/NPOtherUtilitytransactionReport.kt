/*
 * Builds and sends a transaction report request for one of two service kinds and opens the
 * matching results screen. onCreate sets reportType from the "pagenm" extra, fills the status
 * spinner and statusMap from two paired string arrays, sets both dates to today and loads cached
 * operators; if none are cached, it requests the service list, and parseServiceList writes it into
 * the local table. Tapping the operator text opens a dialog that lists operatorList and searches
 * the table, and onOperatorSelected stores the chosen code. The report button sends status, dates,
 * code and OU; parseTransactions then hands the rows to AppConfig and starts the next screen.
 * reportType must be set before any table access, because operatorTable depends on it.
 */
package com.nornenix

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.adapter.OperatorSelectListener
import com.nornenix.adapter.ServiceLogoAdapter
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.ServiceItem
import com.nornenix.network.ResponseCallback
import java.util.Arrays
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transaction report screen for the utility (OU 0) and other-utility (OU 1) services: the user picks
 * a status, a date range and an operator, and the results open in NPSerreport or NPOtherSerreport.
 */
class NPOtherUtilitytransactionReport : MainActivity(), OperatorSelectListener {
    var statusSpinner: Spinner? = null
    var fromDate: String? = null
    var toDate: String? = null
    /**
     * fromMonth and toMonth hold 1-based months. The date pickers get month - 1 to convert back to
     * the zero-based months that DatePickerDialog expects.
     */
    var fromYear = 0
    var toYear = 0
    var toMonth = 0
    var toDay = 0
    var fromMonth = 0
    var fromDay = 0
    /**
     * Today's date as "day/month/year", without zero padding. It is shown in both date fields at
     * start.
     */
    private var defaultDate: String? = null
    /**
     * Stays empty until an operator is chosen in the dialog, and is sent as it stands in the
     * SERCODE element.
     */
    var selectedSerCode = ""
    /**
     * Starts at "-1" and is replaced from statusMap when the report is requested. The lookup gives
     * null if the spinner label is not a key.
     */
    var selectedStatusId: String? = "-1"
    /**
     * A new Dialog is created on each tap of the operator text. onOperatorSelected dismisses it
     * with !!, so a selection arriving before any dialog exists would throw.
     */
    private var operatorDialog: Dialog? = null
    lateinit var operatorTextView: TextView
    /**
     * Set to an empty list in onCreate. loadServicesFromDb replaces it only when it finds at least
     * one row with ubServices 1, so otherwise it keeps its previous contents.
     */
    private var operatorList: ArrayList<ServiceItem>? = null
    lateinit var operatorAdapter: ServiceLogoAdapter
    /**
     * Points at the RecyclerView of the most recently opened dialog, which showOperatorList fills.
     */
    private var operatorRecyclerView: RecyclerView? = null
    /**
     * 0 or 1, taken from the "pagenm" extra, and 0 when the extra is absent. It also selects the
     * table and is sent as OU.
     */
    var reportType = 0
    /**
     * Always empty; it is passed on as the "page_type" extra.
     */
    private val pageType = ""
    /**
     * Maps each spinner label to the status id at the same index of np_statusID.
     */
    var statusMap: HashMap<String, String>? = null
    private val serviceList: ArrayList<ServiceItem> = ArrayList()
    val dbHelper: ReportDatabase

    // The cached operators of the report's kind: the utility billers (OU 0) or the other-utility ones.
    private val operatorTable
        get() = if (reportType == 0) dbHelper.operatorTableName else dbHelper.otherServiceListTableName

    init {
        // The database name is "NP" followed by AppConfig.appName.
        dbHelper = ReportDatabase(this, "NP" + AppConfig.appName, null, AppConfig.dbVersion)
    }

    /**
     * Rebinds the current dialog's RecyclerView to a new adapter over the given list. An empty
     * list changes nothing, so the earlier rows stay visible. It relies on operatorRecyclerView
     * having been set by showOperatorDialog.
     */
    private fun showOperatorList(operatorlist: ArrayList<ServiceItem>) {
        if (operatorlist.size > 0) {
            operatorAdapter = ServiceLogoAdapter(
                this@NPOtherUtilitytransactionReport,
                operatorlist, "Report"
            )
            operatorRecyclerView!!.layoutManager =
                LinearLayoutManager(this@NPOtherUtilitytransactionReport)
            operatorRecyclerView!!.itemAnimator = DefaultItemAnimator()
            operatorRecyclerView!!.adapter = operatorAdapter
        }
    }

    /**
     * Always returns null. A non-empty result is handed on through AppConfig.setServiceList and
     * the next screen instead.
     */
    private fun parseTransactions(jsonObject: JSONObject): ArrayList<ServiceItem>? {
        try {
            // STCODE 0 means success. Any other code shows STMSG as the error text. A missing or
            // non-numeric STCODE throws and ends in the parsing-error alert.
            val stcode = jsonObject.getInt("STCODE")
            if (stcode == 0) {
                serviceList.clear()
                val stmsg = jsonObject.get("STMSG")
                // STMSG may be an array of rows or a single object, and both shapes give the same
                // ServiceItem fields.
                if (stmsg is JSONArray) {
                    val data = jsonObject.getJSONArray("STMSG")
                    val jarrey = data.length()
                    for (i in 0 until jarrey) {
                        val jdata = data.getJSONObject(i)
                        val data1 = ServiceItem()
                        data1.transactionId = jdata.getString("TRNNO")
                        data1.transactionDate = jdata.getString("TRNDATE")
                        data1.serviceId = jdata.getString("SERID")
                        data1.providerId = jdata.getString("PROID")
                        data1.serviceName = jdata.getString("SERNAME")
                        data1.serviceType = jdata.getString("SERTYPE")
                        data1.customerNo = jdata.getString("CUSTNO")
                        data1.amount = jdata.getString("AMT")
                        data1.operatorId = jdata.getString("OPRID")
                        data1.statusDescription = jdata.getString("STTDSC")
                        data1.statusMessage = jdata.getString("STTMSG")
                        // serviceList is a field, not a local; each response refills it.
                        serviceList.add(data1)
                    }
                } else {
                    val jdata = jsonObject.getJSONObject("STMSG")
                    val data1 = ServiceItem()
                    data1.transactionId = jdata.getString("TRNNO")
                    data1.transactionDate = jdata.getString("TRNDATE")
                    data1.serviceId = jdata.getString("SERID")
                    data1.providerId = jdata.getString("PROID")
                    data1.serviceName = jdata.getString("SERNAME")
                    data1.serviceType = jdata.getString("SERTYPE")
                    data1.customerNo = jdata.getString("CUSTNO")
                    data1.amount = jdata.getString("AMT")
                    data1.operatorId = jdata.getString("OPRID")
                    data1.statusDescription = jdata.getString("STTDSC")
                    data1.statusMessage = jdata.getString("STTMSG")
                    serviceList.add(data1)
                }
                // An empty STMSG array leaves serviceList empty, so no alert is shown and this
                // screen stays open.
                if (serviceList.size > 0) {
                    AppConfig.setServiceList(serviceList)
                    // reportType 0 opens NPSerreport, and any other value opens NPOtherSerreport.
                    val intent =
                        Intent(this@NPOtherUtilitytransactionReport, if (reportType == 0) NPSerreport::class.java else NPOtherSerreport::class.java)
                    intent.putExtra("page_type", pageType)
                    startActivity(intent)
                    overridePendingTransition(AnimRes.pull_in_right, AnimRes.push_out_left)
                    // finish removes this screen from the back stack once the results screen is
                    // started.
                    finish()
                }
            } else {
                showAlert(this, jsonObject.getString("STMSG"), R.drawable.nperror)
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any missing key or wrong JSON type in a row ends here, after the rows parsed so far
            // have been added to serviceList.
            showAlert(this, "Data Parsing Error", R.drawable.nperror)
        }
        return null
    }

    /**
     * Returns the UB-filtered operator list read back from the table, or null when STCODE is
     * non-zero or parsing throws.
     */
    private fun parseServiceList(response: JSONObject): ArrayList<ServiceItem>? {
        val services: ArrayList<ServiceItem> = ArrayList()
        try {
            val stcode = response.getInt("STCODE")
            if (stcode == 0) {
                val stmsg = response.get("STMSG")
                if (stmsg is JSONArray) {
                    val data = response.getJSONArray("STMSG")
                    val jarrey = data.length()
                    // Counts 1..length and reads index i - 1, so it visits indexes 0 to length -
                    // 1.
                    for (i in 1..jarrey) {
                        val jdata = data.getJSONObject(i - 1)
                        val s = ServiceItem()
                        s.serviceId = jdata.getString("SERID")
                        s.operatorId = jdata.getString("OPRID")
                        s.serviceMode = jdata.getString("SERMODE")
                        s.serviceName = jdata.getString("SERNAME")
                        s.serviceType = jdata.getString("SERTYPE")
                        s.smsCode = jdata.getString("SERCODE")
                        s.opeRemarks = jdata.getString("REM")
                        s.ubServices = jdata.getInt("UB")
                        services.add(s)
                    }
                } else {
                    val jdata = response.getJSONObject("STMSG")
                    val s = ServiceItem()
                    s.serviceId = jdata.getString("SERID")
                    s.operatorId = jdata.getString("OPRID")
                    s.serviceMode = jdata.getString("SERMODE")
                    s.serviceName = jdata.getString("SERNAME")
                    s.serviceType = jdata.getString("SERTYPE")
                    s.smsCode = jdata.getString("SERCODE")
                    s.opeRemarks = jdata.getString("REM")
                    s.ubServices = jdata.getInt("UB")
                    services.add(s)
                }
                // The table is cleared and refilled only when the response has rows, so an empty
                // array leaves the old cache in place.
                if (services.size > 0) {
                    dbHelper.clearTable(operatorTable)
                    dbHelper.insertOperators(operatorTable, services)
                }

                // Reading back through loadServicesFromDb applies the same ubServices == 1 filter
                // as the cached path. A response with no such rows returns the earlier
                // operatorList rather than null.
                return loadServicesFromDb()
            } else {
                // Returning null makes the caller in onCreate show its own "Empty Data" alert
                // after this one.
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
                return null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Reads every row of operatorTable and keeps only those whose ubServices column is 1. It
     * returns the operatorList field, not the local list, so when nothing matches it returns
     * whatever operatorList held before; in onCreate that is the empty list set there.
     */
    private fun loadServicesFromDb(): ArrayList<ServiceItem>? {
        val services: ArrayList<ServiceItem>
        var cursor: Cursor? = null
        try {
            cursor = dbHelper.executeRawQuery("Select * From " + operatorTable)
            services = ArrayList()
            if (cursor != null && cursor.count > 0) {
                // The count > 0 check guarantees that moveToFirst lands on a row, so the do-while
                // can read it before advancing.
                cursor.moveToFirst()
                do {
                    val serviceId = cursor.getString(
                        cursor.getColumnIndex(dbHelper.serviceIdColumn)
                    )
                    val serviceName = cursor.getString(
                        cursor.getColumnIndex(dbHelper.serviceNameColumn)
                    )
                    val serviceCode = cursor.getString(
                        cursor.getColumnIndex(dbHelper.smsCodeColumn)
                    )
                    val o1 = ServiceItem()
                    o1.serviceId = serviceId
                    o1.serviceName = serviceName
                    o1.smsCode = serviceCode
                    o1.serviceMode =
                        cursor.getString(cursor.getColumnIndex(dbHelper.serviceModeColumn))
                    o1.ubServices = cursor.getInt(cursor.getColumnIndex(dbHelper.ubServicesColumn))

                    // Rows with any other UB value are dropped. For example, a table of three rows
                    // with UB 1, 0, 1 yields two operators.
                    if (o1.ubServices == 1) {
                        services.add(o1)
                    }
                } while (cursor.moveToNext())

                if (services.size > 0) {
                    operatorList = services
                }
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        } finally {
            // Runs on both success and exception, closing the cursor and then the helper after
            // each query.
            cursor?.close()
            dbHelper.close()
        }

        return operatorList
    }

    /**
     * Builds a fresh dialog on each call and points operatorRecyclerView at its list. It shows
     * operatorList, or a "no operator" text when the list is empty, and attaches a search box that
     * queries the table.
     */
    private fun showOperatorDialog(operatorTxt: TextView) {
        operatorDialog =
            Dialog(this@NPOtherUtilitytransactionReport, R.style.NPDialogSlideAnim)
        operatorDialog!!.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay above it.
        operatorDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        operatorDialog!!.setContentView(R.layout.select_opertor)
        operatorDialog!!.setCancelable(true)

        val operatorEditTxt: EditText = operatorDialog!!.findViewById(R.id.dialog_et_operator)
        // Assigning the field here makes later showOperatorList calls, such as those from search,
        // fill this dialog's list.
        operatorRecyclerView = operatorDialog!!.findViewById(R.id.dialog_operator)
        val noOperatorTxt: TextView = operatorDialog!!.findViewById(R.id.dialog_et_nooperator)

        operatorEditTxt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Only text of 3 or more characters runs a query. For example, "ab" leaves the list
            // unchanged, while "abc" searches for names containing "abc". Search results are not
            // filtered by ubServices, unlike the initial list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = s.toString()
                Log.d("text", "" + text)
                val textlength = text.length
                if (operatorEditTxt != null) {
                    if (text.length >= 3) {
                        var cursor: Cursor? = null

                        try {
                            // Quotes in the search text are doubled so they stay inside the SQL literal
                            cursor = dbHelper.executeRawQuery(
                                "Select * From " + operatorTable + " Where " + dbHelper.serviceNameColumn.toString() + " like '%" + s.toString().replace("'", "''") + "%'"
                            )
                            val opListTmp = ArrayList<ServiceItem>()

                            if (cursor!=null && cursor.count > 0) {
                                cursor.moveToFirst()
                                do {
                                    val serviceId = cursor.getString(
                                        cursor.getColumnIndex(dbHelper.serviceIdColumn)
                                    )
                                    val serviceName = cursor.getString(
                                        cursor.getColumnIndex(dbHelper.serviceNameColumn)
                                    )
                                    val serviceCode = cursor.getString(
                                        cursor.getColumnIndex(dbHelper.smsCodeColumn)
                                    )
                                    val o1 = ServiceItem()
                                    o1.serviceId = serviceId
                                    o1.serviceName = serviceName
                                    o1.smsCode = serviceCode
                                    o1.serviceMode =
                                        cursor.getString(cursor.getColumnIndex(dbHelper.serviceModeColumn))
                                    o1.ubServices = cursor.getInt(cursor.getColumnIndex(dbHelper.ubServicesColumn))

                                    opListTmp.add(o1)
                                } while (cursor.moveToNext())

                                if (opListTmp.size > 0) {
                                    showOperatorList(opListTmp)
                                }
                            } else {
                                showAlert(
                                    this@NPOtherUtilitytransactionReport,
                                    "Operator Not Found,Please try after sometime or Invalid Operator Character",
                                    R.drawable.nperror
                                )
                            }
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        } finally {
                            cursor?.close()
                            dbHelper.close()
                        }


                    } else if (textlength == 0) {
                        // Clearing the box restores the full cached list. The !! throws if
                        // operatorList is null, and no try/catch surrounds it here.
                        showOperatorList(operatorList!!)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {

                // Repeats the restore on empty text after each edit, and catches any exception
                // from showOperatorList or a null operatorList.
                if (operatorEditTxt.text.toString() == "") {
                    try {
                        showOperatorList(operatorList!!)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        })

        // The dialog opens with the soft keyboard hidden.
        operatorDialog!!.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        // operatorList is non-null here because onCreate assigns it before any click can reach
        // this method.
        if (operatorList!!.size > 0) {
            operatorAdapter = ServiceLogoAdapter(
                this@NPOtherUtilitytransactionReport,
                operatorList!!, "Report"
            )
            operatorRecyclerView!!.layoutManager =
                LinearLayoutManager(this@NPOtherUtilitytransactionReport)
            operatorRecyclerView!!.itemAnimator = DefaultItemAnimator()
            operatorRecyclerView!!.adapter = operatorAdapter
        } else {
            // With no cached operators the search box is hidden, so the user sees only the
            // no-operator message.
            operatorEditTxt.visibility = View.GONE
            noOperatorTxt.visibility = View.VISIBLE
        }
        operatorDialog!!.show()
    }

    override fun onBackPressed() {
        // After the default back handling, the code starts NPReportList with the
        // slide-in-from-left animation.
        super.onBackPressed()
        startActivity(
            Intent(
                this@NPOtherUtilitytransactionReport,
                NPReportList::class.java
            )
        )
        overridePendingTransition(
            AnimRes.pull_in_left,
            AnimRes.push_out_right
        )
    }

    /**
     * Listener callback that runs the interface's default implementation, closes the dialog and
     * stores the code sent as SERCODE. The operator name is shown in place of the prompt.
     */
    override fun onOperatorSelected(sercode: String, sernm: String) {
        super<OperatorSelectListener>.onOperatorSelected(sercode, sernm)
        operatorDialog!!.dismiss()
        selectedSerCode = sercode
        operatorTextView.text = sernm
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_npwallet_report)

        val colorDrawable =
            ColorDrawable(Color.parseColor(AppConfig.colour))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        statusMap = HashMap()
        operatorList = ArrayList()
        // reportType has to be set here, before loadServicesFromDb below, because operatorTable
        // chooses its table from it.
        if (intent.hasExtra("pagenm")) {
            val pagename = intent.getStringExtra("pagenm")!!
            // Any page name other than the utilityreport string gives reportType 1.
            if (pagename == resources.getString(R.string.utilityreport)) {
                reportType = 0
            } else {
                reportType = 1
            }
        }

        statusSpinner = findViewById(R.id.wallet_status)
        val fromDateTxt: TextView = findViewById(R.id.setwalletFromdate)
        val toDateTxt: TextView = findViewById(R.id.setwalletTodate)
        operatorTextView = findViewById(R.id.txt_oprlist)
        val btnReport: Button = findViewById(R.id.btn_walletreport)
        val mobileEditTxt: EditText = findViewById(R.id.mobileno)
        val operatorLinear: LinearLayout = findViewById(R.id.ll_opr)
        // This screen uses the operator row instead of the mobile number field.
        operatorLinear.visibility = View.VISIBLE
        mobileEditTxt.visibility = View.GONE
        val statusName = resources.getStringArray(R.array.np_statusOption)
        val statusId = resources.getStringArray(R.array.np_statusID)
        // Copies the labels into a mutable list for the spinner adapter.
        val statusList = ArrayList(Arrays.asList(*statusName))

        operatorTextView.setOnClickListener {
            showOperatorDialog(operatorTextView)
        }


        // The two arrays are paired by index. statusId must be at least as long as statusName, or
        // this loop throws.
        for (i in statusName.indices) {
            statusMap!![statusName[i]] = statusId[i]
        }
        val spinerAdapter =
            StatusSpinnerAdapter(
                this@NPOtherUtilitytransactionReport,
                R.layout.np_listview_raw,
                R.id.desc,
                statusList
            )
        statusSpinner!!.adapter = spinerAdapter
        val c = Calendar.getInstance()
        fromYear = c[Calendar.YEAR]
        fromMonth = c[Calendar.MONTH]
        // Calendar.MONTH is zero-based, so 1 is added for display and for the request text.
        fromMonth = fromMonth + 1
        fromDay = c[Calendar.DAY_OF_MONTH]
        toYear = fromYear
        toMonth = fromMonth
        toDay = fromDay
        // These initial values are overwritten from the text views when the report button is
        // pressed.
        fromDate = "$fromDay/$fromMonth/$fromYear"
        toDate = "$toDay/$toMonth/$toYear"
        defaultDate = "$fromDay/$fromMonth/$fromYear"
        fromDateTxt.text = defaultDate
        toDateTxt.text = defaultDate
        fromDateTxt.setOnClickListener {
            // The picker opens on the last chosen from-date, and the choice replaces the text
            // shown in fromDateTxt.
            val datePickerDialog = DatePickerDialog(
                this@NPOtherUtilitytransactionReport,
                { view, year, monthOfYear, dayOfMonth ->
                    fromDay = dayOfMonth
                    fromMonth = monthOfYear + 1
                    fromYear = year
                    val dates1 =
                        "$fromDay/$fromMonth/$fromYear"
                    fromDateTxt.text = dates1
                },
                fromYear,
                fromMonth - 1,
                fromDay
            )
            datePickerDialog.show()
        }
        toDateTxt.setOnClickListener {
            // Works like the from-date picker but updates the to-date fields and text.
            val datePickerDialog = DatePickerDialog(
                this@NPOtherUtilitytransactionReport,
                { view, year, monthOfYear, dayOfMonth ->
                    toDay = dayOfMonth
                    toMonth = monthOfYear + 1
                    toYear = year
                    val dates1 = "$toDay/$toMonth/$toYear"
                    toDateTxt.text = dates1
                },
                toYear,
                toMonth - 1,
                toDay
            )
            datePickerDialog.show()
        }

        try {
            // The cache is checked first. Only when it yields no usable operators is the service
            // list requested over the network.
            val cachedOperators = loadServicesFromDb()
            // An empty cache shows an alert and then starts the fetch. A null result would throw
            // and be caught below.
            if (cachedOperators!!.size <= 0) {
                showAlert(this, "Operator Not Found,Please try after sometime or Invalid Operator Character", R.drawable.nperror)
                // OU carries reportType, so the request asks for the same kind of services that
                // operatorTable stores.
                val parameter = "<REQTYPE>NPWAGSL</REQTYPE><OU>" + reportType + "</OU>"
                callWebService(
                    parameter,
                    "NPWA_GetServiceList",
                    "AppService.asmx",
                    this@NPOtherUtilitytransactionReport,
                    object : ResponseCallback {
                        override fun onResponse(jsonObject: JSONObject) {
                            // Only a null result, from an error STCODE or a parse failure, leads
                            // to "Empty Data". A successful response with no UB 1 rows returns a
                            // list and shows nothing.
                            if (parseServiceList(jsonObject) == null) {
                                showAlert(
                                    this@NPOtherUtilitytransactionReport,
                                    "Empty Data",
                                    R.drawable.nperror
                                )
                            }
                        }
                    }
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        btnReport.setOnClickListener {
            // selectedItemPosition is below 0 only when the spinner has no selection. In that case
            // the error is attached to the spinner's first child view.
            if (statusSpinner!!.selectedItemPosition < 0) {
                val errorText =
                    statusSpinner!!.getChildAt(0) as TextView
                errorText.error =
                    getResources().getString(R.string.plsselectstatusoption)
                statusSpinner!!.requestFocus()
            } else {
                val status = statusSpinner!!.selectedItem.toString()
                // The visible label is turned back into its status id through statusMap.
                selectedStatusId = statusMap!![status]
                // The dates are read from the text views, so the request uses the same unpadded
                // day/month/year form that is shown.
                fromDate = fromDateTxt.text.toString()
                toDate = toDateTxt.text.toString()
                // Values are concatenated into XML elements as they are. For example, status id
                // "1" with no operator chosen gives "<ST>1</ST><SERCODE></SERCODE>".
                val parameter = "<REQTYPE>NPWAUBTR</REQTYPE>" +
                        "<FDT>" + fromDate + "</FDT>" +
                        "<TDT>" + toDate + "</TDT>" +
                        "<ST>" + selectedStatusId + "</ST>" +
                        "<SERCODE>" + selectedSerCode + "</SERCODE>" +
                        "<OU>" + reportType + "</OU>"

                callWebService(
                    parameter,
                    "NPWA_UBTransactionRep",
                    "AppService.asmx",
                    this@NPOtherUtilitytransactionReport,
                    object : ResponseCallback {
                        override fun onResponse(jsonObject: JSONObject) {
                            // Runs the callback interface's default handling before parsing.
                            super.onResponse(jsonObject)
                            // The return value is ignored. Navigation to the results screen
                            // happens inside parseTransactions.
                            parseTransactions(jsonObject)
                        }
                    }
                )
            }
        }
    }
}
