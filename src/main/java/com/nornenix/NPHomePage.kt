/*
 * Hosts a home screen that takes session settings from the launching intent, stores them in
 * AppConfig and checks them before showing anything. It tints the container with the configured
 * colour. It then either fetches the user's menu rights from a web service or reuses rights
 * already stored. Three index-aligned tables (codes, names, icons) are filtered by those rights
 * into a two-column grid that always ends with a settings tile. Each resume runs the root checks,
 * and leaving asks for confirmation and closes the session before the result goes back to the
 * caller.
 */
package com.nornenix

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.adapter.MenuAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.MenuEntry
import com.nornenix.model.MenuItem2
import com.nornenix.network.ResponseCallback
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

class NPHomePage : MainActivity() {

    /**
     * Rows handed to the adapter, filled by buildMenuRows; setupRecycler asserts it is non-null,
     * so each caller assigns an empty list first.
     */
    private var menuRows: ArrayList<MenuItem2>? = null
    /**
     * Maps a menu code such as "101" to its name and icon; buildMenuRows reads it, so buildMenuMap
     * must run first.
     */
    private var menuItems: HashMap<String, MenuEntry>? = null
    private var currentItem: MenuEntry? = null
    private var rights: String = ""

    private var viewCache: HashMap<Int, View?>? = null

