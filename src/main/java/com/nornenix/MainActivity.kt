/*
 * Base activity with shared helpers for its subclasses: a blocking progress dialog, a one-button
 * alert, a SOAP request wrapper, and saving a Base64 image to disk. `callWebService` is the main
 * path. It wraps the request in WAREQ, builds the SOAP envelope and sends it. It then cuts the
 * JSON out of the reply and either finishes the activity (STCODE 2) or passes the WARESP object to
 * the caller's `ResponseCallback`. `pleaseWaitDialog` is the shared state: `showPleaseWait`
 * creates it and `dismissProgress` closes it, so they must be called in that order.
 */
package com.nornenix

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import com.nornenix.model.AppConfig
import com.nornenix.model.MenuItem2
import com.nornenix.network.ResponseCallback
import org.json.JSONObject

open class MainActivity : AppCompatActivity() {
    var menuItem: MenuItem2? = null
    var message = ""
    /**
     * Assigned only in `showPleaseWait`. Calling `dismissProgress` before any `showPleaseWait`
     * throws `UninitializedPropertyAccessException`.
     */
    lateinit var pleaseWaitDialog: ProgressDialog
    var sessionId = ""
    var amount = ""
    var merchantId = ""
    var terminalId = ""
    var zone = ""
    var status = ""
    var transactionId = ""
    var bankName = ""
    var accessCode = ""
    var operatorCode = ""
    var description = ""
    var merchantName = ""
    var provider = ""
    var reference = ""
    var customerId = ""
    var remarks = ""
    var note = ""
    var label = ""

