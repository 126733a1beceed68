/*
 * Shows the services of one type, picked by the "sertype" extra, as a scrolling list of logos, and
 * lets the user filter them by name. onCreate first reads the local operator table through
 * queryServicesByType. Only when that gives nothing does it ask the server for the full service
 * list, and parseServiceList replaces the table's contents with the response before reading this
 * type back out. displayServices builds a fresh ServiceLogoAdapter for the list it gets. The
 * search menu, built once serviceItems is non-empty, queries the same table by name and type, and
 * going back reopens the category screen with the same page name.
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

class NPUtilityService :MainActivity() {
    /**
     * The database name is "NP" followed by the app name, and the helper is created when the field
     * is initialised, with this activity as its context.
     */
    val dbHelper = ReportDatabase(this,"NP"+AppConfig.appName, null, AppConfig.dbVersion)
    /**
     * serviceType picks which rows of the operator table are shown. pageName is passed to the
     * adapter and back to the category screen.
     */
    var serviceType = "";var pageName=""
    /**
     * Stays null until a list is loaded. The options menu checks it and adds search only when it
     * holds at least one item.
     */
    var serviceItems:ArrayList<ServiceItem>?=null
    /**
     * super.onBackPressed finishes this activity, and then a new category screen is started with
     * the same page name, sliding in from the left.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, NPUtilityCategory::class.java)
        intent.putExtra("pagenm", pageName)
        startActivity(intent)
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.np_utility_services)
        // Color.parseColor throws IllegalArgumentException if the configured colour string cannot
        // be parsed.
        val color = Color.parseColor(AppConfig.colour);
        val colorDrawable = ColorDrawable(color)
        supportActionBar!!.setBackgroundDrawable(colorDrawable)
        // Prefixing "" turns a missing extra into the text "null" rather than a null String, so
        // both fields are always non-null.
        serviceType = "" + intent.getStringExtra("sertype");
        pageName = "" + intent.getStringExtra("pagenm");
        val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The permission request is not awaited, so the list below is loaded whatever the user
        // answers.
        if (!hasPermissions(this, *permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
        val imgbbps = findViewById<ImageView>(R.id.img_bbps)
        imgbbps.visibility = View.VISIBLE

        // Cached rows are used first. queryServicesByType returns only rows whose UB value is 1,
        // so a table holding rows of this type but none with UB 1 also leads to a server request.
        if (queryServicesByType(this, serviceType).size > 0) {
            serviceItems = queryServicesByType(this, serviceType);
            displayServices(serviceItems!!)
        } else {
            val requestData = "<REQTYPE>NPWAGSL</REQTYPE><OU>0</OU>"
            callWebService(requestData, "NPWA_GetServiceList", "AppService.asmx", this, object: ResponseCallback {
                override fun onResponse(response: JSONObject) {
                    // parseServiceList returns null only when parsing threw, so only that case
                    // gets the Empty Data alert. An empty list shows the not-found text instead.
                    serviceItems = parseServiceList(response, serviceType)
                    if(serviceItems!=null)
                    {
                        displayServices(serviceItems!!)
                        // Rebuilds the menu so onCreateOptionsMenu sees the newly loaded
                        // serviceItems and can add search.
                        invalidateOptionsMenu()
                    }else
                    {
                        showAlert(this@NPUtilityService,"Empty Data", R.drawable.nperror)
                    }

                }
            })
        }
    }

    // Stores the services of the response in the local database and returns those of the given type.
    private fun parseServiceList(response: JSONObject,sertype:String): ArrayList<ServiceItem>? {
        // Checks the cache again so that a list stored since onCreate is not overwritten by this
        // response.
        if (queryServicesByType(this, sertype).size > 0) {
            return queryServicesByType(this, sertype)
        }else{
            val serviceItems = ArrayList<ServiceItem>()
            try {
                // STCODE 0 means success, and STMSG then holds either a single object or an array
                // of them.
                val code = response.getInt("STCODE")
                if (code == 0) {

                    val message = response.get("STMSG")
                    // A single service arrives as a bare object rather than a one-element array,
                    // so both shapes are read into the same list with the same fields.
                    if (message is JSONArray)
                    {
                        val serviceList = response.getJSONArray("STMSG")
                        var count = 0
                        val size = serviceList.length()

                        while (count < size) {
                            val row = serviceList.getJSONObject(count)
                            val serviceItem = ServiceItem()
                            serviceItem.serviceId=row.getString("SERID")
                            serviceItem.operatorId=row.getString("OPRID")
                            serviceItem.serviceMode=row.getString("SERMODE")
                            serviceItem.serviceName=row.getString("SERNAME")
                            serviceItem.serviceType=row.getString("SERTYPE")
                            serviceItem.smsCode=row.getString("SERCODE")
                            serviceItem.opeRemarks=row.getString("REM")
                            // UB is read as an int, and queryServicesByType later keeps only rows
                            // where it equals 1.
                            serviceItem.ubServices=row.getInt("UB")
                            serviceItems.add(serviceItem)
                            count++
                        }
                    }else
                    {
                        val row = response.getJSONObject("STMSG")
                        val serviceItem = ServiceItem()
                        serviceItem.serviceId=row.getString("SERID")
                        serviceItem.operatorId=row.getString("OPRID")
                        serviceItem.serviceMode=row.getString("SERMODE")
                        serviceItem.serviceName=row.getString("SERNAME")
                        serviceItem.serviceType=row.getString("SERTYPE")
                        serviceItem.smsCode=row.getString("SERCODE")
                        serviceItem.opeRemarks=row.getString("REM")
                        serviceItem.ubServices=row.getInt("UB")
                        serviceItems.add(serviceItem)
                    }

                    // The whole operator table is cleared before the insert, so rows of every type
                    // are replaced by this response. An empty response leaves the table as it was.
                    if (serviceItems.size > 0) {
                        dbHelper.clearTable(dbHelper.operatorTableName)
                        dbHelper.insertOperators(dbHelper.operatorTableName, serviceItems)
                    }
                    // The returned list comes from the database, not from serviceItems, so it
                    // holds only this type's rows with UB 1. For example, 5 parsed rows of which 3
                    // match sertype, and 2 of those have UB 1, give 2 items.
                    return  queryServicesByType(this, sertype);
                } else {
                    // On a non-zero STCODE, STMSG holds the message text to show; the empty list
                    // keeps the caller from adding its own alert on top.
                    showAlert(this, response.getString("STMSG"), R.drawable.nperror)
                    return ArrayList()
                }
            } catch (e: Exception) {
                // A missing key or a wrong value type in the JSON lands here, and the method then
                // falls through to return null.
                e.printStackTrace()
            }
        }

        return null
    }

    private fun displayServices(serviceItems:ArrayList<ServiceItem>) {
        // An empty list only shows the not-found text, and any adapter set earlier stays on the
        // RecyclerView.
        if (serviceItems.size > 0) {
            findViewById<TextView>(R.id.service_not_found).setVisibility(View.GONE)
            adapter = ServiceLogoAdapter(this,serviceItems,pageName)
            findViewById<RecyclerView>(R.id.categorylistrv).setLayoutManager(LinearLayoutManager(this))
            findViewById<RecyclerView>(R.id.categorylistrv).setItemAnimator(DefaultItemAnimator())
            findViewById<RecyclerView>(R.id.categorylistrv).setAdapter(adapter)
        } else {
            findViewById<TextView>(R.id.service_not_found).setVisibility(View.VISIBLE)
        }
    }
    /**
     * Reassigned on every display and on every search that finds matches. Reading it before any
     * list is shown throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: ServiceLogoAdapter

    /**
     * Reads every row whose type column equals servicetype and keeps those with UB 1; the context
     * argument is not used. It returns an empty list, never null, when the cursor is null or has
     * no rows.
     */
    fun queryServicesByType(context: Context?, servicetype: String): ArrayList<ServiceItem> {
        val dbCursor = dbHelper.selectWhereEquals(dbHelper.operatorTableName, dbHelper.serviceTypeColumn, "" + servicetype)
        val serviceItems = ArrayList<ServiceItem>()
        if (dbCursor != null && dbCursor.count > 0) {
            var serviceId: String
            var serviceName: String
            var smsCode: String
            // The count check guarantees at least one row, so moving to the first row before the
            // do-while reads it safely and the loop ends when moveToNext fails.
            dbCursor.moveToFirst()
            do {
                serviceId = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceIdColumn))
                serviceName = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceNameColumn))
                smsCode = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.smsCodeColumn))
                val service = ServiceItem()
                service.serviceId=serviceId
                service.serviceName=serviceName
                service.smsCode=smsCode
                service.serviceMode=dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceModeColumn))
                service.ubServices=dbCursor.getInt(dbCursor.getColumnIndex(dbHelper.ubServicesColumn))
                if(service.ubServices==1)
                    serviceItems.add(service)
            } while (dbCursor.moveToNext())
        }
        // The cursor is closed on every path, and the null case is skipped.
        dbCursor?.close()
        return serviceItems
    }

    /**
     * Below Lollipop, or with a null context, it reports all permissions as granted. Otherwise it
     * returns false at the first permission that is not granted.
     */
    private fun hasPermissions(context: Context?, vararg permissions: String?): Boolean {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && context != null) {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(context, permission!!) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The search menu is inflated only when a non-empty service list has been loaded (a list
        // fetched from the server rebuilds the menu).
        if(serviceItems!=null) {
            if (serviceItems!!.size > 0) {
                menuInflater.inflate(R.menu.np_search_category, menu)
                val searchItem = menu?.findItem(R.id.action_search)


                // The cast throws if the menu item has no SearchView as its action view.
                val searchView: SearchView = searchItem?.getActionView() as SearchView

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                    // Returning false leaves typing to the SearchView's default handling.
                    // Filtering runs only on submit; an empty query is never submitted, so
                    // clearing the box brings the full list back here.
                    override fun onQueryTextChange(newText: String): Boolean {
                        if (newText == "") onQueryTextSubmit(newText)
                        return false
                    }

                    override fun onQueryTextSubmit(query: String): Boolean {
                        // A non-empty query shorter than three characters does nothing, but it
                        // still reports the submit as handled.
                        if (query.length >= 3) {
                            var dbCursor:Cursor?=null
                            try{
                                // Matches service names that contain the query anywhere, and only
                                // within the current type. Single quotes are doubled inside the
                                // LIKE literal, and the type is escaped with sqlEscapeString. For
                                // example, the query "air" with type "M" matches a type-M row
                                // named "Fair Gas".
                                dbCursor  = dbHelper.executeRawQuery("Select * From " + dbHelper.operatorTableName + " Where " + dbHelper.serviceNameColumn.toString() + " like '%" + query.toString().replace("'", "''") + "%'AND "+dbHelper.serviceTypeColumn.toString()+"="+DatabaseUtils.sqlEscapeString(serviceType.toString()))
                                val serviceItems = ArrayList<ServiceItem>()
                                if (dbCursor != null && dbCursor.count > 0) {
                                    var serviceId: String
                                    var serviceName: String
                                    var smsCode: String
                                    dbCursor.moveToFirst()
                                    do {
                                        serviceId = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceIdColumn))
                                        serviceName = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceNameColumn))
                                        smsCode = dbCursor.getString(dbCursor.getColumnIndex(dbHelper.smsCodeColumn))
                                        val service = ServiceItem()
                                        service.serviceId=serviceId
                                        service.serviceName=serviceName
                                        service.smsCode=smsCode
                                        service.serviceMode=dbCursor.getString(dbCursor.getColumnIndex(dbHelper.serviceModeColumn))
                                        service.ubServices=dbCursor.getInt(dbCursor.getColumnIndex(dbHelper.ubServicesColumn))
                                        // Unlike queryServicesByType, this loop adds rows whatever
                                        // their UB value.
                                        serviceItems.add(service)
                                    } while (dbCursor.moveToNext())
                                    if (serviceItems.size > 0) {
                                        findViewById<TextView>(R.id.service_not_found).setVisibility(View.GONE)
                                        adapter = ServiceLogoAdapter(this@NPUtilityService,serviceItems,pageName)
                                        findViewById<RecyclerView>(R.id.categorylistrv).setLayoutManager(LinearLayoutManager(this@NPUtilityService))
                                        findViewById<RecyclerView>(R.id.categorylistrv).setItemAnimator(DefaultItemAnimator())
                                        findViewById<RecyclerView>(R.id.categorylistrv).setAdapter(adapter)
                                    }
                                }else {
                                    // When nothing matches, the list shown before the search stays
                                    // in place behind the alert.
                                    showAlert(this@NPUtilityService,"Operator Not Found,Please try after sometime or Invalid Operator Character",R.drawable.nperror)
                                }
                            }catch (ex:Exception)
                            {
                                ex.printStackTrace()
                            }finally {
                                // The cursor and the helper are both closed whether the query
                                // succeeded or threw.
                                dbCursor?.close()
                                dbHelper.close()
                            }
                        }else if(query=="")
                        {
                            // An empty query restores the list loaded in onCreate without querying
                            // the database again.
                            displayServices(serviceItems!!)
                        }
                        return true
                    }


                })
            }
        }
        return super.onCreateOptionsMenu(menu)
    }
}