    lateinit var allowedIcons: IntArray
    lateinit var grantedCodes: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_home_page)
        val launchIntent = intent
        if (launchIntent.hasExtra("sesionkey")) {
            if (launchIntent == null) {
                message = "Please provide parameter"
                onBackPressed()
            } else {
                AppConfig.setSessionId(launchIntent.getStringExtra("sesionkey").orEmpty())
                AppConfig.setAccessKey(launchIntent.getStringExtra("accesskey").orEmpty())
                AppConfig.setAppName(launchIntent.getStringExtra("app_name").orEmpty())
                AppConfig.setLatitude(launchIntent.getStringExtra("Latitude").orEmpty())
                AppConfig.setLongitude(launchIntent.getStringExtra("Longitude").orEmpty())
                AppConfig.setGeoLocation(launchIntent.getStringExtra("Accuracy").orEmpty())
                AppConfig.setBaseUrl(launchIntent.getStringExtra("URL").orEmpty())
                AppConfig.setColour(launchIntent.getStringExtra("Colour").orEmpty())
                AppConfig.setDbVersion(6)
            }
            // Checks run in this order and only the first empty value is reported; a missing
            // session id hides any later gaps.
            val errorMessage: String? = when {
                AppConfig.getSessionId() == "" -> "Please provide sessionId"
                AppConfig.getAccessKey() == "" -> "Please provide accessKey"
                AppConfig.getAppName() == "" -> "Please provide app name"
                AppConfig.getLatitude() == "" -> "Please provide latitude"
                AppConfig.getLongitude() == "" -> "Please provide longitude"
                AppConfig.getGeoLocation() == "" -> "Please provide geo location"
                AppConfig.getColour() == "" -> "Please provide Colour"
                else -> null
            }

            errorMessage?.let {
                message = it
                finishWithMessage()
                return
            }
        } else {
            // Without extras the activity runs on values AppConfig already holds, and this message
            // is what finishWithMessage later returns.
            message = "User exit from services"
            // Nothing stored yet (no earlier launch in this process): end here, before parseColor.
            if (AppConfig.getColour() == "") {
                finishWithMessage()
                return
            }
        }
        findCachedView(R.id.npllcontainer).apply {
            (this as LinearLayout).setBackgroundColor(Color.parseColor(AppConfig.getColour()))
        }
        // A pending flag means rights are not yet known, so they are fetched and onMenuResponse
        // builds the grid; otherwise stored rights are reused.
        if (AppConfig.isMenuPending()) {
            callWebService("<REQTYPE>NPWAGAM</REQTYPE>", "NPWA_GetAppMenu", "AppService.asmx", this, object : ResponseCallback {
                override fun onResponse(response: JSONObject) {
                    super.onResponse(response)
                    onMenuResponse(response)
                }
            })
        } else {
            // With no stored rights no adapter is attached and the grid stays empty.
            if (AppConfig.getRights().size > 0){

                menuRows = ArrayList()
                setupRecycler()
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // The checks run on every resume and stop at the first positive one.
        if (isTestKeysBuild() || hasSuPaths() || hasSuCommand()) {
            message = "This device is rooted. You can't use this app."
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            finishWithMessage()
        }
    }

    /**
     * Hands the current message back to the caller as the "msg" extra with RESULT_OK, so message
     * must be set before this is called.
     */
    private fun finishWithMessage() {
        val returnIntent = Intent()
        returnIntent.putExtra("msg", message)
        setResult(RESULT_OK, returnIntent)
        finish()
        super.onBackPressed()
    }

    override fun onBackPressed() {
        AlertDialog.Builder(this).apply {
            setTitle(R.string.app_name)
            setMessage("Do you want to exit?")
            setNegativeButton(android.R.string.no, null)
            // The activity finishes only after the session-close call responds; choosing no leaves
            // it open.
            setPositiveButton(android.R.string.yes) { dialog, _ ->
                dialog.dismiss()
                   callWebService("<REQTYPE>NPWASC</REQTYPE>", "NPWA_SessionClose", "AppService.asmx", this@NPHomePage, object : ResponseCallback {
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        finishWithMessage()
                    }
                })
            }
        }.create().show()
    }

    /**
     * An empty list triggers a rebuild from the tables; both callers pass a fresh empty list, so
     * the rows are always rebuilt.
     */
    private fun setupRecycler() {
        if (menuRows!!.size == 0) {
            buildMenuMap()
            buildMenuRows()
        }

        val adapter = menuRows?.let { list -> MenuAdapter(this@NPHomePage, list) }

        // The three lookups share one cached view, so findViewById runs only on the first; the
        // layout must hold a RecyclerView with this id.
        findCachedView(R.id.other_recycler_view).apply {
            (this as RecyclerView).layoutManager = GridLayoutManager(this@NPHomePage, 2)
        }
        findCachedView(R.id.other_recycler_view).apply {
            (this as RecyclerView).itemAnimator = DefaultItemAnimator()
        }
        findCachedView(R.id.other_recycler_view).apply {
            (this as RecyclerView).adapter = adapter
        }
    }

    private fun onMenuResponse(response: JSONObject) {
        try {
            // STCODE 0 means success; any other code shows the server's STMSG, and a missing key
            // or bad value lands in the catch with a generic alert.
            if (response.getInt("STCODE") == 0) {
                rights = response.getString("MRIGHTS")
                // Codes must match exactly: "101,901" gives ["101","901"], but "101, 901" gives "
                // 901", which matches nothing; an empty MRIGHTS gives [""], so only the settings
                // tile appears.
                grantedCodes = rights.split(",").toTypedArray()
                menuItem = MenuItem2()
                // Rights are stored before setupRecycler because buildMenuRows reads them from
                // AppConfig.
                AppConfig.setRights(grantedCodes)
                menuRows = ArrayList()
                setupRecycler()
                // Cleared only after the grid is built, so an exception above leaves the menu
                // pending and it is fetched again on the next create.
                AppConfig.setMenuPending(false)
            } else {
                showAlert(this, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showAlert(this, "Something goes wrong", R.drawable.nperror)
        }
    }

    private fun buildMenuMap() {
        menuItems = HashMap()
        val names = loadMenuNames()
        for (i in names.indices) {
            currentItem = MenuEntry()
            currentItem?.apply {
                setName(names[i])
                // Names, icons and codes are matched by position, so all three tables must keep
                // the same length and order.
                setIcon(getMenuIcons()[i])
            }
            menuItems!![getMenuCodes()[i]] = currentItem!!
        }
    }

    private fun containsItem(
        arr: Array<String>,
        targetValue: String
    ): Boolean {
        return targetValue in arr
    }

    /**
     * Worked example: rights ["101","901"] match indexes 0 and 6. These are packed into slots 0
     * and 1 as the utility and report entries, and the other eight slots stay null or 0. The
     * result is three rows, counting settings.
     */
    private fun buildMenuRows() {
        val names = loadMenuNames()
        val menuNames: Array<String?> = arrayOfNulls(names.size)
        allowedIcons = IntArray(getMenuIcons().size)
        // Allowed entries are packed to the front of menuNames / allowedIcons
        var index = 0
        for (i in names.indices) {
            if (containsItem(AppConfig.getRights(), getMenuCodes()[i])) {
                // The lookup assumes buildMenuMap has already filled the map for every code.
                val entry = menuItems?.get(getMenuCodes()[i])!!
                menuNames[index] = entry.getName()
                allowedIcons[index] = entry.getIcon()
                index++
            }
        }
        menuRows = ArrayList()
        for (i in menuNames.indices) {
            // Only the packed leading slots are non-null, and a zero icon is also skipped.
            if (menuNames[i] != null) {
                if (allowedIcons[i] != 0) {
                    menuItem = MenuItem2()
                    menuItem!!.setTitle(menuNames[i]!!)
                    menuItem!!.setIcon(allowedIcons[i])
                    menuRows!!.add(menuItem!!)
                }
            }
        }
        // The settings tile is appended last whatever the rights.
        menuItem = MenuItem2()
        menuItem!!.setTitle(resources.getString(R.string.npsettings))
        menuItem!!.setIcon(R.drawable.npsettings)
        menuRows!!.add(menuItem!!)
    }

    /**
     * A null lookup is stored but still counts as a miss, so it is looked up again on the next
     * call.
     */
    private fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    private fun isTestKeysBuild(): Boolean {
        val buildTags = Build.TAGS
        return buildTags != null && buildTags.contains("test-keys")
    }

    private fun hasSuPaths(): Boolean {
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    // "which su" prints a path only when an su binary is reachable
    private fun hasSuCommand(): Boolean {
        var reader: BufferedReader? = null
        var process: Process? = null
        return try {
            // Any failure, such as the which binary being absent, is caught and counted as not
            // rooted; the process is destroyed either way.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            reader = BufferedReader(InputStreamReader(process.inputStream))
            reader.readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    fun getMenuIcons(): IntArray {
        return intArrayOf(
            R.drawable.icnp_utilityservice,
            R.drawable.icnp_other,
            R.drawable.icnp_wallet,
            R.drawable.icnp_aeps,
            R.drawable.icnp_atm,
            R.drawable.icnp_cms,
            R.drawable.icnp_report,
            R.drawable.icnp_kyc,
            R.drawable.icnp_bank,
            R.drawable.icnp_fund
        )
    }

    /**
     * Ten codes, one per position in getMenuIcons and loadMenuNames.
     */
    fun getMenuCodes(): Array<String> {
        return arrayOf("101", "111", "121", "141", "161", "181", "901", "501", "502", "503")
    }

    fun loadMenuNames(): Array<String> {
        // Each label is also kept in an inherited field, in the same order as the returned array.
        sessionId = resources.getString(R.string.utility)
        amount = resources.getString(R.string.npotherutility)
        status = resources.getString(R.string.wallet)
        transactionId = resources.getString(R.string.aeps)
        bankName = resources.getString(R.string.miniatm)
        accessCode = resources.getString(R.string.cms)
        operatorCode = resources.getString(R.string.report)
        merchantId = resources.getString(R.string.txt_npkyc)
        terminalId = resources.getString(R.string.txt_npmybank)
        zone = resources.getString(R.string.txt_npsettlemnet)

        return arrayOf(
            sessionId,
            amount,
            status,
            transactionId,
            bankName,
            accessCode,
            operatorCode,
            merchantId,
            terminalId,
            zone
        )
    }

}
