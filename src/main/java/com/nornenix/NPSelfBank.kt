/*
 * Lets the user pick a bank from a list fetched at startup, enter an account number and IFSC code,
 * and submit them. onCreate calls loadBankList with Method=101. Its reply handler parses a JSON
 * array into bankList and attaches a BankAdapter to the autocomplete field. Picking an entry sets
 * bankName4 and bankId, which the submit handler checks before it builds a JSON payload with the
 * session and access keys, Base64-encodes it and hands it to postRequest. postRequest's reply
 * handler clears the form on a Success value or shows the Error value.
 */
package com.nornenix

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import c.b.a_2
import c.b.c.e_2
import com.nornenix.adapter.BankAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.BankInfo
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class NPSelfBank : MainActivity() {
    /**
     * Filled only by loadBankList's reply handler and never cleared, so it holds every bank from
     * that reply; it is the list behind bankAdapter.
     */
    val bankList = ArrayList<BankInfo>()
    /**
     * Empty until a bank is picked from the dropdown, and emptied again after a successful submit;
     * submit will not proceed while this or bankId is empty.
     */
    var bankName4 = ""
    /**
     * String form of the picked bank's numeric BankID, sent in the payload as BKID.
     */
    var bankId = ""
    var bankAdapter: BankAdapter? = null

    var bankAutoComplete: AutoCompleteTextView? = null
        private set

    /**
     * Sent both as the Method query value and inside the JSON payload; postRequest treats a
     * Success reply as a finished submit only while this is "7".
     */
    var method = "7"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_npselfbank)

        // Color.parseColor throws IllegalArgumentException if AppConfig.getColour returns text it
        // cannot parse, such as a value without the leading "#", and onCreate then fails.
        val color = Color.parseColor(AppConfig.getColour())
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        bankAutoComplete = findViewById<View>(R.id.np_edtbankList) as AutoCompleteTextView
        // The dropdown can offer items only after the reply handler has set the adapter, so by the
        // time the item listener below runs, bankAdapter is already assigned.
        loadBankList("&Method=101", "")
        bankAutoComplete!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                arg1: View,
                position: Int,
                arg3: Long
            ) {
                if (bankAdapter!!.count > 0) {
                    val bankInfo = bankAdapter!!.getItem(position)!!
                    bankName4 = bankInfo.getBankName()
                    bankId = bankInfo.getBankId().toString()
                    // Typing in the field by hand afterwards leaves bankName4 and bankId
                    // unchanged, so the last bank picked from the list is the one that gets sent.
                    bankAutoComplete!!.setText(bankName4)
                }
            }
        })

        val submit = findViewById<Button>(R.id.btn_npsumbit)

        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Checks run in order: bank, account number, IFSC. The first empty one shows an
                // alert, moves focus there and stops, so each tap shows at most one alert.
                try {

                    if (bankName4 == "") {
                        showAlert(this@NPSelfBank, "Please Select Bank", R.drawable.nperror)
                        bankAutoComplete!!.requestFocus()
                        return
                    }
                    if (bankId == "") {
                        showAlert(this@NPSelfBank, "Please Select Bank", R.drawable.nperror)
                        bankAutoComplete!!.requestFocus()
                        return
                    }
                    val edt_npaccountno = findViewById<EditText>(R.id.edt_npaccountno)
                    // Only an exactly empty string is rejected; input made only of spaces passes
                    // and is sent as typed.
                    if (edt_npaccountno.text.toString() == "") {
                        showAlert(this@NPSelfBank, "Please Enter Account Number", R.drawable.nperror)
                        edt_npaccountno.requestFocus()
                        return
                    }
                    val edt_npifsc = findViewById<EditText>(R.id.edt_npifsc)
                    if (edt_npifsc.text.toString() == "") {
                        showAlert(this@NPSelfBank, "Please Enter IFSC Code", R.drawable.nperror)
                        edt_npifsc.requestFocus()
                        return
                    }

                    // The payload keys are SSNID, ASKEY, Method, BKID, ACNO and IFSC, all with
                    // string values taken from AppConfig, this class and the two text fields.
                    val npselfbankjson = JSONObject()
                    try {
                        npselfbankjson.put("SSNID", AppConfig.getSessionId())
                        npselfbankjson.put("ASKEY", AppConfig.getAccessKey())
                        npselfbankjson.put("Method", method)
                        npselfbankjson.put("BKID", bankId)
                        npselfbankjson.put("ACNO", edt_npaccountno.text.toString())
                        npselfbankjson.put("IFSC", edt_npifsc.text.toString())


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val jsonformat = npselfbankjson.toString()
                    // Base64.DEFAULT wraps its output every 76 characters and ends it with a
                    // newline, so cedata always carries line breaks. For example, "{}" encodes as
                    // "e30=" followed by a newline. In the query string it is percent-encoded, so
                    // "+", "/", "=" and the line breaks reach the server unchanged.
                    val cedata = base64Encode(jsonformat)
                    // The query carries Method and the percent-encoded payload as CData, while the
                    // raw Base64 string goes to postRequest as its second argument.
                    val data = "&Method=" + method + "&CData=" + Uri.encode(cedata)
                    postRequest(data, cedata!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Shows the wait dialog, then builds the request from the base URL, AEPS1Service.ashx and
     * parms. The error callback dismisses the dialog and alerts the error's text. The string
     * callback treats a reply containing "[" as a JSON array of objects with a long BankID and a
     * string BankName; any other reply is shown as an error.
     */
    private fun loadBankList(parms: String, response: String) {
        var request = a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?$parms")
        showPleaseWait(this@NPSelfBank)
        request.x(e_2.MEDIUM)
        request.s(response)
        request.u().p(object : c.b.g.p {
            override fun a(error: c.b.e.a_2) {
                dismissProgress()
                showAlert(
                    this@NPSelfBank,
                    error.toString(),
                    R.drawable.nperror
                )
            }

            override fun b(response: String) {
                if (response.contains("[")) {
                    val jobj = JSONArray(response)
                    var jitem: JSONObject
                    val count = jobj.length()
                    var i = 0
                    while (i < count) {
                        jitem = jobj.getJSONObject(i)
                        val item = BankInfo()
                        item.setBankId(
                            jitem.getLong("BankID")
                        )
                        item.setBankName(
                            jitem.getString("BankName")
                        )
                        bankList.add(item)
                        i++
                    }
                    // An empty array leaves the field without an adapter, so no suggestions appear
                    // and submit keeps failing the bank check.
                    if (bankList.size > 0) {
                        bankAdapter = BankAdapter(
                            this@NPSelfBank,
                            R.layout.np_listview_raw,
                            bankList
                        )
                        if (bankAutoComplete != null) {
                            bankAutoComplete!!.setAdapter(bankAdapter)
                        }
                    }
                } else {
                    showAlert(
                        this@NPSelfBank,
                        response,
                        R.drawable.nperror
                    )
                }
                dismissProgress()
            }
        })
    }

    /**
     * Encodes the string's UTF-8 bytes, so a non-ASCII character such as é adds two bytes to the
     * encoded data.
     */
    fun base64Encode(encodeMe: String): String? {
        val encoded: String?
        val data = encodeMe.toByteArray(charset("UTF-8"))
        encoded =
            Base64.encodeToString(data, Base64.DEFAULT)
        return encoded
    }

    /**
     * Builds an OkHttpClient with 120-second connect, read and write timeouts and gives it to the
     * request, along with the text "application/text" and the unescaped Base64 string. The error
     * callback alerts "Anerror" followed by the text of error.c().
     */
    private fun postRequest(parms: String, response: String) {
        val okHttpClient = OkHttpClient().newBuilder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        var request = a_2.b(AppConfig.getBaseUrl() + "AEPS1Service.ashx?$parms")
        showPleaseWait(this@NPSelfBank)
        request.x(e_2.MEDIUM)
        request.v("application/text")
        request.s(response)
        request.w(okHttpClient)
        request.u().p(object : c.b.g.p {
            override fun a(error: c.b.e.a_2) {
                dismissProgress()
                showAlert(
                    this@NPSelfBank,
                    "Anerror" + error.c().toString(),
                    R.drawable.nperror
                )
            }

            override fun b(response: String) {
                // A reply containing "{" is parsed as a JSON object. If that object has no Success
                // key, the handler ends after closing the dialog and shows nothing.
                if (response.contains("{")) {
                    dismissProgress()
                    val jobj = JSONObject(response)
                    if (jobj.has("Success")) {
                        // Any Success value other than the literal string "null" counts as
                        // success. The account, IFSC and bank fields, and the picked bank, are then
                        // cleared for a new entry.
                        if (method == "7" && jobj.getString("Success") != "null") {
                            bankName4 = ""
                            bankId = ""
                            findViewById<EditText>(R.id.edt_npifsc).setText("")
                            findViewById<EditText>(R.id.edt_npaccountno).setText("")
                            findViewById<AutoCompleteTextView>(R.id.np_edtbankList)
                                .setText("")
                            showAlert(
                                this@NPSelfBank,
                                jobj.getString("Success"),
                                R.drawable.npsuccess
                            )
                        } else {
                            // With org.json, a JSON null reads back from getString as the string
                            // "null", so a null Error ends the handler without an alert.
                            if (jobj.getString("Error") == "null") return
                            showAlert(
                                this@NPSelfBank,
                                jobj.getString("Error"),
                                R.drawable.nperror
                            )
                        }
                    }
                } else {
                    // Plain text (an error page or message) is shown as the error.
                    dismissProgress()
                    showAlert(this@NPSelfBank, response, R.drawable.nperror)
                }
            }
        })
    }

    /**
     * After the default back handling, this opens NPHomePage with a slide-from-left transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this@NPSelfBank, NPHomePage::class.java))
        overridePendingTransition(
            R.anim.pull_in_left, R.anim.push_out_right
        )
    }
}
