/*
 * Runs an Aadhaar-based banking form. The operator enters a customer's Aadhaar and mobile numbers,
 * picks a fingerprint device package and a bank, and then performs a cash withdrawal, balance
 * enquiry or mini statement. Control moves in a fixed order. The add-money button sends an RD
 * service INFO intent, and the first reply switches the form into confirm mode. The confirm button
 * sends INFO again, and that reply launches the CAPTURE intent. The captured PID data is wrapped
 * in JSON, base64-encoded and posted, and the server reply decides which dialog appears and
 * whether a receipt or statement is rendered in an off-screen WebView for printing. The fields
 * transactionMethod, bankIin, bankName2, amount2, pidData and firstCapture carry state between
 * these asynchronous steps, and each reset block returns them together to their starting values.
 */
package com.nornenix

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import c.c.a.a.c_2
import c.c.a.a.j.a_2
import com.nornenix.adapter.BankAdapter
import com.nornenix.adapter.StatusSpinnerAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.BankInfo
import com.nornenix.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Overrides showPleaseWait and dismissProgress, so every network call made here shows the custom
 * progress layout; the remaining state lives in the fields below.
 */
class NPAeps : MainActivity() {
    /**
     * Stays null until loadBankList receives a non-empty bank array; the bank-list click listener
     * dereferences it with !!.
     */
    var bankAdapter: BankAdapter? = null
    /**
     * Withdrawal amount in whole units, sent as AMT. It is parsed from walletAmount only when
     * Confirm is pressed, so the quick-amount buttons change the field but not this value until
     * then, and each reset sets it back to 0.
     */
    var amount2 = 0
    /**
     * Spinner positions for the three transaction types. The other two indices are 1 and 2.
     * selectTransactionType and the confirm checks compare sp_trntype's selected position against
     * these values, so they must follow the order of the np_statusttOption entries left after "All
     * Type" is removed: with 0, 1 and 2, the first remaining entry means cash withdrawal.
     */
    var cashWithdrawIndex = 0
    /**
     * Device labels shown in the npserviceOption spinner; the label at position i pairs with the
     * package at the same index of NPRDservicePackage.
     */
    private var deviceTypes: ArrayList<String> = ArrayList()
    /**
     * Replaced by a new dialog on every showPleaseWait call. dismissProgress must not run before
     * the first call, because the lateinit property would still be unset and reading it throws.
     */
    lateinit var waitDialog: ProgressDialog
    /**
     * Filled only by loadBankList and never cleared. It stays empty until the fetch succeeds, and
     * while it is empty both the add-money check and onDeviceInfoResult refuse to advance.
     */
    val banks: ArrayList<BankInfo> = ArrayList()
    /**
     * Package of the chosen RD service app, set by the device spinner listener and passed to
     * setPackage on both the INFO and the CAPTURE intents.
     */
    var servicePackage = ""
    /**
     * Distinct request codes let onActivityResult tell the device-info reply
     * (discoveryRequestCode) from the fingerprint-capture reply (captureRequestCode).
     */
    private val discoveryRequestCode = 7006
    private val captureRequestCode = 7000
    /**
     * Method code sent to the server, both in the query string and as the JSON Method field.
     * selectTransactionType sets "2" for cash withdrawal, "3" for balance enquiry and "4" for mini
     * statement, and every reset returns it to "2".
     */
    var transactionMethod = ""
    /**
     * IIN of the chosen bank, sent as BIN. For a withdrawal the confirm check needs this non-zero
     * and bankName2 non-empty, so the starting value alone never passes while bankName2 is still
     * empty.
     */
    var bankIin: Long = 608112
    var bankName2 = ""
    /**
     * PID XML returned by the capture app; onCaptureResult HTML-escapes it in place before sending
     * it as RDCI, and each reset clears it.
     */
    var pidData = ""
    /**
     * Amount field, bound in onCreate. It is lateinit, so every listener and reset that touches it
     * relies on onCreate having run first.
     */
    lateinit var walletAmount: EditText
    private var balanceEnquiryIndex = 1
    private var miniStatementIndex = 2
    /**
     * True while the form is in its first stage. onDeviceInfoResult switches the layout into
     * confirm mode only while this is true, and starts a fingerprint capture only once it is
     * false; every reset sets it back to true.
     */
    var firstCapture = true
    /**
     * Holds the WebView that renders a receipt or statement, from its creation until
     * onPageFinished sets this back to null.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.np_aeps)
        // Color.parseColor throws IllegalArgumentException unless AppConfig.getColour() returns a
        // colour string it accepts, such as "#RRGGBB". supportActionBar!! likewise requires the
        // theme to supply an action bar.
        val headerColor = Color.parseColor(AppConfig.getColour())
        val headerBackgroundDrawable = ColorDrawable(headerColor)
        supportActionBar!!.setBackgroundDrawable(headerBackgroundDrawable)

        val walletNumber = findViewById<EditText>(R.id.npet_walletmobile)
        walletAmount = findViewById(R.id.npet_walletamount)
        // Maps each device label to its RD service package. The two resource arrays are paired by
        // index, so NPRDservicePackage needs at least as many entries as NPRDserviceType, or the
        // filling loop throws ArrayIndexOutOfBoundsException.
        val txnStatus: MutableMap<String, String> = HashMap()
        val deviceType = resources.getStringArray(R.array.NPRDserviceType)
        val devicePackage = resources.getStringArray(R.array.NPRDservicePackage)
        deviceTypes = ArrayList(listOf(*deviceType))
        val statuses = resources.getStringArray(R.array.np_statusttOption)
        val statusList = ArrayList(listOf(*statuses))
        // ArrayList.remove with a String drops only the first "All Type" entry and does nothing if
        // there is none. The positions that cashWithdrawIndex and the other indices refer to are
        // counted after this removal.
        statusList.remove("All Type")
        for (index in deviceType.indices) {
            txnStatus[deviceType[index]] = devicePackage[index]
        }
        val typeAdapter2 = StatusSpinnerAdapter(
            this@NPAeps,
            R.layout.np_listview_raw,
            R.id.desc,
            deviceTypes
        )
        findViewById<Spinner>(R.id.npserviceOption).adapter = typeAdapter2
        val statusAdapter = StatusSpinnerAdapter(
            this@NPAeps,
            R.layout.np_listview_raw,
            R.id.desc,
            statusList
        )
        findViewById<Spinner>(R.id.sp_trntype).adapter = statusAdapter
        // Restores the device package saved by the device spinner listener. The preference is read
        // again on each pass, and if several packages match, the last matching index is the one
        // left selected.
        for (index in devicePackage.indices) {
            val preferences = getPreferences(MODE_PRIVATE).getString(getString(R.string.np_selectedservies), "")
            if (preferences.equals(devicePackage[index])) {
                findViewById<Spinner>(R.id.npserviceOption).setSelection(index)
            }
        }
        // When a suggestion is tapped, stores that bank's IIN and name and copies the name into
        // the field and the txnbank label. If the adapter is empty or the entry's bankName is
        // null, both texts are cleared but bankIin and bankName2 keep their previous values.
        findViewById<AutoCompleteTextView>(R.id.bankList).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                if (bankAdapter!!.count > 0) {
                    val txnType = bankAdapter!!.getItem(position)
                    if (txnType!!.bankName != null) {
                        bankIin = txnType.iin
                        bankName2 = txnType.bankName
                        findViewById<AutoCompleteTextView>(R.id.bankList).setText(bankName2)
                        findViewById<TextView>(R.id.txnbank).text = bankName2
                        return@OnItemClickListener
                    }
                }
                findViewById<AutoCompleteTextView>(R.id.bankList).setText("")
                findViewById<TextView>(R.id.txnbank).text = ""
            }
        // Android also calls onItemSelected when the spinner first lays out, so a selection
        // restored above sets servicePackage without any tap. Position 0 counts as no device
        // chosen, which matches the position-0 check in both button handlers.
        findViewById<Spinner>(R.id.npserviceOption).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    if (position > 0) {
                        val strName = findViewById<Spinner>(R.id.npserviceOption).selectedItem.toString()
                        val packageName = txnStatus[strName]
                        // The label comes from the same array that filled txnStatus, so the lookup
                        // finds a package as long as the two resource arrays line up; otherwise
                        // the !! throws.
                        servicePackage = packageName!!
                        // Saves the package in this activity's private preferences under
                        // np_selectedservies, so the next onCreate can restore the choice.
                        val sPref = getPreferences(MODE_PRIVATE) ?: return
                        val ed = sPref.edit()
                        ed.putString(getString(R.string.np_selectedservies), servicePackage)
                        ed.apply()
                    } else {
                        // Choosing position 0 only clears the txnbank label; servicePackage keeps
                        // the package chosen before.
                        findViewById<TextView>(R.id.txnbank).text = ""
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        val transactionTypeSpinner  = findViewById<Spinner>(R.id.sp_trntype)
        // Each selection, including the one Android reports when the spinner first lays out, goes
        // to selectTransactionType, which sets transactionMethod and shows or hides the amount and
        // bank views.
        transactionTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                selectTransactionType(position)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
        val buttonConfirm  = findViewById<Button>(R.id.buttonConfirm)
        // Second-stage handler, shown only after onDeviceInfoResult has switched to confirm mode.
        // The checks run in order, and the first failure shows an alert and stops: Aadhaar
        // present, device chosen, ten-character mobile number, a transaction type, both consents,
        // and, for a withdrawal, an amount, a positive amount2 and a chosen bank. When all pass it
        // sends INFO again, and because firstCapture is now false, that reply starts the capture.
        buttonConfirm.setOnClickListener {
            val inputWalletAmount = walletAmount.text.toString()
            // Only the assignment depends on the if. An empty field leaves amount2 at its previous
            // value, and the checks below still run. Anything that is not a whole number in Int
            // range, such as "12.5" or "99999999999", becomes 0, which the amount check refuses.
            if (inputWalletAmount.isNotEmpty()) amount2 =
                inputWalletAmount.toIntOrNull() ?: 0
                // Only emptiness is checked; the Aadhaar text is sent unchanged as UID.
                if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                    showAlert(
                            this@NPAeps,
                            resources.getString(R.string.plsenteraaharno),
                            R.drawable.nperror
                    )
                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                    return@setOnClickListener
                }
                if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                    showAlert(this@NPAeps, "Please Select Device Type", R.drawable.nperror)
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                    return@setOnClickListener
                }
                // Only the length is tested, so any ten characters pass: "9876543210" does, and so
                // does "98765-4321".
                if (findViewById<EditText>(R.id.npet_mobile).text.toString().isNotEmpty() &&
                        findViewById<EditText>(R.id.npet_mobile).text.toString().length == 10
                ) {
                    // A Spinner reports -1 when nothing is selected; any real position passes this
                    // check.
                    if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition <0) {
                        showAlert(this@NPAeps, "Please Select Action", R.drawable.nperror)
                        return@setOnClickListener
                    }

                    // Both consent boxes must be ticked on every attempt; the dialog callbacks
                    // after a successful reply tick them again for the next transaction.
                    if (findViewById<AppCompatCheckBox>(R.id.chkAgentConsent).isChecked == false) {
                        showAlert(
                            this@NPAeps,
                            "Please Accept Agent Consent.",
                            R.drawable.nperror
                        )
                        return@setOnClickListener
                    }
                    if (findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent).isChecked == false) {
                        showAlert(
                            this@NPAeps,
                            "Please Accept Customer Consent.",
                            R.drawable.nperror
                        )
                        return@setOnClickListener
                    }

                    // Only a cash withdrawal needs an amount and a bank at this point; balance
                    // enquiry and mini statement go straight on to the INFO intent.
                    if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition  ==
                            cashWithdrawIndex
                    ) {
                        var isAmount = false
                        // The field text is tested separately because amount2 keeps its old value
                        // when the field is empty. For example, "0" passes this test, but amount2
                        // becomes 0 and the next check refuses it.
                        if (walletAmount.text.toString().isEmpty()) {
                            isAmount = true
                        }
                        if (isAmount) {
                            showAlert(
                                this@NPAeps,
                                resources.getString(R.string.npplsenteramnt),
                                R.drawable.nperror
                            )
                            walletAmount.requestFocus()
                            return@setOnClickListener
                        }
                        if (amount2 <= 0) {
                            showAlert(
                                this@NPAeps,
                                resources.getString(R.string.npplsentercrectamnt),
                                R.drawable.nperror
                            )
                            walletAmount.requestFocus()
                            return@setOnClickListener
                        }
                        // bankName2 is set only by the bank-list click listener and cleared by
                        // every reset, so a bank name typed without picking a suggestion does not
                        // count.
                        if (bankName2 == "" || bankIin == 0L) {
                            showAlert(this@NPAeps, "Please Select Bank", R.drawable.nperror)
                            findViewById<View>(R.id.bankList).requestFocus()
                            return@setOnClickListener
                        }
                    }
                    // Asks the chosen RD service app for its device information through a chooser;
                    // the reply arrives in onActivityResult under discoveryRequestCode. An
                    // exception while starting the chooser is only printed.
                    try {
                        val intent = Intent()
                        intent.action = "in.gov.uidai.rdservice.fp.INFO"
                        intent.setPackage(servicePackage)
                        val chooser_intent = Intent.createChooser(intent, "Select app for fingerprint capture")
                        startActivityForResult(chooser_intent, discoveryRequestCode)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    showAlert(
                            this@NPAeps,
                            resources.getString(R.string.plsentermobileno),
                            R.drawable.nperror
                    )
                    findViewById<EditText>(R.id.npet_uid).requestFocus()
                }
            }
        // Each quick-amount button fills walletAmount from a string resource; amount2 picks up the
        // value only when Confirm parses the field.
        val fivehundred = findViewById<TextView>(R.id.fivehundred)
        fivehundred.setOnClickListener {
            walletAmount.setText(resources.getString(R.string._500))
        }
        val thousand = findViewById<TextView>(R.id.thousand)
        thousand.setOnClickListener {
            walletAmount.setText(resources.getString(R.string._1500))
        }
        val hundred = findViewById<TextView>(R.id.hundred)

        hundred.setOnClickListener {
            walletAmount.setText(resources.getString(R.string._1000))
        }
        val thearray = findViewById<TextView>(R.id.txt_twothousand)
        thearray.setOnClickListener {
            walletAmount.setText(resources.getString(R.string._2000))
        }
        findViewById<TextView>(R.id.txt_threethousand).setOnClickListener{
            walletAmount.setText(resources.getString(R.string._3000))
        }
        findViewById<TextView>(R.id.txt_fivethousand).setOnClickListener{
            walletAmount.setText(resources.getString(R.string._5000))
        }
        // Fetches the bank list once per onCreate; "&Method=1" is appended to the service URL and
        // an empty CData is passed.
        loadBankList("&Method=1", "")
        // First-stage handler. It requires an Aadhaar number, a ten-character mobile number, a
        // chosen device and a loaded bank list, then sends the INFO intent. Because firstCapture
        // is still true, the reply switches the form to confirm mode instead of capturing.
        val NPAepsAddMoney_Btn = findViewById<View>(R.id.npaepsaddmoney_btn) as Button
        NPAepsAddMoney_Btn.setOnClickListener {
            if (findViewById<EditText>(R.id.npet_uid).text.toString().isEmpty()) {
                showAlert(
                        this@NPAeps,
                        resources.getString(R.string.plsenteraaharno),
                        R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
                return@setOnClickListener
            } else if (findViewById<EditText>(R.id.npet_mobile).text.toString().isNotEmpty()
                    && findViewById<EditText>(R.id.npet_mobile).text.toString().length == 10
            ) {
                if (findViewById<Spinner>(R.id.npserviceOption).selectedItemPosition == 0) {
                    showAlert(this@NPAeps, "Please Select Device Type", R.drawable.nperror)
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                    return@setOnClickListener
                }
                // The bank list loads asynchronously in onCreate, so a tap before the reply
                // arrives, or after a failed fetch, stops here.
                if (banks.size == 0) {
                    showAlert(
                            this@NPAeps,
                            "Bank List is Not Found Please Try After Some time",
                            R.drawable.nperror
                    )
                    findViewById<Spinner>(R.id.npserviceOption).requestFocus()
                    return@setOnClickListener
                }
                try {
                    val intent = Intent()
                    intent.action = "in.gov.uidai.rdservice.fp.INFO"
                    intent.setPackage(servicePackage)
                    val chooser_intent = Intent.createChooser(intent, "Select app for fingerprint capture")
                    startActivityForResult(chooser_intent, discoveryRequestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                showAlert(
                        this@NPAeps,
                        resources.getString(R.string.plsentermobileno),
                        R.drawable.nperror
                )
                findViewById<EditText>(R.id.npet_uid).requestFocus()
            }
        }
    }

    /**
     * Requests the stored record of one transaction through callWebService, with the request type
     * and transaction ID in the XML-style payload, and passes the JSON reply to onReceiptResponse.
     */
    private fun fetchReceipt(transactionId: String) {
        callWebService(
            "<REQTYPE>NPWAAEPSTRD</REQTYPE><TID>$transactionId</TID>",
            "NPWA_AEPSTrnRecData",
            "AppService.asmx",
            this,
            object : ResponseCallback {
                override fun onResponse(jsonObject: JSONObject) {
                    super.onResponse(jsonObject)
                    onReceiptResponse(jsonObject)
                }
            })
    }

