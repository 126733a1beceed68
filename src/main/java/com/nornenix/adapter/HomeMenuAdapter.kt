/*
 * Shows a grid or list of home menu rows, each with a title and an icon, and turns a tap on a row
 * into navigation or a local cache reset. A tapped row's title is compared with string resources
 * to choose what happens. Most matches open a report, wallet, utility or settings screen with a
 * slide transition and then close the current activity. One title clears four cached tables in the
 * report database instead and leaves the screen open. The adapter keeps no state besides the list
 * it was given.
 */
package com.nornenix.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.AnimRes
import com.nornenix.NPAEPSReport
import com.nornenix.NPOtherUtilitytransactionReport
import com.nornenix.NPReportList
import com.nornenix.NPSettingsList
import com.nornenix.NPSettlementReport
import com.nornenix.NPUtilityCategory
import com.nornenix.NPWallet
import com.nornenix.NPWalletReport
import com.nornenix.R
import com.nornenix.ReportDatabase
import com.nornenix.model.AppConfig
import com.nornenix.model.MenuItem2

/**
 * The context must be an Activity, because every navigating branch casts it to one. The dataset is
 * read as it stands and never copied or changed here.
 */
class HomeMenuAdapter(private val context: Context,
                      private val dataset: ArrayList<MenuItem2>) :
    RecyclerView.Adapter<HomeMenuAdapter.MenuViewHolder>() {

    /**
     * Both views are looked up once per inflated row and reused each time the holder is rebound.
     */
    class MenuViewHolder(val row: View) : RecyclerView.ViewHolder(row) {
        val title: TextView = row.findViewById(R.id.item_text)
        val icon: ImageView = row.findViewById(R.id.item_image)
    }

    override fun getItemCount() = dataset.size

    /**
     * Rebinding replaces the click listener, so a recycled row always acts on the item now at its
     * position.
     */
    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = dataset[position]
        holder.title.text = item.title
        holder.icon.setImageResource(item.icon)
        holder.row.setOnClickListener {
            // The first title that matches wins, and a title matching no string resource makes the
            // tap do nothing. Matching uses localized resource strings, so an item's title must be
            // built from the same resources in the same locale.
            when {
                item.title == context.resources.getString(R.string.utility) -> {
                    val intent=Intent(context,NPUtilityCategory::class.java)
                    // The utility screen gets the fixed tag "Home" under "pagenm", while the two
                    // report branches below put their own title there.
                    intent.putExtra("pagenm","Home")
                    // In each navigating branch startActivity runs before the Activity cast. A
                    // non-Activity context would therefore still open the new screen and then
                    // throw on the cast.
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.wallet) -> {
                    val intent=Intent(context,NPWallet::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.report) -> {
                    val intent=Intent(context,NPReportList::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.npsettings) -> {
                    val intent=Intent(context,NPSettingsList::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.walletreport) -> {
                    val intent=Intent(context,NPWalletReport::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.utilityreport) -> {
                    val intent=Intent(context,NPOtherUtilitytransactionReport::class.java)
                    // This branch and the npotherutilityreport branch open the same report screen.
                    // Only the "pagenm" extra, which holds the matched title, tells them apart.
                    intent.putExtra("pagenm",context.resources
                        .getString(R.string.utilityreport))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }

                item.title == context.resources.getString(R.string.np_settlemntrpt) -> {
                    val intent=Intent(context,NPSettlementReport::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }
                item.title == context.resources.getString(R.string.npotherutilityreport) -> {
                    val intent=Intent(context, NPOtherUtilitytransactionReport::class.java)
                    intent.putExtra("pagenm",context.resources
                        .getString(R.string.npotherutilityreport))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }

                // Unlike the other branches, this one neither starts an activity nor finishes the
                // current one. It wipes the four cached lookup tables and leaves the user on the
                // menu.
                item.title == context.resources.getString(R.string.nprefresh) -> {
                    try {

                        // The database name is "NP" plus the app name, and the version
                        // also comes from AppConfig. Both must match where these tables are
                        // filled, or a different database is cleared.
                        val opdb = ReportDatabase(context, "NP" + AppConfig.getAppName(), null,
                            AppConfig.getDbVersion())

                        // Each table is cleared in its own call, so a failure partway through
                        // leaves the earlier tables empty and the later ones untouched.
                        opdb.clearTable(opdb.serviceTypeTableName)

                        opdb.clearTable(opdb.operatorTableName)

                        opdb.clearTable(opdb.otherServiceTypeTableName)

                        opdb.clearTable(opdb.otherServiceListTableName)

                        // The success toast is reached only if all four clears finish without
                        // throwing.
                        Toast.makeText(
                            context, context.resources
                                .getString(R.string.nprefresh) + "Successfully", Toast.LENGTH_LONG
                        ).show()

                    } catch (e: Exception) {
                        // Any exception from opening or clearing the database is caught here. It
                        // is shown as a toast instead of ending the app.
                        e.printStackTrace()
                        Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()

                    }
                }

                item.title == context.resources.getString(R.string.aepsreport) -> {
                    val intent=Intent(context,NPAEPSReport::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(
                        AnimRes.pull_in_right,AnimRes.push_out_left)
                    (context as Activity).finish()
                }


            }

        }
    }

    /**
     * The parent is passed only to apply its layout params, and attachToRoot is false because
     * RecyclerView attaches the row to itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.np_linearlayout_row, parent, false)

        return MenuViewHolder(adapterLayout)
    }
}
