/*
 * Lists service transactions in a RecyclerView and, for successful ones, turns a button press into
 * a printed receipt. Each row binds one ServiceItem, and the row's button opens a dialog where a
 * convenience fee is entered. The dialog's download button adds that fee to the bill amount and
 * asks the web service, through mainActivity, for the receipt data of that transaction ID. The
 * JSON reply goes to processResponse, which on status code 0 reads the receipt fields and hands
 * them to loadReceiptHtml. That builds an HTML page in an off-screen WebView and, once the page
 * has loaded, printWebView sends it to the Android print framework; the webView field holds the
 * receipt view from the start of loading until its page finishes.
 */
package com.nornenix

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.model.ServiceItem
import com.nornenix.network.ResponseCallback
import org.json.JSONException
import org.json.JSONObject

/**
 * The adapter keeps the list reference it is given rather than a copy, so getItemCount and
 * onBindViewHolder always read its current contents. Adding or removing items only shows on screen
 * after the matching notify call on this adapter. The context is used for the dialog, the WebView,
 * the print service and the alerts.
 */
class TransactionAdapter(private val dataList: ArrayList<ServiceItem>, val context: Context) : RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>() {

    /**
     * Caches the row's child views so that binding a recycled row does not search the layout
     * again.
     */
    class TransactionViewHolder(row: View):RecyclerView.ViewHolder(row)
    {
        /**
         * Each lookup is cast straight to TextView or Button, so inflating a layout whose view
         * with one of these IDs has another type throws ClassCastException when the holder is
         * created.
         */
        val tranIdView = itemView.findViewById<View>(R.id.tranid) as TextView
        val dateView = itemView.findViewById<View>(R.id.trn_date) as TextView
        val amountView = itemView.findViewById<View>(R.id.trn_amount) as TextView
        val customerNoView = itemView.findViewById<View>(R.id.tcusno) as TextView
        val statusView = itemView.findViewById<View>(R.id.trnstatus) as TextView
        val statusMessageView = itemView.findViewById<View>(R.id.trnstmsg) as TextView
        val serviceNameView = itemView.findViewById<View>(R.id.trnsername) as TextView
        val serviceTypeView = itemView.findViewById<View>(R.id.tsertype) as TextView
        val productIdView = itemView.findViewById<View>(R.id.tproid) as TextView
        val serviceIdView = itemView.findViewById<View>(R.id.tserid) as TextView
        val operatorIdView = itemView.findViewById<View>(R.id.toprid) as TextView
        val showButton = itemView.findViewById<View>(R.id.npbtn_show) as Button
    }



    /**
     * Copies every display field of the item at this position into the row and wires the receipt
     * button to that same item.
     */
    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        var serviceItem=dataList[position]
        holder.amountView.text=serviceItem.amount
        holder.tranIdView.text=serviceItem.transactionId
        holder.dateView.text=serviceItem.transactionDate
        holder.customerNoView.text=serviceItem.customerNo
        holder.statusView.text=serviceItem.statusDescription
        holder.statusMessageView.text=serviceItem.statusMessage
        holder.serviceIdView.text=serviceItem.serviceId
        // The view named for the product ID is filled from the item's providerId.
        holder.productIdView.text=serviceItem.providerId
        holder.serviceNameView.text=serviceItem.serviceName
        holder.serviceTypeView.text=serviceItem.serviceType
        holder.operatorIdView.text=serviceItem.operatorId

