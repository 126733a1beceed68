/*
 * Shows a list of service types, read from a local table when it holds rows and otherwise fetched
 * from a web service. onCreate reads the page name from the starting intent and uses it to pick
 * one of two tables and request strings. It then either shows the cached rows or sends a request,
 * and parseServiceResponse turns the reply into items, shows them and writes them back to the
 * table. The table and serviceList fields are shared state: the table must be set before any read,
 * and the search menu appears only once serviceList holds items.
 */
package com.nornenix

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.nornenix.adapter.UtilityListAdapter
import com.nornenix.model.AppConfig
import com.nornenix.model.ServiceItem
import com.nornenix.network.ResponseCallback
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class NPUtilityCategory : MainActivity() {
    /**
     * The full list last loaded, from cache or server. Search results never replace it, so an
     * empty query can restore it. It stays null until a non-empty list is loaded.
     */
    var serviceList: ArrayList<ServiceItem>? = null
        private set
    /**
     * Rebuilt for every list shown, whether the full list or search results.
     */
    lateinit var serviceAdapter: UtilityListAdapter
    /**
     * Passed to each adapter and back to the home page. It also decides which table and request
     * onCreate uses.
     */
    var pageName: String = ""
        private set
    /**
     * Name of the table used for every read, search and cache write. It is empty until onCreate
     * sets it, so nothing may read the database before that.
     */
    var table: String = ""
        private set
    /**
     * Built with the activity itself as context, a database name of "NP" followed by
     * AppConfig.appName, and AppConfig.dbVersion.
     */
    val dbHelper = ReportDatabase(
        this, "NP" + AppConfig.appName , null,
        AppConfig.dbVersion
    )

    // Reads the service types cached in the current table.
    @SuppressLint("Range")
    private fun loadCachedServices(): ArrayList<ServiceItem> {
        // A null cursor or one with no rows yields an empty list, which onCreate takes to mean
        // there is no cache.
        val data: Cursor? = dbHelper.selectAllFrom(table)
        val list = ArrayList<ServiceItem>()
        if (data != null && data.count > 0) {
            data.moveToFirst()
            // The do-while reads the current row before moving on. This works because the count
            // check guarantees moveToFirst landed on a row.
            do {
                val typeId = data.getString(data.getColumnIndex(dbHelper.serviceTypeIdColumn))
                val typeName = data.getString(data.getColumnIndex(dbHelper.serviceNameRefColumn))
                list.add(ServiceItem().apply {
                    serviceTypeId = typeId
                    serviceTypeName = typeName
                })
            } while (data.moveToNext())
        }
        data?.close()
        return list
    }

    /**
     * STMSG may be an array or a single object: {"STCODE":0,"STMSG":[a,b]} gives two items, and
     * {"STCODE":0,"STMSG":a} gives one. A missing key throws while parsing, before anything is
     * shown or stored, and the exception is only printed.
     */
    private fun parseServiceResponse(response: JSONObject) {
        val list = ArrayList<ServiceItem>()
        try {
            val statusCode = response.getInt("STCODE")
            if (statusCode == 0) {
                if (response.get("STMSG") is JSONArray) {
                    val array: JSONArray = response.getJSONArray("STMSG")
                    val length = array.length()
                    for (i in 0 until length) {
                        val obj = array.getJSONObject(i)
                        list.add(ServiceItem().apply {
                            serviceTypeId = obj.getString("SERTYPEID")
                            serviceTypeName = obj.getString("SERTYPENAME")
                        })
                    }
                } else {
                    val obj: JSONObject = response.getJSONObject("STMSG")
                    list.add(ServiceItem().apply {
                        serviceTypeId = obj.getString("SERTYPEID")
                        serviceTypeName = obj.getString("SERTYPENAME")
                    })
                }
                if (list.isNotEmpty()) {
                    // serviceList is set before invalidateOptionsMenu so the rebuilt menu finds a
                    // non-empty list and adds search.
                    this.serviceList = list
                    displayServices(list)
                    invalidateOptionsMenu()
                    // The table is cleared before the insert so rows from an earlier fetch are not
                    // kept alongside the new ones.
                    dbHelper.clearTable(table)
                    dbHelper.insertServiceTypes(table, list)
                }
            } else {
                // A non-zero STCODE carries its message in STMSG as a string, which is shown as an
                // alert.
                showAlert(this@NPUtilityCategory, response.getString("STMSG"), R.drawable.nperror)
            }
        } catch (exn: Exception) {
            exn.printStackTrace()
        }
    }

    /**
     * Shows the list with a fresh adapter and hides the not-found text. An empty list leaves the
     * current view as it is, and the list must not be null.
     */
    private fun displayServices(list: ArrayList<ServiceItem>?) {
        if (list!!.isNotEmpty()) {
            val notfound = findViewById<TextView>(R.id.service_not_found)
            notfound.visibility = View.GONE
            serviceAdapter = UtilityListAdapter(this@NPUtilityCategory, list, pageName)
            val rv = findViewById<RecyclerView>(R.id.categorylistrv)
            rv.layoutManager = LinearLayoutManager(this@NPUtilityCategory)
            rv.itemAnimator = DefaultItemAnimator()
            rv.adapter = serviceAdapter
        }
    }

    /**
     * After the default back handling, opens the home page with the same page name and the
     * pull_in_left and push_out_right animations.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this@NPUtilityCategory, NPHomePage::class.java)
        intent.putExtra("pagenm", pageName)
        startActivity(intent)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_utility_services)
        // AppConfig.colour must be a string Color.parseColor accepts, or parseColor throws.
        val colorDrawable = ColorDrawable(Color.parseColor(AppConfig.colour))
        supportActionBar!!.setBackgroundDrawable(colorDrawable)

            // The pagenm extra is required; if it is absent, the !! throws.
            pageName = intent.getStringExtra("pagenm")!!

            // Use the cached list when present, otherwise fetch it from the server.
            if (pageName == resources.getString(R.string.otherutility)) {
                // The other-utility page has its own table and adds <OU>1</OU> to the request, so
                // its cache stays apart from the plain list.
                table = dbHelper.getOtherServiceTypeTableName()
                if (loadCachedServices().isNotEmpty()) {
                    serviceList = loadCachedServices()
                    displayServices(serviceList)
                } else {
                    val params = "<REQTYPE>NPWAGSTL</REQTYPE><OU>1</OU>"
                    callWebService(
                        params, "NPWA_GetServiceTypeList", "AppService.asmx", this, object : ResponseCallback {
                        override fun onResponse(response: JSONObject) {
                            super.onResponse(response)
                            // The table was set before the request was sent, so the cache write
                            // inside the parser goes to the table picked above.
                            parseServiceResponse(response)
                        }
                    })
                }
            } else {
                // Any other page name uses the plain service-type table and request.
                table = dbHelper.getServiceTypeTableName()
                if (loadCachedServices().isNotEmpty()) {
                    serviceList = loadCachedServices()
                    displayServices(serviceList)
                } else {
                    val params = "<REQTYPE>NPWAGSTL</REQTYPE>"
                    callWebService(
                        params, "NPWA_GetServiceTypeList", "AppService.asmx", this, object : ResponseCallback {
                        override fun onResponse(response: JSONObject) {
                            super.onResponse(response)
                            parseServiceResponse(response)
                        }
                    })
                }
            }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The search menu is inflated only when a list has been loaded; a list fetched from the
        // server rebuilds the menu.
        if (serviceList != null && serviceList!!.isNotEmpty()) {
            menuInflater.inflate(R.menu.np_search_category,menu)

            val searchItem: MenuItem? = menu?.findItem(R.id.action_search)
            // The cast throws if the menu item has no SearchView as its action view.
            val searchView: SearchView = searchItem?.actionView as SearchView
            searchView.setOnQueryTextListener(object :
                SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Queries shorter than three characters do nothing on submit: "ab" is ignored,
                    // while "abc" lists names containing abc.
                    if (query.length >= 3) {
                        var cursor: Cursor? = null
                        try {
                            // Quotes are doubled so the text stays inside the LIKE literal.
                            val sql =
                                "Select * From $table Where "+ dbHelper.serviceNameRefColumn.toString()+" like '%" + query.toString().replace("'", "''") + "%'"
                            cursor = dbHelper.executeRawQuery(sql)
                            val list = ArrayList<ServiceItem>()
                            if (cursor != null && cursor.count > 0) {
                                cursor.moveToFirst()
                                do {
                                    val typeId = cursor.getString(cursor.getColumnIndex(dbHelper.serviceTypeIdColumn))
                                    val typeName = cursor.getString(cursor.getColumnIndex(dbHelper.serviceNameRefColumn))
                                    list.add(ServiceItem().apply {
                                        serviceTypeId = typeId
                                        serviceTypeName = typeName
                                    })
                                } while (cursor.moveToNext())
                                if (list.isNotEmpty()) {
                                    val notfound = findViewById<TextView>(R.id.service_not_found)
                                    notfound.visibility = View.GONE
                                    serviceAdapter = UtilityListAdapter(this@NPUtilityCategory, list, pageName)
                                    val rv = findViewById<RecyclerView>(R.id.categorylistrv)
                                    rv.layoutManager = LinearLayoutManager(this@NPUtilityCategory)
                                    rv.itemAnimator = DefaultItemAnimator()
                                    rv.adapter = serviceAdapter
                                }
                            } else {
                                // A query that matches nothing shows this alert and keeps the list
                                // that is already on screen.
                                showAlert( this@NPUtilityCategory, "Service Type Not Found,Please try after sometime or Invalid Operator Character", R.drawable.nperror )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            // Both the cursor and the helper are closed even when the query or the
                            // row reading throws.
                            cursor?.close()
                            dbHelper.close()
                        }
                    } else if (query == "") {
                        displayServices(serviceList)
                    }
                    // Returning true marks the submit as handled by this listener.
                    return true
                }

                // An empty query is never submitted, so clearing the box restores the list here.
                override fun onQueryTextChange(newText: String): Boolean {
                    if (newText == "") onQueryTextSubmit(newText)
                    // Returning false leaves the text change to the SearchView's default handling.
                    return false
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }
}
