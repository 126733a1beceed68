/*
 * Lists the utility services of one type, named by the launching intent, and prefers rows cached
 * in a local SQLite table over a network fetch. onCreate reads the cache through
 * loadCachedServices. When that read gives nothing, it calls the web service, and
 * handleServiceResponse parses the reply, refills the table and reads it back through the same
 * filtered query. displayServices binds a list to the RecyclerView or shows a not-found message,
 * and serviceList keeps the full list that the search menu falls back to. The search box appears
 * only once serviceList is non-empty; it runs a LIKE query when text is submitted and restores
 * serviceList when the box is cleared.
 */
package com.nornenix

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.DatabaseUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.adapter.ServiceLogoAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.ServiceItem
import com.nornenix.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject

class NPOtherUtilityService : MainActivity() {
    /**
     * The database name is "NP" followed by the app name. Changing the version passed
     * here is left to ReportDatabase to handle.
     */
    val dbHelper = ReportDatabase(
        this,
        "NP" + AppConfig.appName,
        null,
        AppConfig.dbVersion
    )
    /**
     * Assigned only when a non-empty list is shown, by displayServices or by a search; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var serviceAdapter: ServiceLogoAdapter


    /**
     * Stays null until onCreate reads the cache or the web response is handled, and is set back to
     * null when parsing that response throws.
     */
    var serviceList: ArrayList<ServiceItem>? = null
    /**
     * Set only in onCreate from the "sertype" extra; it is the type value that cache reads and
     * searches filter on.
     */
    var serviceType: String = ""
        private set
    /**
     * Read from the "pagenm" extra, handed to each adapter, and sent back to NPUtilityCategory on
     * back press.
     */
    var pageName: String = ""
        private set