        // The check is a case-sensitive substring match: a status of "Success" or "Successful"
        // shows the button, while "success" or "Failed" hides it. Both branches set the
        // visibility, so a recycled row never keeps the button state of the item it showed before.
        if(serviceItem.statusDescription.contains("Success"))
        holder.showButton.visibility=View.VISIBLE
        else
            holder.showButton.visibility=View.GONE
        // A new listener is set on every bind, replacing the one from the row's previous item, so
        // a click always opens the dialog for the item now shown.
        holder.showButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showTransactionDialog(context,serviceItem)
            } })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        // The row is inflated with attachToRoot false because the RecyclerView adds the returned
        // view to itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.serlistrpt_npcustom_row,parent,false)
        return TransactionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Instance the adapter uses for its alert dialogs and for sending the receipt request.
     */
    val mainActivity = MainActivity()
    /**
     * Set to the receipt WebView when a load starts and cleared in onPageFinished after printing.
     * Starting a second receipt before the first finishes replaces the reference.
     */
    private var webView : WebView? = null
    /**
     * Hands the loaded page to the system print dialog as a job named "Document" with default
     * print attributes. The print manager is looked up only on API 19 and above and the WebView
     * print adapter is created only on API 21 and above. Below API 19 the method returns without
     * printing.
     */
    private fun printWebView(webView: WebView) {
        var printManager : PrintManager? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        }
        var printAdapter : PrintDocumentAdapter? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printManager!!.print("Document", printAdapter!!, PrintAttributes.Builder().build())
        }

    }


    // Renders the receipt in an off-screen WebView and prints it once the page has loaded.
    private fun loadReceiptHtml(
        serviceItem: ServiceItem,
        totalAmount: String,
        fName: String,
        trDate: String,
        bleId: String,
        trnId: String,
        trnMode: String,
        custName: String,
        blPrd: String,
        blNo: String,
        billDate: String,
        dueDate: String,
        sercharge: String,
        blName: String,
        Channel: String,
        apno: String,
        tStatus: String,
        mobile: String
    ) {
        // The view is built from the adapter's context and is never attached to a window; it
        // exists only to lay out the receipt for printing.
        val receiptWebView = WebView(context)
        // Returning false from shouldOverrideUrlLoading leaves any navigation inside this WebView.
        receiptWebView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // Printing waits for this callback so that the print adapter is created from a fully
            // rendered page, including the logo image.
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                webView = null
            }
        })
        // Stored before the load starts, so the field already points at this view when
        // onPageFinished runs and clears it.
        webView = receiptWebView
        receiptWebView.loadDataWithBaseURL(
            null, "<!DOCTYPE html>" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><style type=\"text/css\">\n" +
                    " body {font-family: 'Gill Sans', 'Gill Sans MT', Calibri, 'Trebuchet MS', sans-serif \n }\n" +
                    ".auto-style2 { text-align: justify; }\n" +
                    ".auto-style4 {text-align: right;height: 2px;margin-top: 0px; }\n" +
                    "tr { border-bottom: 1px solid black;border-collapse: collapse; }\n" +
                    "\u200B.newStyle1 {font-family: Georgia, \"Times New Roman\", Times, serif \n}\n" +
                    ".newStyle2 {\n" +
                    "border-collapse: collapse;\n }\n" +
                    "</style><script type=\"text/javascript\"></script>\n" +
                    "</head>\n" +
                    "<body onload=\"gotoHtml()\">\n" +
                    "<table style=\"width: 400px; margin: 0px auto auto auto; border: none; height: 100px;\">\n" +
                    "<tr>\n" +
                    "<td style=\"border-bottom: none\">\n" +
                    "<table style=\"border-bottom: none;width:100%;\">\n" +
                    "<tr>\n" +
                    "<td class=\"auto-style2\">&nbsp;</td>\n" +
                    "<td class=\"auto-style2\" id=\"baLogo\" style=\"text-align:right;\">\n" +
                    "<img alt=\"logo\" longdesc=\"logo comp\" src=\"file:///android_asset/images/bbps.png\" style=\"width:100px; height:34px;\" />\n" +

                    "</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td>\n" +
                    "<table style=\"width: 100%; padding: 2px 2px 2px 2px; border-top: none;margin-bottom: auto; border-radius: 10px 10px; height: 100px; align:center;\">\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Firm Name</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtfirmname \"  style=\"font-family:7px;\">" + fName + "</td>\n" +

                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px\" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Biller Name</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillerName\" style=\"font-family:7px;\">" + blName + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px\" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Biller ID</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillerId \" style=\"font-family:7px;\">" + bleId + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Customer No</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtcusmob\" style=\"font-family:7px;\">"+serviceItem.customerNo+"</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" + "</tr>\n" +
                    "<tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Transaction ID</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txttrnId \" style=\"font-family:7px;\">" + trnId + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Customer Name</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" trCustName \" style=\"font-family:7px;\">" + custName + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Mobile Number</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtMobileNo \" style=\"font-family:7px;\">" + mobile + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<tr id=\" trBillDate \">\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Bill Date</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillDate \" style=\"font-family:7px;\">" + billDate + "</td>\n" +
                    "</tr>\n" +
                    "<tr id=\" lineBillperiod \">\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr id=\" trBillPeriod \">\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Bill Period</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillPeriod \" style=\"font-family:7px;\">" + blPrd + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "</td>\n" +

                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Bill Number</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillNo \" style=\"font-family:7px;\">" + blNo + "</td>\n" +
                    "</tr>\n" +
                    "<tr id=\" tdDD \">\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr id=\" trDueDate \">\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Due Date</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtDueDate \"style=\"font-family:7px;\">" + dueDate + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Bill Amount</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtBillAmount \"style=\"font-family:7px;\">" + serviceItem.amount + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Customer Convenience Fees</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtSCharge \"style=\"font-family:7px;\">" + sercharge + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Total amount</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtTotalAmount \" style=\"font-family:7px;\">" + totalAmount + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Transaction Date And Time</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtTrnDate \" style=\"font-family:7px;\">" + trDate + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Initiating Channel</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtInitChannel \" style=\"font-family:7px;\">" + Channel + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2 \" colspan=\"1\" style=\"font-family:7px;\">Payment Mode</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\"txtTrnMode\" style=\"font-family:7px;\">" + trnMode + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "</td>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\"height : - 6 px \" />\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Transaction Status</td>\n" +
                    "<td class=\"auto -style2\">:</td>\n" +
                    "<td id=\" txtStatus\" style=\"font-family:7px;\">" + tStatus + "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td colspan=\"4\">\n" +
                    "<hr style=\" height : - 6 px\"/>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td class=\" newStyle2\" colspan=\"1\" style=\"font-family:7px;\">Approval Number</td>\n" +
                    "<td class=\" auto -style2\">:</td>\n" +
                    "<td id=\" txtApprovalNo \" style=\"font-family:7px;\">" + apno + "</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "        </tr>\n" +
                    "<td style=\" text -align: center\" id=\"txtFooter\"><font name=\"Times new Roman\"> <span class=\"newStyle1\">Thanks for your Business !</span> </font></td>\n" +
                    "        </tr>\n" +
                    "    </table>\n" +
                    "</body>\n" +
                    "</html>", "text/HTML", "UTF-8", null
        )
    }


    /**
     * Turns the web service reply into either a receipt print or an error alert. The totalAmount
     * and sercharge arguments are the values worked out when download was pressed, not values from
     * the reply.
     */
    private fun processResponse(
        response: JSONObject,
        serviceItem: ServiceItem, totalAmount: String, sercharge: String
    ) {
        // Every getInt, getJSONObject and getString call throws JSONException if its key is
        // missing or has the wrong type, so one absent receipt field ends in the parse-error alert
        // instead of a partial receipt.
        try {

            // A status code of 0 is the only case read as success; in that case STMSG carries a
            // nested object of receipt fields rather than text.
            if (response.getInt("STCODE") == 0) {
                // Each short key below is read into the matching receipt value; all fifteen must
                // be present for the receipt to be built.
                val receiptJsonObj: JSONObject = response.getJSONObject("STMSG")
                val fName = receiptJsonObj.getString("FRNM")
                val trDate = receiptJsonObj.getString("TRDT")
                val blName = receiptJsonObj.getString("BLNM")
                val bleId = receiptJsonObj.getString("BLID")
                val trnId = receiptJsonObj.getString("TRID")
                val trnMode = receiptJsonObj.getString("TRMD")
                val custName = receiptJsonObj.getString("CSNM")
                val blPrd = receiptJsonObj.getString("BLPR")
                val blNo = receiptJsonObj.getString("BLNO")
                val billDate = receiptJsonObj.getString("BLDT")
                val dueDate = receiptJsonObj.getString("DUDT")
                val Channel = receiptJsonObj.getString("INCH")
                val apno = receiptJsonObj.getString("APNO")
                val tStatus = receiptJsonObj.getString("TRST")
                val mobile = receiptJsonObj.getString("RFMN")
                loadReceiptHtml(
                    serviceItem,
                    totalAmount,
                    fName,
                    trDate,
                    bleId,
                    trnId,
                    trnMode,
                    custName,
                    blPrd,
                    blNo,
                    billDate,
                    dueDate,
                    sercharge,
                    blName,
                    Channel,
                    apno,
                    tStatus,
                    mobile
                )

            } else {
                // For any non-zero code, STMSG is read as the text shown to the user. If it is not
                // a plain string, the catch below shows the parse-error alert instead.
                val msg = response.getString("STMSG")

                mainActivity.showAlert(context, msg, R.drawable.nperror)
            }
        } catch (e: JSONException) {
            // A parse failure is logged and shown; no print job starts.
            e.printStackTrace()
            mainActivity.showAlert(context, "Data Parsing Error", R.drawable.nperror)
        }
    }

    /**
     * Builds a modal dialog that shows the chosen transaction and collects the convenience fee
     * before the receipt is requested.
     */
    private  fun showTransactionDialog(context: Context, serviceItem: ServiceItem){
        val dialog = Dialog(context, R.style.NPDialogAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside touches do not close the dialog, so the cancel button is the
        // only way out. Pressing download leaves it open, since that listener never dismisses it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.np_trncharge)
        val trnid = dialog.findViewById<View>(R.id.txttrnid) as TextView
        val sername = dialog.findViewById<View>(R.id.txtsername) as TextView
        val custid = dialog.findViewById<View>(R.id.txtcid) as TextView
        var trndate = dialog.findViewById<View>(R.id.txttrndate) as TextView
        val status = dialog.findViewById<View>(R.id.txtstatus) as TextView
        val amt = dialog.findViewById<View>(R.id.txtamt) as TextView
        // The fee entered here is read only when download is pressed, not while it is being typed.
        val amtupdate = dialog.findViewById<View>(R.id.et_amt) as EditText
        var download = dialog.findViewById<View>(R.id.downlaod_btn) as Button
        var cancle = dialog.findViewById<View>(R.id.cancle_btn) as Button
        // The dialog's status line shows the item's statusMessage, while the row's status column
        // shows statusDescription.
        amt.setText(serviceItem.amount)
        sername.text = serviceItem.serviceName
        trnid.text = serviceItem.transactionId
        custid.text = serviceItem.customerNo
        trndate.text = serviceItem.transactionDate
        status.text = serviceItem.statusMessage
        // The listener receives the fee field, the item and the context; the dialog itself is
        // passed only to the cancel listener.
        download.setOnClickListener(DownloadClickListener(amtupdate, serviceItem, context))
        cancle.setOnClickListener(DismissClickListener(dialog))
        dialog.show()

    }
    /**
     * An inner class because it calls the adapter's mainActivity and processResponse. It keeps the
     * fee field, the item and the context given when the dialog was built.
     */
    inner class DownloadClickListener(
        private val amountInput: TextView,
        private  val serviceItem: ServiceItem, private val context1: Context,
    ) :
        View.OnClickListener {
        /**
         * Works out the total and the fee to show, then sends the receipt request. The result
         * comes back later through ReceiptResponseCallback, not through a return value.
         */
        override fun onClick(v: View?) {

            // The entered value is the convenience fee added on top of the bill amount.
            var surcharge = amountInput.text.toString()
            // Stays empty only until one of the two branches below assigns it.
            var totalAmount = ""
            // A fee that is not a number, such as a lone ".", counts as no fee.
            if (surcharge.toBigDecimalOrNull() != null) {
                // Both values are parsed exactly as decimals: a bill of "100.50" with a fee of
                // "10" gives "110.50". toPlainString keeps the result free of exponent notation. A
                // null bill amount throws at the non-null assertion, and a non-numeric one throws
                // NumberFormatException; neither is caught here.
                totalAmount = (serviceItem.amount!!.toBigDecimal() + surcharge.toBigDecimal()).toPlainString()
            } else {
                // With an empty field the total is the bill amount string unchanged, and the fee
                // sent on is "0".
                totalAmount = serviceItem.amount!!
                // The total in this branch keeps the amount string exactly as stored, without
                // decimal normalising, so "100.5" stays "100.5".
                surcharge = "0"
            }
            // The request names the receipt type and passes the transaction ID in the TNO element,
            // with the method and service names passed separately. The callback carries the total
            // and fee from this click, so each reply is printed with the values entered when its
            // own request was made.
            mainActivity.callWebService(
                "<REQTYPE>NPWAUBTRD</REQTYPE><TNO>${serviceItem.transactionId}</TNO>",
                "NPWA_UBTrnRecData",
                "AppService.asmx",
                context1,
                ReceiptResponseCallback(totalAmount,surcharge)
            )

        }

        /**
         * Nested inside DownloadClickListener, so it reads that listener's serviceItem and the
         * adapter's processResponse. It carries only the two values that are not on the item.
         */
        inner class ReceiptResponseCallback(
            private val totalAmount: String, private val sercharge: String,
        ) : ResponseCallback {
            override fun onResponse(response: JSONObject) {
                // The interface's own onResponse runs first, and only then is the reply parsed for
                // the receipt.
                super.onResponse(response)
                processResponse(response, serviceItem, totalAmount, sercharge)
            }
        }
    }
    /**
     * A plain nested class, since closing the dialog needs nothing from the adapter except the
     * dialog passed in.
     */
    class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

}
