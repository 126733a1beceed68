/*
 * Shows each ServiceItem as a row with its name and a logo, and on tap either hands the chosen
 * operator to the host or opens a details screen. For the logo, onBindViewHolder tries a bundled
 * drawable named img plus the service id, then a cached <serviceId>.jpg file, and otherwise shows
 * a placeholder while the host MainActivity fetches the logo and saveLogo stores it through the
 * host. Nothing here rebinds the row after saving, so the placeholder stays until the row is bound
 * again. The context must be a MainActivity, and in "Report" mode also an OperatorSelectListener.
 */
package com.nornenix.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.nornenix.MainActivity
import com.nornenix.NPUtilityDetails
import com.nornenix.R
import com.nornenix.model.AppConfig
import com.nornenix.model.ServiceItem
import com.nornenix.network.ResponseCallback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.io.File

import org.json.JSONException
import org.json.JSONObject

/**
 * Adapter for the service list with logos.
 * Consumes ServiceItem (serviceId, serviceName, code).
 */
class ServiceLogoAdapter(
    private val context: Context,
    private val items: ArrayList<ServiceItem>,
    private val pageName: String
) : RecyclerView.Adapter<ServiceLogoAdapter.LogoViewHolder>() {

    /**
     * Both fields are overwritten on every bind and so describe only the most recently bound row;
     * reading them before the first bind throws.
     */
    lateinit var tempFile: File
    lateinit var extBaseDir: File
    // The hosting screen runs the logo call, so that an STCODE 2 reply ends that screen.
    private var mainActivity = context as MainActivity

    /**
     * Caches the row's image and text views; the row layout needs ids item_image and item_text.
     */
    class LogoViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
        val image: ImageView = rowView.findViewById(R.id.item_image)
        val title: TextView = rowView.findViewById(R.id.item_text)
        val row: View = rowView
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: LogoViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.serviceName

        // Pick the base directory for cached logos
        extBaseDir = if (mainActivity.isExternalStorageMounted) {
            // The choice is made per bind from the host's isExternalStorageMounted flag, so it
            // follows mount changes between binds.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            Environment.getDataDirectory()
        }

        // Try to find a drawable resource id for this service
        val resId = context.resources.getIdentifier("img${item.serviceId}", "drawable", context.packageName)

        // With serviceId "12" this gives <base>/<AppConfig.appName>/12.jpg.
        val path = extBaseDir.absoluteFile.toString() + "/" + AppConfig.appName + "/" + item.serviceId + ".jpg"
        // Creating the File only builds a path; exists() below decides whether a cached logo is
        // there.
        tempFile = File(path)

        // Stays null on the fetch path, so the shared settings block below is skipped and the
        // placeholder request sets its own.
        var builder: RequestCreator? = null
        // getIdentifier returns 0 when no drawable has that name, so nonzero means a bundled logo
        // exists.
        if (resId != 0) {
            builder = Picasso.get().load(resId)
        } else {
            // no bundled drawable: use the cached file, or show a placeholder and fetch the logo
            if (!tempFile.exists()) {
                // Any exception from the placeholder load or the web call is printed and the row
                // keeps whatever image it had.
                try {
                    val fallbackRes = R.drawable.npic_imagenotavailable
                    val fallback = Picasso.get().load(fallbackRes)
                    fallback.noFade()
                    fallback.placeholder(R.drawable.npic_imagenotavailable)
                    fallback.error(R.drawable.npic_imagenotavailable)
                    fallback.into(holder.image)
                    // The callback saves with app "0", so the file is named after the service id;
                    // the !! requires serviceId to be non-null.
                    mainActivity.callWebService("<REQTYPE>NPWAGSLO</REQTYPE>"+"<SID>${item.serviceId}</SID>", "NPWA_GetServiceLogo", "AppService.asmx", context,object : ResponseCallback{
                        override fun onResponse(jsonObject: JSONObject) {
                            saveLogo(jsonObject,item.serviceId!!,"0")
                        }
                    })
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else {
                // load from external file (tempFile)
                builder = Picasso.get().load(tempFile)
            }
        }

        // apply settings
        if (builder != null) {
            // Placeholder and error image are the same not-available drawable, so a failed load
            // looks like a missing logo.
            builder.noFade()
            builder.placeholder(R.drawable.npic_imagenotavailable)
            builder.error(R.drawable.npic_imagenotavailable)
            builder.into(holder.image)
        }

        // click behavior (report mode vs details)
        holder.row.setOnClickListener {
            // Exact, case-sensitive match; any other page name takes the details path.
            if (pageName == "Report") {
                // report mode hands the selection back to the host
                val listener = context as OperatorSelectListener
                // Both smsCode and serviceName must be non-null here or the !! throws.
                listener.onOperatorSelected(item.smsCode!!, item.serviceName!!)
            } else {
                // Passes id, name and the page name on, then finishes the host so it leaves the
                // back stack.
                val intent = Intent(context, NPUtilityDetails::class.java)
                intent.putExtra("serid", item.serviceId)
                intent.putExtra("sernm", item.serviceName)
                intent.putExtra("pagenm", pageName)
                context.startActivity(intent)
                (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                (context as Activity).finish()
            }
        }
    }

    /**
     * Acts only when STCODE is 0: it reads the LOGO string from the STMSG object and hands it to
     * the host's saveBitmapToFile; other codes write nothing. The file name is "<SID>.jpg" when
     * app is "0", else "<app>.jpg"; SID "12" with app "0" gives "12.jpg", app "7" gives "7.jpg".
     * Missing keys raise JSONException, which is printed and ignored.
     */
    private fun saveLogo(jsonObject: JSONObject, SID: String, app: String) {
        try {
            if (jsonObject.getInt("STCODE") == 0) {
                val obj: JSONObject = jsonObject.getJSONObject("STMSG")
                val imageInfo = obj.getString("LOGO")
                if (app == "0") {
                    mainActivity.saveBitmapToFile(imageInfo,"${SID}.jpg",".jpg")
                } else {
                    mainActivity.saveBitmapToFile(imageInfo,"${app}.jpg",".jpg")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates the linear row layout without attaching it, leaving attachment to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogoViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.np_linearlayout_row, parent, false)
        return LogoViewHolder(v)
    }
}