    // Function to check if the required permissions are granted
    private fun checkPermissions(context: NPOtherUtilityService, permissions: Array<String>): Boolean {
        // Below Lollipop every permission counts as granted and no check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (permission in permissions) {
                // The check runs against this activity, not against the context parameter.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    // Function to handle the response from the service call
    private fun handleServiceResponse(
        response: JSONObject,
        servicetype: String
    ): ArrayList<ServiceItem>? {
        val list = ArrayList<ServiceItem>()
        // If the table already holds rows of this type with UB equal to 1, the response is not
        // parsed at all and those rows are returned.
        val cachedService = loadCachedServices(this@NPOtherUtilityService, servicetype.toString())
        if (cachedService.size > 0) {
            return loadCachedServices(this@NPOtherUtilityService, servicetype.toString())
        } else {
            return try {
                // getInt throws JSONException when STCODE is missing; the catch below turns that
                // into a null result.
                if (response.getInt("STCODE") == 0) {
                    // STMSG holds an array when there are several services and a single object
                    // otherwise; both shapes are mapped field by field in the same way.
                    if (response.get("STMSG") is JSONArray) {
                        val jsonArray = response.getJSONArray("STMSG")
                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            val serviceItem = ServiceItem()
                            // Each key is read with getString or getInt, so one missing key in any
                            // item throws, and the whole response gives null even when earlier
                            // items parsed.
                            serviceItem.serviceId = obj.getString("SERID")
                            serviceItem.operatorId = obj.getString("OPRID")
                            serviceItem.serviceMode = obj.getString("SERMODE")
                            serviceItem.serviceName = obj.getString("SERNAME")
                            serviceItem.serviceType = obj.getString("SERTYPE")
                            serviceItem.smsCode = obj.getString("SERCODE")
                            serviceItem.opeRemarks = obj.getString("REM")
                            serviceItem.ubServices = obj.getInt("UB")

                            list.add(serviceItem)
                        }
                    } else {
                        val jsonObject = response.getJSONObject("STMSG")
                        val serviceItem = ServiceItem()
                        serviceItem.serviceId = jsonObject.getString("SERID")
                        serviceItem.operatorId = jsonObject.getString("OPRID")
                        serviceItem.serviceMode = jsonObject.getString("SERMODE")
                        serviceItem.serviceName = jsonObject.getString("SERNAME")
                        serviceItem.serviceType = jsonObject.getString("SERTYPE")
                        serviceItem.smsCode = jsonObject.getString("SERCODE")
                        serviceItem.opeRemarks = jsonObject.getString("REM")
                        serviceItem.ubServices = jsonObject.getInt("UB")

                        list.add(serviceItem)
                    }

                    // The old rows are cleared only when at least one item parsed, so an empty
                    // STMSG array leaves the existing cache in place.
                    if (list.size > 0) {
                        dbHelper.clearTable(dbHelper.otherServiceListTableName)
                        // The whole reply is stored, every type included, because the request sent
                        // in onCreate does not name a type.
                        dbHelper.insertOperators(dbHelper.otherServiceListTableName, list)
                    }
                    // The read-back applies the type and UB filters. For example, 5 parsed items
                    // of which 2 match the type and have UB 1 give a list of 2; if none match, the
                    // list is empty and displayServices shows the not-found message.
                    loadCachedServices(this@NPOtherUtilityService, servicetype.toString())

                } else {
                    // On a non-zero STCODE, STMSG holds the error text instead of service data.
                    // The empty list keeps the caller from adding its own "Empty Data" alert.
                    showAlert(this@NPOtherUtilityService, response.getString("STMSG"), R.drawable.nperror)

                    ArrayList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A null result makes the onCreate callback show its "Empty Data" alert.
                null
            }
        }
    }

    // Function to display services in the RecyclerView
    private fun displayServices(list: ArrayList<ServiceItem>) {
        // An empty list only reveals the message; any adapter already attached stays on the
        // RecyclerView.
        if (list.size > 0) {
            findViewById<TextView>(R.id.service_not_found).visibility = View.GONE
            // Each call builds a new adapter, layout manager and animator instead of updating the
            // data of the existing ones.
            serviceAdapter = ServiceLogoAdapter(this@NPOtherUtilityService, list, pageName)
            findViewById<RecyclerView>(R.id.categorylistrv).layoutManager =
                LinearLayoutManager(this@NPOtherUtilityService)
            findViewById<RecyclerView>(R.id.categorylistrv).itemAnimator = DefaultItemAnimator()
            findViewById<RecyclerView>(R.id.categorylistrv).adapter = serviceAdapter
        } else {
            findViewById<TextView>(R.id.service_not_found).visibility = View.VISIBLE
        }
    }

    // Function to load cached services from the database
    fun loadCachedServices(context: Context, servicetype: String): ArrayList<ServiceItem> {
        val cursor: Cursor? =
                    dbHelper.selectWhereEquals(
                        dbHelper.otherServiceListTableName,
                        dbHelper.serviceTypeColumn,
                        "" + servicetype
                    )

        val list = ArrayList<ServiceItem>()
        // Check if cursor has data
        if (cursor != null && cursor.count > 0) {
            // Move to the first row of the result set
            cursor.moveToFirst()

            // Loop through the cursor and retrieve data from columns
            do {
                // Retrieve data from each column in the current row
                val serviceId = cursor.getString(cursor.getColumnIndex(dbHelper.serviceIdColumn))
                val servicename =
                    cursor.getString(cursor.getColumnIndex(dbHelper.serviceNameColumn))
                val smscode = cursor.getString(cursor.getColumnIndex(dbHelper.smsCodeColumn))

                val serviceItem = ServiceItem()
                serviceItem.serviceId = serviceId
                serviceItem.serviceName = servicename
                serviceItem.smsCode = smscode
                serviceItem.serviceMode = cursor.getString(cursor.getColumnIndex(dbHelper.serviceModeColumn))
                serviceItem.ubServices = cursor.getInt(cursor.getColumnIndex(dbHelper.ubServicesColumn))
                // Only rows with UB equal to 1 are kept. A type whose rows all have another UB
                // value gives an empty list, so onCreate goes to the network and
                // handleServiceResponse goes on to parse.
                if (serviceItem.ubServices == 1) {
                    list.add(serviceItem)
                }

            } while (cursor.moveToNext()) // Move to the next row in the result set
        }
        // The safe call also covers a null cursor; the cursor is closed only after the loop has
        // finished.
        cursor?.close()
        return list

    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After super has handled back, the category screen is started again with the same page
        // name, so it reopens on that page.
        val intent = Intent(this@NPOtherUtilityService, NPUtilityCategory::class.java)
        intent.putExtra("pagenm", pageName)
        startActivity(intent)
        // The slide animations replace the default transition for this change of activity.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_utility_services)

        // Color.parseColor throws IllegalArgumentException for a colour string it cannot parse;
        // the !! on supportActionBar throws when the theme gives no action bar.
        val color = Color.parseColor(AppConfig.colour)
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

        // getStringExtra returns null when the extra is missing, and null.toString() yields the
        // text "null", so the type filter then matches "null".
        serviceType = intent.getStringExtra("sertype").toString()
        pageName = intent.getStringExtra("pagenm").toString()

        // Permission handling
        val requiredPermissions =
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        // The request is not awaited: loading continues below whether or not the user grants it,
        // and request code 1 is passed with it.
        if (!checkPermissions(this@NPOtherUtilityService, requiredPermissions)) {
            // Request permissions if not granted
            ActivityCompat.requestPermissions(this, requiredPermissions, 1)
        }

        // Hide BBPS logo
        findViewById<ImageView>(R.id.img_bbps).visibility = View.GONE

        // Check if service data is available and display it
        val cachedService = loadCachedServices(this@NPOtherUtilityService, serviceType.toString())
        // A cache hit never touches the network, so the table is refreshed only when this type has
        // no rows with UB 1.
        if (cachedService.size > 0) {
            serviceList = loadCachedServices(this@NPOtherUtilityService, serviceType.toString())
            serviceList?.let { displayServices(it) }
        } else {
            // If no cached service data, make a web service call
            val requestData =
                "<REQTYPE>" +
                        "NPWAGSL" +
                        "</REQTYPE>" +
                        "<OU>" +
                        "1" +
                        "</OU>"

            callWebService(
                requestData,
                "NPWA_GetServiceList",
                "AppService.asmx",
                this,
                object : ResponseCallback {
                    override fun onResponse(jsonObject: JSONObject) {
                        // Handle the service response and display the services
                        serviceList = handleServiceResponse(jsonObject,serviceType)
                        if (serviceList != null) {
                            displayServices(serviceList!!)
                            // Makes onCreateOptionsMenu run again, so the search item can appear
                            // now that serviceList is set.
                            invalidateOptionsMenu()
                        } else {
                            showAlert(this@NPOtherUtilityService, "Empty Data", R.drawable.nperror)

                        }
                    }
                }
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Handle search functionality
        if (null != serviceList) {
            // The search menu is inflated only for a non-null, non-empty serviceList; otherwise no
            // search item is shown.
            if (serviceList!!.size > 0) {
                menuInflater.inflate(R.menu.np_search_category, menu)
                val item = menu?.findItem(R.id.action_search)
                (item?.actionView as SearchView).setOnQueryTextListener(
                    object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(s: String): Boolean {
                            // A query of one or two characters does nothing; only the empty
                            // string, reached through onQueryTextChange, restores the full list.
                            if (s.length >= 3) {
                                var cursor: Cursor? = null
                                try {
                                    // Single quotes in the text are doubled, so "bob's" becomes
                                    // like '%bob''s%', and sqlEscapeString quotes the type as a
                                    // string literal.
                                    cursor = dbHelper.executeRawQuery(
                                        "Select * From " +
                                                dbHelper.otherServiceListTableName +
                                                " Where " +
                                                dbHelper.serviceNameColumn
                                                    .toString()
                                                        + " like '%" +
                                                // Escape quotes so the search text stays inside the literal
                                                s.replace("'", "''")
                                                        + "%'" +
                                                "AND " + dbHelper.serviceTypeColumn
                                                .toString() +
                                                "=" +
                                                DatabaseUtils.sqlEscapeString(serviceType.toString())

                                    )

                                    // Unlike loadCachedServices, search results are not filtered
                                    // on UB, so rows with any UB value that match the name are
                                    // shown.
                                    val services = ArrayList<ServiceItem>()
                                    if (cursor != null && cursor.count > 0) {
                                        // Move to the first row of the result set
                                        cursor.moveToFirst()
                                        do {
                                            // Retrieve data from each column in the current row
                                            val serviceId =
                                                cursor.getString(cursor.getColumnIndex(dbHelper.serviceIdColumn))
                                            val servicename =
                                                cursor.getString(cursor.getColumnIndex(dbHelper.serviceNameColumn))
                                            val smscode =
                                                cursor.getString(cursor.getColumnIndex(dbHelper.smsCodeColumn))

                                            val serviceItem = ServiceItem()
                                            serviceItem.serviceId = serviceId
                                            serviceItem.serviceName = servicename
                                            serviceItem.smsCode = smscode
                                            serviceItem.serviceMode = cursor.getString(cursor.getColumnIndex(
                                                dbHelper.serviceModeColumn))
                                            serviceItem.ubServices = cursor.getInt(cursor.getColumnIndex(dbHelper.ubServicesColumn))
                                            services.add(serviceItem)
                                        } while (cursor
                                                .moveToNext()
                                        ) // Move to the next row in the result set

                                        // A match replaces the adapter in the same way
                                        // displayServices does, and pageName goes to the new
                                        // adapter.
                                        if (services.size > 0) {
                                            findViewById<TextView>(R.id.service_not_found).visibility = View.GONE
                                            serviceAdapter = ServiceLogoAdapter(this@NPOtherUtilityService, services, pageName)
                                            findViewById<RecyclerView>(R.id.categorylistrv).layoutManager = LinearLayoutManager(this@NPOtherUtilityService)
                                            findViewById<RecyclerView>(R.id.categorylistrv).itemAnimator = DefaultItemAnimator()
                                            findViewById<RecyclerView>(R.id.categorylistrv).adapter = serviceAdapter
                                        }

                                    } else {
                                        // If operator is not found in the cache
                                        showAlert(
                                            this@NPOtherUtilityService,
                                            "Operator Not Found,Please try after sometime or Invalid Operator Character",
                                            R.drawable.nperror

                                        )
                                    }
                                } catch (e: Exception) {
                                    // The exception is only printed; the list on screen stays as
                                    // it was.
                                    e.printStackTrace()
                                } finally {
                                    cursor?.close() // Close the cursor
                                    // The finally block closes both on every path, including when
                                    // the query or a column read throws.
                                    dbHelper.close() // Close the database connection
                                }
                            } else if (s == "") {
                                // serviceList is non-empty here, because the search menu is
                                // inflated only in that case.
                                displayServices(serviceList!!)
                            }
                            return true
                        }

                        // Returning false leaves typing to the SearchView's default handling, so
                        // the list changes only on submit, or when the box is cleared: an empty
                        // query is never submitted, so clearing restores the full list here.
                        override fun onQueryTextChange(s: String): Boolean {
                            if (s == "") onQueryTextSubmit(s)
                            return false
                        }
                    }
                )
            }
        }
        // The base class also handles the menu, both when the search menu was inflated and when it
        // was not.
        return super.onCreateOptionsMenu(menu)
    }
}