    open fun showPleaseWait(context: Context) {
        try {
            pleaseWaitDialog = ProgressDialog(context)
            pleaseWaitDialog.show()
            // The transparent window background lets only the custom layout be visible.
            if (pleaseWaitDialog.window != null) {
                pleaseWaitDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            // The layout is set after `show()` so it replaces the one `ProgressDialog` installs
            // when it is first created.
            pleaseWaitDialog.setContentView(R.layout.npprogress_dialog)
            pleaseWaitDialog.isIndeterminate = true
            pleaseWaitDialog.setCancelable(false)
            pleaseWaitDialog.setCanceledOnTouchOutside(false)
        } catch (e: ClassCastException) {
            e.printStackTrace()
            showAlert(context, context.resources.getString(R.string.nperror_occured), R.drawable.nperror)
        }
    }

    /**
     * The request is URL-encoded, not XML-escaped, before it goes into sRequest. For example
     * "<WAREQ>a b</WAREQ>" becomes "%3CWAREQ%3Ea+b%3C%2FWAREQ%3E". `methodName` is used directly
     * as the body element name. The header takes the session, access key and coordinates from
     * `AppConfig` when the envelope is built.
     */
    fun buildSoapEnvelope(sReqData: String, methodName: String): String {
        var encodedReq = ""
        try {
            encodedReq = URLEncoder.encode(sReqData, "utf-8")
            return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                    + " xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "<soap:Header>"
                    + "<NTAWLASoapHeader xmlns=\"http://tempuri.org/\">" + "<SessionID>"
                    + AppConfig.sessionId + "</SessionID>" + "<AccessKey>" + AppConfig.accessKey + "</AccessKey>"
                    + "<Latitude>" + AppConfig.latitude + "</Latitude>" + "<Longitude>"
                    + AppConfig.longitude + "</Longitude>" + "</NTAWLASoapHeader>" + "</soap:Header>"
                    + "<soap:Body>" + "<" + methodName + " xmlns=\"http://tempuri.org/\">"
                    + "<sRequest>" + encodedReq + "</sRequest>" + "</" + methodName + ">"
                    + "</soap:Body>" + "</soap:Envelope>")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when encoding throws; the caller then gets an empty string.
        return ""
    }


    /**
     * Builds a non-cancelable dialog titled with `AppConfig.appName` whose only button, "Ok",
     * dismisses it. A `NullPointerException` is rethrown as is. An `IllegalStateException` is
     * replaced by a new one with no message. Any other exception is only logged.
     */
    open fun showAlert(context: Context?, msg: String?, image: Int) {
        try {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(msg).setTitle(AppConfig.appName)
                    .setIcon(image).setCancelable(false).setPositiveButton("Ok", DismissClickListener)
            builder.create()
            builder.setCancelable(false)
            builder.show()
        } catch (e: NullPointerException) {
            e.printStackTrace()
            throw e
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            throw IllegalStateException()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A single stateless listener shared by every alert.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog!!.dismiss()
        }
    }

    /**
     * NPWA_GetServiceLogo is checked on every path, so this method neither shows nor dismisses the
     * progress dialog for it. For every other method, a shown dialog is dismissed on each outcome
     * below.
     */
    fun callWebService(request: String, methodName: String, pageName: String, context: Context, webCallback: ResponseCallback) {
        try {
            if (methodName != "NPWA_GetServiceLogo") {
                showPleaseWait(context)
            }
            val wrappedRequest = "<WAREQ>$request</WAREQ>"
            val envelope = buildSoapEnvelope(wrappedRequest, methodName)
            // The envelope is sent as its UTF-8 bytes with content type application/soap+xml,
            // which matches the SOAP 1.2 namespace used in `buildSoapEnvelope`.
            c.b.a_2.b(AppConfig.baseUrl + pageName).v("application/soap+xml").t(envelope.toByteArray(charset = kotlin.text.Charsets.UTF_8)).y(methodName).x(c.b.c.e_2.HIGH).u().p(object : c.b.g.p {
                override fun a(error: c.b.e.a_2?) {
                    if (methodName != "NPWA_GetServiceLogo") {
                        dismissProgress()
                    }
                    // The alert text is `error.c()` followed by a space.
                    showAlert(context, "${error!!.c()} ", R.drawable.nperror)
                }

                override fun b(response: String) {
                    try {
                        if (response != "") {
                            // Keeps the text from the first "{" through the last "}", dropping the
                            // SOAP XML around the JSON. If the reply has no braces, `substring`
                            // throws and the generic catch below only dismisses the dialog.
                            val finalRes = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1)
                            val joResponse = JSONObject(finalRes).getJSONObject("WARESP")
                            // The dialog is dismissed only after WARESP parses; parse failures
                            // dismiss it in the catch blocks instead.
                            if (methodName != "NPWA_GetServiceLogo") {
                                dismissProgress()
                            }
                            // With STCODE 2, STMSG is returned to the launching activity as the
                            // "msg" extra with `RESULT_OK`, and the callback is not called. Every
                            // other code hands the whole WARESP object to `webCallback`.
                            if (joResponse.getInt("STCODE") == 2) {
                                message = joResponse.getString("STMSG")
                                val intent = Intent()
                                intent.putExtra("msg", message)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            } else {
                                webCallback.onResponse(joResponse)
                            }
                        } else if (methodName != "NPWA_GetServiceLogo") {
                            // An empty reply only closes the progress dialog.
                            dismissProgress()
                        }
                    } catch (e: org.json.JSONException) {
                        // A missing WARESP or STCODE ends here, with no alert shown to the user.
                        e.printStackTrace()
                        if (methodName != "NPWA_GetServiceLogo") {
                            dismissProgress()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (methodName != "NPWA_GetServiceLogo") {
                            dismissProgress()
                        }
                    }

                }
            })
        } catch (e: Exception) {
            // Exceptions thrown while building or starting the request are only logged.
            e.printStackTrace()
        }
    }


    open val isExternalStorageMounted: Boolean
        get() {
            val state = Environment.getExternalStorageState()
            // True only for `MEDIA_MOUNTED`; a read-only mount counts as not mounted.
            return Environment.MEDIA_MOUNTED == state
        }

    open fun dismissProgress() {
        // The `isShowing` check makes repeated calls harmless.
        if (pleaseWaitDialog.isShowing) {
            pleaseWaitDialog.dismiss()
        }
    }

    open fun decodeBase64Image(base64Str: String?): Bitmap? {
            // `Base64.decode` throws `IllegalArgumentException` on malformed input, and
            // `decodeByteArray` returns null if the bytes are not an image.
            val decodedBytes = Base64.decode(base64Str, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Throws(IOException::class)
    open fun saveBitmapToFile(base64Image: String?, imgName: String, imgType: String): File {
        // Throws `NullPointerException` when the string does not decode to a bitmap.
        val decodebitmap = decodeBase64Image(base64Image)!!
        val storageDirectory: File
        if (isExternalStorageMounted) {
            storageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            storageDirectory = Environment.getDataDirectory()
        }
        val myDir = File("${storageDirectory.absoluteFile}/${AppConfig.appName}")
        // have the object build the directory structure, if needed.
        if (!myDir.exists()) {
            if (!myDir.mkdirs()) {
                myDir.mkdirs()
            }
        }
        val imageFile = File(storageDirectory.absoluteFile.toString() + "/" + AppConfig.appName + "/" + imgName)
        if (imageFile.exists()) {
            imageFile.delete()
        }
        val filePath = myDir.absolutePath + "/" + imgName
        // Throws `FileNotFoundException`, an `IOException`, if the directory could not be created.
        val out = FileOutputStream(filePath)
        if (imgType.endsWith(".jpeg", true) || imgType.endsWith(".jpg", true)) {
            decodebitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        } else if (imgType.endsWith(".png", true)) {

            decodebitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
        }
        out.flush()
        out.close()
        // imageFile names the same file as filePath.
        return imageFile
    }

}
