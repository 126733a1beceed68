/*
 * Shows service transactions in a RecyclerView and prints a payment receipt for successful ones.
 * onCreateViewHolder inflates a row, ReceiptViewHolder looks up its text views once, and
 * onBindViewHolder copies a ServiceItem's fields into them and shows the print button only for
 * successful statuses. Tapping the button builds an HTML receipt in an off-screen WebView. When
 * the page has finished loading, printWebView passes the WebView to the Android print framework.
 */
package com.nornenix

import android.content.Context
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.model.ServiceItem

class ReceiptAdapter(mData: ArrayList<ServiceItem>, context: Context) : RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder>() {
    /**
     * Used to create the receipt WebView and to get the PrintManager.
     */
    private var context: Context? = context
    private val mac = MainActivity()
    /**
     * Holds the receipt WebView from the moment rendering starts until its page has loaded and
     * printing has begun; it is the only reference the adapter keeps to it.
     */
    private var webView: WebView? = null

    /**
     * Fills a recycled row from the item at this position and attaches a print action bound to
     * that item.
     */
    override fun onBindViewHolder(holder: ReceiptViewHolder, i1: Int) {
        val serviceItem = data[i1]

        holder.amount.text = serviceItem.amount
        holder.tranId.text = serviceItem.transactionId
        holder.trnDate.text = serviceItem.transactionDate
        holder.customerNo.text = serviceItem.customerNo
        holder.status.text = serviceItem.statusDescription
        holder.statusMsg.text = serviceItem.statusMessage
        holder.serviceId.text = serviceItem.serviceId
        holder.productId.text = serviceItem.providerId
        holder.serviceName.text = serviceItem.serviceName
        holder.serviceType.text = serviceItem.serviceType
        holder.operatorId.text = serviceItem.operatorId

        // A case-sensitive substring test: "Transaction Success" shows the button, while "success"
        // or "Failed" hide it. Both branches set visibility because a recycled row keeps its old
        // value. A null statusDescription throws here.
        if (serviceItem.statusDescription!!.contains("Success"))
            holder.showButton.visibility = View.VISIBLE
        else holder.showButton.visibility = View.GONE

        // Every field passed is force-unwrapped, so a tap throws if any of them is null.
        holder.showButton.setOnClickListener {
            renderReceipt(serviceItem.amount!!,serviceItem.transactionId!!,serviceItem.statusMessage!!,serviceItem.transactionDate!!,serviceItem.customerNo!!,serviceItem.serviceName!!)
        }
    }