    /**
     * Renders a receipt only when STCODE is 0 and STMSG is a JSON object. In every other case
     * STMSG is shown as an error alert; getString returns an object's JSON text if STMSG is one. A
     * missing key or a non-numeric amount throws, is caught, and only prints a stack trace.
     */
    private fun onReceiptResponse(response: JSONObject) {
        try {
            if (response.getInt("STCODE") == 0) {
                if (response.get("STMSG") is JSONObject) {
                    val stmsg = response.getJSONObject("STMSG")
                    // The total is AMT plus CCF as doubles, shown with Double.toString. For
                    // example, AMT "100" and CCF "5" give 105.0, shown as "105.0"; a blank or
                    // non-numeric value throws NumberFormatException before any receipt appears.
                    val totalAmount = stmsg.getString("AMT").toDouble() + stmsg.getString("CCF").toDouble()
                    showTransactionReceipt(
                        stmsg.getString("FRNM").trim(),
                        stmsg.getString("TRNID").trim(),
                        stmsg.getString("TRNTYP").trim(),
                        stmsg.getString("TRNDATE").trim(),
                        stmsg.getString("BKNM").trim(),
                        stmsg.getString("CMOBNO").trim(),
                        stmsg.getString("UIDVID").trim(),
                        stmsg.getString("BRNO").trim(),
                        stmsg.getString("STATUS").trim(),
                        stmsg.getString("AMT").trim(),
                        stmsg.getString("CCF").trim(),
                        totalAmount.toString(),
                        stmsg.getString("ABL").trim()
                    )
                    return
                }
            }
            showAlert(this, response.getString("STMSG"), R.drawable.nperror)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fetches the bank array from AEPS1Service.ashx, with postData appended to the URL and CData
     * handed to request.s. The override b fills banks and installs bankAdapter only when the reply
     * text starts with "[", and shows any other text as an alert; the override a shows the error
     * value. Both paths dismiss the progress dialog opened first.
     */
    private fun loadBankList(
        postData: String,
        CData: String
    ) {
        showPleaseWait(this)
        val request = c.b.a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?$postData")
        request.x(c.b.c.e_2.MEDIUM)
        request.s(CData)
        request.u().p(object :
                c.b.g.p {
            override fun a(error: c.b.e.a_2) {
                dismissProgress()
                showAlert(this@NPAeps, error.toString(), R.drawable.nperror)
            }

            override fun b(sRresponse: String) {
                // The reply is recognised as a JSON array by its first character only, so leading
                // whitespace sends a valid array to the alert branch.
                if (sRresponse.startsWith("[")) {
                    val sbankData = JSONArray(sRresponse)
                    var k = 0
                    // Each element must carry an IIN that getLong can read, as a number or a
                    // numeric string, and a BankName.
                    while (k < sbankData.length()) {
                        val allBankData = sbankData.getJSONObject(k)
                        val bankData = BankInfo()
                        bankData.iin = allBankData.getLong("IIN")
                        bankData.bankName = allBankData.getString("BankName")
                        // Banks are appended, never replaced, so every call adds to the entries
                        // already held.
                        banks.add(bankData)
                        k++
                    }
                    // An empty array leaves bankAdapter null and the autocomplete without an
                    // adapter, and the add-money check keeps failing because banks is still empty.
                    if (banks.size > 0) {
                        bankAdapter = BankAdapter(
                                this@NPAeps,
                                R.layout.np_listview_raw,
                                banks
                        )
                        val bankListTextView = findViewById<AutoCompleteTextView>(R.id.bankList)
                        bankListTextView.setAdapter(bankAdapter)
                    }
                } else {
                    showAlert(this@NPAeps, sRresponse, R.drawable.nperror)
                }
                dismissProgress()
            }
        })
    }

    /**
     * Posts one transaction to the same service. postData carries Method and the URL-encoded
     * base64 payload in the query, while CData (the same base64 text, not URL-encoded) goes to
     * request.s, with a content type set through request.v. The override b sorts the reply by
     * shape: JSON with Success, JSON with Error only, other JSON, or plain text.
     */
    private fun postTransactionRequest(
        postData: String,
        CData: String
    ) {
        showPleaseWait(this)
        val request = c.b.a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?$postData")
        request.x(c.b.c.e_2.MEDIUM)
        request.v("application/text")
        request.s(CData)
        request.u().p(object :
                c.b.g.p {
            // Error path: the progress dialog is closed and the value from error.c() is shown
            // after a fixed prefix; the form keeps its current stage.
            override fun a(error: c.b.e.a_2) {
                dismissProgress()
                showAlert(
                        this@NPAeps,
                        "Anerror" + error.c()
                                .toString(),
                        R.drawable.nperror
                )
            }

            override fun b(sRresponse: String) {
                // Only replies starting with "{" are parsed as JSON; the progress dialog is closed
                // first, so it is gone before any result dialog opens.
                if (sRresponse.startsWith("{")) {
                    dismissProgress()
                    val baData = JSONObject(sRresponse)
                    if (baData.has("Success")) {
                        // A mini statement returns its statement as HTML in Success. When that
                        // text starts with "<", it is printed through showStatementPage and the
                        // form is reset at once, with no dialog.
                        if (transactionMethod == "4") {
                            val msData = baData.getString("Success")
                            if (msData.startsWith("<")) {
                                showStatementPage(
                                        baData.getString("Success")
                                )
                                transactionMethod = "2"
                                walletAmount.setText("")
                                val txnTypeSpinner = findViewById<Spinner>(R.id.sp_trntype)
                                txnTypeSpinner.setSelection(0)
                                val addWalletButton = findViewById<Button>(R.id.npaepsaddmoney_btn)
                                addWalletButton.visibility = View.VISIBLE
                                val btnConfirm = findViewById<Button>(R.id.buttonConfirm)
                                btnConfirm.visibility = View.GONE
                                val edtUid = findViewById<EditText>(R.id.npet_uid)
                                edtUid.setText("")
                                val edtMobile = findViewById<EditText>(R.id.npet_mobile)
                                edtMobile.setText("")
                                val dropdownBank = findViewById<AutoCompleteTextView>(R.id.bankList)
                                dropdownBank.setText("")
                                bankName2 = ""
                                bankIin = 0
                                amount2 = 0
                                pidData = ""
                                val edtCustMobile = findViewById<EditText>(R.id.npet_mobile)
                                edtCustMobile.setText("")
                                val spnServiceType = findViewById<Spinner>(R.id.npserviceOption)
                                spnServiceType.setSelection(0)
                                val layoutBank = findViewById<LinearLayout>(R.id.llbank)
                                layoutBank.visibility = View.GONE
                                val edtUid2 = findViewById<EditText>(R.id.npet_uid)
                                edtUid2.requestFocus()
                                firstCapture = true
                                return
                            }
                        }
                        // org.json's getString turns a JSON null into the text "null", so this
                        // test treats both a null Success and the literal text "null" as having no
                        // success message.
                        if (baData.getString("Success") != "null") {
                            val success = c_2(this@NPAeps)
                            success.m(AppConfig.getAppName())
                            // The message ends with a receipt question. The callback given to t
                            // calls fetchReceipt when the reply carries a TrnID, and both
                            // callbacks then reset the form.
                            success.k(baData.getString("Success") + "\n DO you want reciept ?")
                            success.h(R.color.dialogSuccessBackgroundColor)
                            success.j(R.drawable.ic_success, R.color.white)
                            success.g(true)
                            success.u(getString(R.string.dialog_yes_button))
                            success.q(getString(R.string.dialog_no_button))
                            success.s(R.color.dialogInfoBackgroundColor)
                            success.w(R.color.dialogInfoBackgroundColor)
                            success.v(R.color.white)
                            success.r(R.color.white)
                            success.t(object :
                                    a_2 {
                                override fun a() {

                                    // The receipt request starts before the form is cleared;
                                    // fetchReceipt has already received the ID as a string, so
                                    // clearing fields afterwards does not affect it.
                                    if (baData.has("TrnID")) {
                                        fetchReceipt(
                                                baData.getString("TrnID")
                                        )
                                    }
                                    // Performs the same steps as resetAfterError, plus ticking
                                    // both consent boxes again.
                                    transactionMethod = "2"
                                    walletAmount.setText("")
                                    val txnTypeSpinner = findViewById<Spinner>(R.id.sp_trntype)
                                    txnTypeSpinner.setSelection(0)
                                    val addWalletButton = findViewById<Button>(R.id.npaepsaddmoney_btn)
                                    addWalletButton.visibility = View.VISIBLE
                                    val btnConfirm = findViewById<Button>(R.id.buttonConfirm)
                                    btnConfirm.visibility = View.GONE
                                    val edtUid = findViewById<EditText>(R.id.npet_uid)
                                    edtUid.setText("")
                                    val dropdownBank =
                                            findViewById<AutoCompleteTextView>(R.id.bankList)
                                    dropdownBank.setText("")
                                    bankName2 = ""
                                    bankIin = 0
                                    amount2 = 0
                                    pidData = ""
                                    val chkBoxAgent = findViewById<AppCompatCheckBox>(R.id.chkAgentConsent)
                                    chkBoxAgent.isChecked = true
                                    val chkBoxCustomer = findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent)
                                    chkBoxCustomer.isChecked = true
                                    val edtCustMobile = findViewById<EditText>(R.id.npet_mobile)
                                    edtCustMobile.setText("")
                                    val spnServiceType = findViewById<Spinner>(R.id.npserviceOption)
                                    spnServiceType.setSelection(0)
                                    val layoutBank = findViewById<LinearLayout>(R.id.llbank)
                                    layoutBank.visibility = View.GONE
                                    val edtUid2 = findViewById<EditText>(R.id.npet_uid)
                                    edtUid2.requestFocus()
                                    firstCapture = true
                                }
                            })
                            success.p(object :
                                    a_2 {
                                override fun a() {
                                    // Same reset as in the other callback; this one only skips the
                                    // receipt request.
                                    transactionMethod = "2"
                                    walletAmount.setText("")
                                    val txnTypeSpinner = findViewById<Spinner>(R.id.sp_trntype)
                                    txnTypeSpinner.setSelection(0)
                                    val addWalletButton = findViewById<Button>(R.id.npaepsaddmoney_btn)
                                    addWalletButton.visibility = View.VISIBLE
                                    val btnConfirm = findViewById<Button>(R.id.buttonConfirm)
                                    btnConfirm.visibility = View.GONE
                                    val edtUid = findViewById<EditText>(R.id.npet_uid)
                                    edtUid.setText("")
                                    val dropdownBank =
                                            findViewById<AutoCompleteTextView>(R.id.bankList)
                                    dropdownBank.setText("")
                                    bankName2 = ""
                                    bankIin = 0
                                    amount2 = 0
                                    pidData = ""
                                    val chkBoxAgent = findViewById<AppCompatCheckBox>(R.id.chkAgentConsent)
                                    chkBoxAgent.isChecked = true
                                    val chkBoxCustomer = findViewById<AppCompatCheckBox>(R.id.chkCustomerConsent)
                                    chkBoxCustomer.isChecked = true
                                    val edtCustMobile = findViewById<EditText>(R.id.npet_mobile)
                                    edtCustMobile.setText("")
                                    val spnServiceType = findViewById<Spinner>(R.id.npserviceOption)
                                    spnServiceType.setSelection(0)
                                    val layoutBank = findViewById<LinearLayout>(R.id.llbank)
                                    layoutBank.visibility = View.GONE
                                    val edtUid2 = findViewById<EditText>(R.id.npet_uid)
                                    edtUid2.requestFocus()
                                    firstCapture = true
                                }
                            })
                            success.n()
                        } else {
                            // When Success is null, an Error that is present and not "null" is
                            // shown. Otherwise the method returns with no dialog, and the form
                            // stays in confirm mode with its values.
                            if (baData.has("Error") && baData.getString("Error") != "null") {
                                val failedAlert = c_2(this@NPAeps)
                                failedAlert.m(AppConfig.getAppName())
                                failedAlert.k(baData.getString("Error"))
                                failedAlert.h(R.color.dialogErrorBackgroundColor)
                                failedAlert.j(R.drawable.ic_dialog_error, R.color.white)
                                failedAlert.g(true)
                                failedAlert.u(getString(R.string.dialog_ok_button))
                                failedAlert.w(R.color.dialogErrorBackgroundColor)
                                failedAlert.v(R.color.white)
                                failedAlert.t(object :
                                        a_2 {
                                    override fun a() {
                                        resetAfterError()
                                    }
                                })
                                failedAlert.n()
                            } else {
                                return
                            }
                        }
                    } else if (baData.has("Error")) {
                        if (baData.getString("Error") != "null") {
                            val failedAlert = c_2(this@NPAeps)
                            failedAlert.m(AppConfig.getAppName())
                            failedAlert.k(baData.getString("Error"))
                            failedAlert.h(R.color.dialogErrorBackgroundColor)
                            failedAlert.j(R.drawable.ic_dialog_error, R.color.white)
                            failedAlert.g(true)
                            failedAlert.u(getString(R.string.dialog_ok_button))
                            failedAlert.w(R.color.dialogErrorBackgroundColor)
                            failedAlert.v(R.color.white)
                            failedAlert.t(object :
                                    a_2 {
                                override fun a() {
                                    resetAfterError()
                                }
                            })
                            failedAlert.n()
                        } else {
                            return
                        }
                    } else {
                        // Any other JSON object is shown as raw text with every brace removed, so
                        // {"Msg":"Pending"} appears as "Msg":"Pending".
                        var msgAlertData = sRresponse
                        msgAlertData = msgAlertData.replace("{", "")
                        msgAlertData = msgAlertData.replace("}", "")
                        val pendingAlert = c_2(this@NPAeps)
                        pendingAlert.m(AppConfig.getAppName())
                        pendingAlert.k(msgAlertData)
                        pendingAlert.h(R.color.dialogInfoBackgroundColor)
                        pendingAlert.j(R.drawable.ic_dialog_info, R.color.white)
                        pendingAlert.g(true)
                        pendingAlert.u(getString(R.string.dialog_ok_button))
                        pendingAlert.w(R.color.dialogInfoBackgroundColor)
                        pendingAlert.v(R.color.white)
                        pendingAlert.t(object :
                                a_2 {
                            override fun a() {
                                resetAfterError()
                            }
                        })
                        pendingAlert.n()
                    }
                } else {
                    // A reply that does not start with "{" is shown unchanged in an info dialog,
                    // whose callback also resets the form.
                    dismissProgress()
                    val msgAlert = c_2(this@NPAeps)
                    msgAlert.m(AppConfig.getAppName())
                    msgAlert.k(sRresponse)
                    msgAlert.h(R.color.dialogInfoBackgroundColor)
                    msgAlert.j(R.drawable.ic_dialog_info, R.color.white)
                    msgAlert.g(true)
                    msgAlert.u(getString(R.string.dialog_ok_button))
                    msgAlert.w(R.color.dialogInfoBackgroundColor)
                    msgAlert.v(R.color.white)
                    msgAlert.t(object :
                            a_2 {
                        override fun a() {
                            resetAfterError()
                        }
                    })
                    msgAlert.n()
                }
            }
        })
    }

    // Clears the form and transaction state after a result dialog is confirmed
    private fun resetAfterError() {
        // Sets transactionMethod back to the cash-withdrawal code and returns the layout to
        // first-stage mode: add-money button shown, confirm button and bank section hidden, fields
        // and bank choice cleared. firstCapture is set to true last, so the next device-info reply
        // switches the form to confirm mode again.
        transactionMethod = "2"
        walletAmount.setText("")
        val txnTypeSpinner = findViewById<Spinner>(R.id.sp_trntype)
        txnTypeSpinner.setSelection(0)
        val addWalletButton = findViewById<Button>(R.id.npaepsaddmoney_btn)
        addWalletButton.visibility = View.VISIBLE
        val btnConfirm = findViewById<Button>(R.id.buttonConfirm)
        btnConfirm.visibility = View.GONE
        val edtUid = findViewById<EditText>(R.id.npet_uid)
        edtUid.setText("")
        val edtMobile = findViewById<EditText>(R.id.npet_mobile)
        edtMobile.setText("")
        val dropdownBank = findViewById<AutoCompleteTextView>(R.id.bankList)
        dropdownBank.setText("")
        bankName2 = ""
        bankIin = 0
        amount2 = 0
        pidData = ""
        val edtCustMobile =  findViewById<EditText>(R.id.npet_mobile)
        edtCustMobile.setText("")
        val spnServiceType = findViewById<Spinner>(R.id.npserviceOption)
        spnServiceType.setSelection(0)
        val layoutBank =  findViewById<LinearLayout>(R.id.llbank)
        layoutBank.visibility = View.GONE
        val edtUid2 =  findViewById<EditText>(R.id.npet_uid)
        edtUid2.requestFocus()
        firstCapture = true
    }

    /**
     * Sends the page held by webView to the system print dialog under the job name "Document".
     * PrintManager is available from API 19, and the createPrintDocumentAdapter(String) overload
     * from API 21; below API 19 nothing is printed.
     */
    private fun printView(webView: WebView) {
        var printManager: PrintManager? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager = this@NPAeps
                    .getSystemService(PRINT_SERVICE) as PrintManager
        }
        var printAdapter: PrintDocumentAdapter? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager!!.print(
                    "Document",
                    printAdapter!!,
                    PrintAttributes.Builder().build()
            )
        }
    }

    /**
     * Wraps the statement HTML in a fixed page with inline styles and loads it into a new WebView
     * that is never added to a layout; when loading finishes, the page is printed and the field
     * reference is dropped.
     */
    private fun showStatementPage(webview_content: String) {
        val webView = WebView(this@NPAeps)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printView(view)
                this@NPAeps.webView = null
            }

            // Returning false makes the WebView load any navigation itself instead of passing it
            // to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }
        val base_html = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><style type=\"text/css\">\n body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif \n }\n.auto-style2 { text-align: justify; }\n.auto-style4 {text-align: right;height: 2px;margin-top: 0px; }\ntr { border-bottom: 1px solid black;border-collapse: collapse; }\n\u200b.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif \n}\n.newStyle2 {\nborder-collapse: collapse;\n }\n</style><script type=\"text/javascript\"></script>\n</head>\n<body onload=\"gotoHtml()\">\n" +
                webview_content + "</body>\n</html>"
        this@NPAeps.webView = webView
        // The page is passed directly as data in UTF-8, so its HTML is not fetched from a URL.
        webView.loadDataWithBaseURL(null, base_html, "text/HTML", "UTF-8", null)
    }

    /**
     * Builds the receipt page from the thirteen values, each in its own labelled table row, and
     * loads and prints it the same way showStatementPage does.
     */
    private fun showTransactionReceipt(
            FRNM: String,
            TRNID: String,
            TRNTYP: String,
            TRNDATE: String,
            BKNM: String,
            CMOBNO: String,
            UIDVID: String,
            BRNO: String,
            STATUS: String,
            AMT: String,
            CCF: String,
            TAMT: String,
            ABL: String
    ) {
        val webView = WebView(this@NPAeps)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                printView(view)
                this@NPAeps.webView = null
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }
        val newhtml = """<!DOCTYPE html><html xmlns="http://www.w3.org/1999/xhtml"><head><title>AEPS</title><style type="text/css">body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif;}.auto-style2 {text-align: justify;}.auto-style4 {text-align: right;height: 2px;margin-top: 0px;}tr {border-bottom: 1px solid black;border-collapse: collapse;}${"\u200B"}.newStyle1 {font-family: Georgia, "Times New Roman", Times, serif;}.newStyle2 {border-collapse: collapse;}</style></head><body ><table style="width: 500px; margin: 0px auto auto auto; border: none; height: 100px;"><tr><td style="border-bottom: none"><table ><tr><td class="auto-style2">&nbsp;</td><td class="auto-style2" id="baLogo" style="text-align:center;"><img alt="logo" longdesc="logo comp" src="file:///android_asset/images/AEPS_Logo.png" style="height:70px;width:auto;" /></td></tr></table></td></tr><tr><td><table style="width: 100%; padding: 3px 3px 3px 3px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;"><tr><td colspan="4"><hr style="height:-12px"/></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Member</td><td class="auto-style2">:</td><td id="txtMember" colspan="1">$FRNM</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction ID</td><td class="auto-style2">:</td><td id="txtTrnID" colspan="1">$TRNID</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction Type</td><td class="auto-style2">:</td><td id="txtTrnType">$TRNTYP</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Transaction Date</td><td class="auto-style2">:</td><td id="txtTrnDate">$TRNDATE</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Bank Name</td><td class="auto-style2">:</td><td id="txtBankName" colspan="1">$BKNM</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Customer No</td><td class="auto-style2">:</td ><td id="txtMobileNo" colspan="1">$CMOBNO</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Aadhaar No</td><td class="auto-style2">:</td><td id="txtAadhaarNo" colspan="1">$UIDVID</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Bank Ref No</td><td class="auto-style2">:</td><td id="txtBankRefNo" colspan="1">$BRNO</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Available Balance</td><td class="auto-style2">:</td><td id="txtBankRefNo" colspan="1">$ABL</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Status</td><td class="auto-style2">:</td><td id="txtStatus">$STATUS</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Amount</td><td class="auto-style2">:</td><td id="txtAmount">$AMT</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Customer Convenience Fees</td><td class="auto-style2">:</td><td id="txtSCharge">$CCF</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr><tr><td class="newStyle2" colspan="1" style="font-family:5px;">Total amount</td><td class="auto-style2">:</td><td id="txtTotalAmount">$TAMT</td></tr><tr><td colspan="4"><hr style="height: -12px" /></td></tr></table></td></tr><tr><td style="text-align: center" id="txtFooter"><font name="Times new Roman"> <span class="newStyle1">Thanks for your Business !</span> </font></td></tr></table></body></html>"""
        this@NPAeps.webView = webView
        webView.loadDataWithBaseURL(
                null, newhtml, "text/HTML", "UTF-8", null
        )
    }

    /**
     * After the inherited back handling runs, NPHomePage is started with a slide animation, so
     * Back always leads to the home page.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, NPHomePage::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    /**
     * Opens a progress dialog that cannot be cancelled and uses the npprogress_dialog layout.
     * setContentView runs after show, replacing the content the dialog built while showing, and
     * the transparent window background leaves only that layout visible. Each call creates a new
     * dialog, so dismissProgress can close only the latest one.
     */
    override fun showPleaseWait(context: Context) {
        try {
            waitDialog = ProgressDialog(context)
            waitDialog.show()
            if (waitDialog.window != null) {
                waitDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            waitDialog.setContentView(R.layout.npprogress_dialog)
            waitDialog.isIndeterminate = true
            waitDialog.setCancelable(false)
            waitDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showAlert(context, context.resources.getString(R.string.nperror_occured), R.drawable.nperror)
        }

    }

    /**
     * Closes the dialog only while it is showing, so a second call after it has been dismissed
     * does nothing.
     */
    override fun dismissProgress() {
        if (waitDialog.isShowing) {
            waitDialog.dismiss()
        }
    }

    /**
     * Kotlin's toByteArray uses UTF-8, and Base64.DEFAULT inserts line breaks into long output and
     * ends it with one; the caller URL-encodes the result for the query, which also escapes those
     * breaks.
     */
    fun encodeBase64(encodeMe: String): String? {
        val bytes: ByteArray = encodeMe.toByteArray()
        return Base64.encodeToString(bytes, Base64.DEFAULT)
    }

    /**
     * Routes activity results by request code. On RESULT_OK, capture and device-info replies with
     * data go to their handlers, and a null data is ignored. Any other result code shows a failure
     * alert picked by request code, with a generic text for unknown codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            RESULT_OK -> when (requestCode) {
                captureRequestCode -> {
                    if (data != null) {
                        onCaptureResult(data)
                    }
                }
                discoveryRequestCode -> if (data != null) {
                    onDeviceInfoResult(data)
                }
            }
            else -> {
                val alert = if (requestCode == captureRequestCode) {
                    Pair(R.drawable.nperror, "Fingerprint capture failed! , please try again")
                }else if (requestCode == discoveryRequestCode) {
                    Pair(R.drawable.nperror, "Service Discovery Failed! , please try again")
                }else{
                    Pair(R.drawable.nperror, "Something went wrong! , please try again" )
                }
                showAlert(this,alert.second,alert.first)
            }
        }
    }

    /**
     * Checks the PID XML from the capture app, asks the operator to confirm the transaction, and,
     * in the callback given to t, builds and posts the JSON request. A missing bundle does
     * nothing; an empty PID_DATA or a reply without errCode "0" shows an alert.
     */
    private fun onCaptureResult(intent: Intent) {
        val bundle: Bundle? = intent.extras

        if (bundle != null) {
            pidData = bundle.getString("PID_DATA", "")
            if (pidData != "" && pidData.isNotEmpty()) {
                // The match is case-insensitive because the text is lowercased first. For example,
                // a reply containing <Resp errCode="0" errInfo="Success"> becomes resp errcode="0"
                // and passes, while errCode="1" shows "Capture Failed".
                if (pidData.lowercase(Locale.ROOT).contains("resp errcode=\"0\"")) {
                    var msAlert = ""
                    try {
                        msAlert = "Please Confirm Transaction \n" +
                                "                Type : " + findViewById<TextView>(R.id.txnaction).text.toString() + "\n" +
                                "                Bank : " + bankName2 + "\n" +
                                "                 "
                        // The amount line is added only for a withdrawal; balance enquiry and mini
                        // statement show just the type and bank.
                        val trTypeFinal = findViewById<Spinner>(R.id.sp_trntype)
                        if (trTypeFinal.selectedItemPosition == cashWithdrawIndex) {
                            msAlert += "Amount : " + amount2.toString()
                        }
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        showAlert(
                                this@NPAeps,
                                resources.getString(R.string.nperror_occured),
                                R.drawable.nperror
                        )
                    }

                    // htmlEncode escapes <, >, &, and quotes, so the PID XML travels as escaped
                    // text in RDCI; the later trim() removes only surrounding whitespace.
                    pidData = TextUtils.htmlEncode(pidData)
                    val successCapture =
                            c_2(this@NPAeps)
                    successCapture.m(AppConfig.getAppName())
                    successCapture.k(msAlert)
                    successCapture.h(R.color.dialogInfoBackgroundColor)
                    successCapture.j(R.drawable.ic_dialog_info, R.color.white)
                    successCapture.g(true)
                    successCapture.u(getString(R.string.dialog_ok_button))
                    successCapture.w(R.color.dialogInfoBackgroundColor)
                    successCapture.v(R.color.white)
                    successCapture.t(object :
                            a_2 {
                        override fun a() {
                            // The payload holds the session ID, access key, method, Aadhaar text,
                            // customer mobile, bank IIN and name, amount, a fixed TMD value,
                            // location and the escaped PID. A failure while filling it is printed,
                            // and the request is still sent with the keys added so far.
                            val encodedObject = JSONObject()
                            try {
                                encodedObject.put("SSNID", AppConfig.getSessionId())
                                encodedObject.put("ASKEY", AppConfig.getAccessKey())
                                encodedObject.put("Method", transactionMethod)
                                encodedObject.put("UID", findViewById<EditText>(R.id.npet_uid).text)
                                encodedObject.put("CNO", findViewById<EditText>(R.id.npet_mobile).text)
                                encodedObject.put("BIN", bankIin)
                                encodedObject.put("BNM", bankName2)
                                encodedObject.put("AMT", amount2)
                                encodedObject.put("TMD", "31")
                                encodedObject.put("LAT", AppConfig.getLatitude())
                                encodedObject.put("LNG", AppConfig.getLongitude())
                                encodedObject.put("RDCI", pidData.trim())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // For example, {"Method":"2",...} becomes base64 text, Uri.encode
                            // escapes its '+', '/', '=' and line breaks for the query, and the
                            // unescaped base64 is passed separately as CData.
                            val encodedata = encodeBase64(encodedObject.toString())
                            val postData = "&Method=" + transactionMethod + "&CData=" + Uri.encode(encodedata)
                            postTransactionRequest(postData, encodedata!!)
                        }
                    })
                    successCapture.n()
                } else {
                    showAlert(this@NPAeps, "Capture Failed", R.drawable.nperror)
                }
            } else {
                showAlert(this@NPAeps, "Empty data capture , please try again", R.drawable.nperror)
            }
        }
    }

    /**
     * Handles the INFO reply. An RD_SERVICE_INFO containing "NOTREADY", or an empty one, shows an
     * alert. Otherwise, the first reply after a reset only switches the layout, and later replies
     * launch CAPTURE with PID options. A missing bundle shows a toast.
     */
    private fun onDeviceInfoResult(data: Intent) {
        val bundle: Bundle? = data.extras
        if (bundle != null) {
            var deviceInfo = ""
            Log.i("", "onRDServiceInfoResponse: Device Info: \n" +
                            "                    Device = " + bundle.getString("DEVICE_INFO", "") + "    \n" +
                            "                    RDService = " + bundle.getString("RD_SERVICE_INFO", "")
            )
            val rdServiceInfo: String? = bundle.getString("RD_SERVICE_INFO", "")
            val cCode: Int
            // Readiness is judged by a plain substring match on the service info text.
            if (rdServiceInfo != null && rdServiceInfo.contains("NOTREADY")) {
                cCode = R.string.nprdservicestatus
            } else {
                val serviceInfo: String? = bundle.getString("RD_SERVICE_INFO", "")
                if (serviceInfo != null && serviceInfo != "" && serviceInfo.isNotEmpty()) {
                    // No capture starts while firstCapture is true. The layout changes only if the
                    // bank section is hidden and banks are loaded, and the method returns either
                    // way, so the operator must press Confirm to go on.
                    if (firstCapture) {
                        val llBank  = findViewById<LinearLayout>(R.id.llbank)
                        if(llBank.visibility == View.GONE && banks.size > 0 ) {
                            findViewById<Button>(R.id.npaepsaddmoney_btn).visibility = View.GONE
                            findViewById<Button>(R.id.buttonConfirm).visibility = View.VISIBLE
                            findViewById<Spinner>(R.id.sp_trntype).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.llbank).visibility = View.VISIBLE
                            // Selecting cash withdrawal here sets the action label, the amount
                            // views and transactionMethod "2" directly, without waiting for the
                            // spinner listener.
                            findViewById<Spinner>(R.id.sp_trntype).setSelection(cashWithdrawIndex)
                            if (findViewById<Spinner>(R.id.sp_trntype).selectedItemPosition == cashWithdrawIndex) {
                                val operation = findViewById<TextView>(R.id.txnaction)
                                operation.text = "Cash Withdraw"
                                walletAmount.visibility = View.VISIBLE
                                val layoutBank = findViewById<LinearLayout>(R.id.lltvamtref1)
                                layoutBank.visibility = View.VISIBLE
                                val layoutBank2 = findViewById<LinearLayout>(R.id.lltvamtref2)
                                layoutBank2.visibility = View.VISIBLE
                                transactionMethod = "2"
                            }
                            firstCapture = false
                        }
                        return
                    }
                    try {
                        val intent = Intent()
                        intent.action = "in.gov.uidai.rdservice.fp.CAPTURE"
                        intent.setPackage(servicePackage)
                        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

                        // Copies the text between <additional_info> and </additional_info> from
                        // DEVICE_INFO; 17 is the length of "<additional_info>". For example,
                        // <additional_info><Param name="x"/></additional_info> yields <Param
                        // name="x"/>. If the closing tag is missing, indexOf returns -1, substring
                        // throws and the exception is caught, leaving deviceInfo as the text after
                        // the opening tag.
                        try {
                            val rdServiceData = bundle.getString("DEVICE_INFO", "")
                            if (rdServiceData.contains("<additional_info>")) {
                                val start = rdServiceData.indexOf("<additional_info>") + 17
                                deviceInfo = rdServiceData.substring(start)
                                val end = deviceInfo.indexOf("</additional_info>")
                                deviceInfo = deviceInfo.substring(0, end)
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // The PID options are built from fixed attributes, with the extracted
                        // device details placed inside CustOpts; CustOpts stays empty when no
                        // additional_info was found.
                        intent.putExtra(
                            "PID_OPTIONS", "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"0\"" +
                                    " iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" " +
                                    "pidVer=\"2.0\" timeout=\"20000\" otp=\"\" wadh=\"\" posh=\"UNKNOWN\"/><CustOpts>" +
                                    "" + deviceInfo + "</CustOpts></PidOptions>"
                        )
                        val chooserIntent = Intent.createChooser(intent, "Select app for fingerprint capture")

                        // The result returns to onActivityResult under captureRequestCode and
                        // continues in onCaptureResult.
                        startActivityForResult(chooserIntent, captureRequestCode)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    return
                }
                // Reached only when the service info is empty, because every non-empty case has
                // already returned above.
                cCode = R.string.nprdservicestatusother
            }
            showAlert(this@NPAeps, getString(cCode), R.drawable.nperror)
        } else {
            Toast.makeText(this, "b null ", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Applies the layout and transactionMethod for one transaction-type position. The branches are
     * tested in order and the first match wins. Cash withdrawal shows the amount field and
     * reference rows and uses "2"; balance enquiry ("3") and mini statement ("4") both hide and
     * clear the amount. Only these three branches reach the final step that moves focus to the
     * bank field.
     */
    private fun selectTransactionType(position: Int) {
        if (position == cashWithdrawIndex){
            val operation = findViewById<TextView>(R.id.txnaction)
            operation.text = "Cash Withdraw"
            walletAmount.visibility = View.VISIBLE
            val trBankDetails  = findViewById<TableRow>(R.id.trbankdetails)
            trBankDetails.visibility = View.VISIBLE
            val bankList = findViewById<AutoCompleteTextView>(R.id.bankList)
            bankList.visibility = View.VISIBLE
            transactionMethod = "2"
            val txnRefAmount1 = findViewById<LinearLayout>(R.id.lltvamtref1)
            txnRefAmount1.visibility = View.VISIBLE
            val txnRefAmount2 = findViewById<LinearLayout>(R.id.lltvamtref2)
            txnRefAmount2.visibility = View.VISIBLE
        } else if (position == balanceEnquiryIndex){
            val operation = findViewById<TextView>(R.id.txnaction)
            operation.text = "Balance Enquiry"
            walletAmount.visibility = View.GONE
            val trBankDetails = findViewById<TableRow>(R.id.trbankdetails)
            trBankDetails.visibility = View.VISIBLE
            val bankList = findViewById<AutoCompleteTextView>(R.id.bankList)
            bankList.visibility = View.VISIBLE
            transactionMethod = "3"
            val txnRefAmount1 = findViewById<LinearLayout>(R.id.lltvamtref1)
            txnRefAmount1.visibility = View.GONE
            val txnRefAmount2 = findViewById<LinearLayout>(R.id.lltvamtref2)
            txnRefAmount2.visibility = View.GONE
            walletAmount.setText("")
        } else if (position == miniStatementIndex){
            val operation = findViewById<TextView>(R.id.txnaction)
            operation.text = "Mini Statement"
            walletAmount.visibility = View.GONE
            val trBankDetails = findViewById<TableRow>(R.id.trbankdetails)
            trBankDetails.visibility = View.VISIBLE
            val bankList  = findViewById<AutoCompleteTextView>(R.id.bankList)
            bankList.visibility = View.VISIBLE
            transactionMethod = "4"
            val txnRefAmount1 = findViewById<LinearLayout>(R.id.lltvamtref1)
            txnRefAmount1.visibility = View.GONE
            val txnRefAmount2 = findViewById<LinearLayout>(R.id.lltvamtref2)
            txnRefAmount2.visibility = View.GONE
            walletAmount.setText("")
        } else if(position == 0) {

            transactionMethod = "2"
            walletAmount.setText("")
            val txnTypeSpinner  = findViewById<Spinner>(R.id.sp_trntype)
            txnTypeSpinner.setSelection(0)
            val addWalletButton = findViewById<Button>(R.id.npaepsaddmoney_btn)
            addWalletButton.visibility = View.VISIBLE
            val btnConfirm  = findViewById<Button>(R.id.buttonConfirm)
            btnConfirm.visibility = View.GONE
            val edtUid = findViewById<EditText>(R.id.npet_uid)
            edtUid.setText("")
            val edtMobile = findViewById<EditText>(R.id.npet_mobile)
            edtMobile.setText("")
            val dropdownBank = findViewById<AutoCompleteTextView>(R.id.bankList)
            dropdownBank.setText("")
            bankName2 = ""
            bankIin = 0
            amount2 = 0
            pidData = ""
            val edtCustMobile  = findViewById<EditText>(R.id.npet_mobile)
            edtCustMobile.setText("")
            val spnServiceType = findViewById<Spinner>(R.id.npserviceOption)
            spnServiceType.setSelection(0)
            val layoutBank = findViewById<LinearLayout>(R.id.llbank)
            layoutBank.visibility = View.GONE
            val edtUid2  = findViewById<EditText>(R.id.npet_uid)
            edtUid2.requestFocus()
            firstCapture = true
            return
        } else {
            return
        }
        findViewById<AutoCompleteTextView>(R.id.bankList).requestFocus()
    }

}