    /**
     * Builds the receipt page from the six values and loads it into a new WebView; printing starts
     * from the WebView's load callback, not from this method.
     */
    private fun renderReceipt(amount: String, tranId: String,statusMsg: String,trnDate: String,customerNo: String,serviceName: String){

        val receiptWebView = WebView(context!!)
        receiptWebView.setWebViewClient(object : WebViewClient() {
            // Fires only after the HTML has loaded, so the print job sees a laid-out receipt.
            // Clearing webView afterwards drops the adapter's reference.
            override fun onPageFinished(view: WebView, url: String) {
                printWebView(view)
                webView = null
            }

            // Returning false lets the WebView load any navigated URL itself instead of handing it
            // to another app.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        })
        webView = receiptWebView

        // The page has a print-only style that sets the page and html margins to zero, a "PAYMENT
        // RECEIPT" heading, and a bordered table 250px wide with rows for Txn No., Txn Date,
        // Service, Cust ID/No, Status and Amount. The values are inserted into the markup as
        // given.
        val htmlContent = "<!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title></title><style type=\"text/css\" media=\"print\">\n" +
                "        @page {\n" +
                "            size: auto; /* auto is the initial value */\n" +
                "            margin: 0mm; /* this affects the margin in the printer settings */\n" +
                "        }\n" +
                "\n" +
                "        html {\n" +
                "            background-color: #FFFFFF;\n" +
                "            margin: 0px; /* this affects the margin on the html before sending to printer */\n" +
                "        }\n" +
                "    </style>\n" +
                "    <style type=\"text/css\">\n" +
                "        .auto-style2 {\n" +
                "            text-align: justify;\n" +
                "        }\n" +
                "\n" +
                "        .auto-style4 {\n" +
                "            text-align: right;\n" +
                "            height: 2px;\n" +
                "            margin-top: 0px;\n" +
                "        }\n" +
                "\n" +
                "        tr {\n" +
                "            border-bottom: 1px solid black;\n" +
                "            border-collapse: collapse;\n" +
                "        }\n" +
                "\n" +
                "        \u200B.newStyle1 {\n" +
                "            font-family: Georgia, \"Times New Roman\", Times, serif;\n" +
                "        }\n" +
                "\n" +
                "        .newStyle2 {\n" +
                "            border-collapse: collapse;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body onload=\"gotoHtml()\">\n" +
                "    <table style=\"width: auto; margin: 0px auto auto auto; border: none; height: 100%;\">\n" +
                "        <tr style=\"border: none;\">\n" +
                "            <td class=\"auto-style2\" style=\"text-align:center;\">\n" +
                "                <div style=\"height: 15px; width:100%;\">\n" +
                "                    <h4 class=\"auto-style4\" style=\"text-align:center;\">\n" +
                "                        <b><font color=\"blue\"><i>PAYMENT RECEIPT</i> </font></b>\n" +
                "                    </h4>\n" +
                "                </div>\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "        <tr>\n" +
                "            <td>\n" +
                "                <table style=\"width: 250px; padding: 3px 3px 3px 3px; border-top: none; border: 1px solid black; margin-bottom: auto; border-radius: 10px 10px; align:center;\">\n" +
                "                    <tr style=\"border: none;padding:0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Txn No.</td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtTID\" colspan=\"2\" style=\"font-size: 12px;\">" + tranId + "</td>\n" +
                "                    </tr>\n" +
                "                    <tr style=\"border: 0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Txn Date</td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtTxDate\" style=\"font-size: 12px;\">" + trnDate + "</td>\n" +
                "                    </tr>\n" +
                "                    <tr style=\"border: none;padding:0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Service</td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtSN\" style=\"font-size: 12px;\">" + serviceName + "</td>\n" +
                "                    </tr>\n" +
                "                    <tr style=\"border: 0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Cust ID/No </td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtCustMob\" style=\"font-size: 12px;\">" + customerNo + "</td>\n" +
                "                    </tr>\n" +
                "                    <tr style=\"border: 0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Status</td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtStatus\" style=\"font-size: 12px;\">" + statusMsg + "</td>\n" +
                "                    </tr>\n" +
                "                    <tr style=\"border: 0px;\">\n" +
                "                        <td class=\"newStyle2\" style=\"font-size: 12px;\">Amount</td>\n" +
                "                        <td class=\"auto-style2\">:</td>\n" +
                "                        <td id=\"txtAmt\" style=\"font-size: 12px;\">" + amount + "</td>\n" +
                "                    </tr>\n" +
                "                </table>\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "        <tr>\n" +
                "            <td style=\"text-align: center\" id=\"txtFooter\">\n" +
                "                <font name=\"Times new Roman\"> <span class=\"newStyle1\"></span> </font>\n" +
                "            </td>\n" +
                "        </tr>\n" +
                "    </table>\n" +
                "</body>\n" +
                "</html>"

// Load HTML content into WebView
        receiptWebView.loadDataWithBaseURL(null, htmlContent, "text/HTML", "UTF-8", null)
    }

     /**
      * Prints the rendered WebView under the job name "Document" with default print attributes,
      * which opens the system print dialog.
      */
     private fun printWebView(view: WebView) {
        var mPrintManager: PrintManager? = null
        // The PrintManager service is requested only on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mPrintManager = context?.getSystemService(Context.PRINT_SERVICE) as PrintManager
        }
        var printAdapter: PrintDocumentAdapter? = null
        // The single-argument createPrintDocumentAdapter is called only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = view.createPrintDocumentAdapter("Document")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mPrintManager!!.print("Document", printAdapter!!, PrintAttributes.Builder().build())
        }
    }

    /**
     * The view type is ignored because every row uses one layout. Passing false for attachToRoot
     * leaves adding the row to the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i1: Int): ReceiptViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.serlistrpt_npcustom_row, parent, false)
        return ReceiptViewHolder(view)
    }

    /**
     * The row count always equals the size of the list given at construction.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up each row's views once so binding does no findViewById calls. The productId view
     * shows the item's providerId.
     */
    class ReceiptViewHolder(row: View) : RecyclerView.ViewHolder(row) {
        val tranId: TextView = itemView.findViewById(R.id.tranid)
        val trnDate: TextView = itemView.findViewById(R.id.trn_date)
        val amount: TextView = itemView.findViewById(R.id.trn_amount)
        val customerNo: TextView = itemView.findViewById(R.id.tcusno)
        val status: TextView = itemView.findViewById(R.id.trnstatus)
        val statusMsg: TextView = itemView.findViewById(R.id.trnstmsg)
        val serviceName: TextView = itemView.findViewById(R.id.trnsername)
        val serviceType: TextView = itemView.findViewById(R.id.tsertype)
        val productId: TextView = itemView.findViewById(R.id.tproid)
        val serviceId: TextView = itemView.findViewById(R.id.tserid)
        val operatorId: TextView = itemView.findViewById(R.id.toprid)
        val showButton: Button = itemView.findViewById(R.id.npbtn_show)
    }

    /**
     * Property initializers run in declaration order, but data is read only in the overridden
     * adapter methods, which run after construction, so it is always set before use.
     */
    private val data = mData
}
