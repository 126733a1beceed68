/*
 * Binds each MenuItem2 to a grid cell showing its title and icon, and turns a tap into navigation
 * to another screen. onCreateViewHolder inflates the row and MenuViewHolder looks its views up
 * once; onBindViewHolder fills them and sets a fresh click listener on every bind. The listener
 * matches the item's title against string resources to choose the target activity, starts it with
 * a slide transition and then finishes the hosting activity. A title that matches no resource only
 * shows a toast and leaves the host open. The Activity casts throw ClassCastException unless the
 * context is an Activity.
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

import com.nornenix.NPAeps
import com.nornenix.NPAepsFundsettlemnt
import com.nornenix.NPEditeProfile
import com.nornenix.NPOtherUtilitytransactionReport
import com.nornenix.NPReportList
import com.nornenix.NPSelfBank
import com.nornenix.NPSettingsList
import com.nornenix.NPUtilityCategory
import com.nornenix.NPWallet
import com.nornenix.NPWalletReport
import com.nornenix.R
import com.nornenix.model.MenuItem2

/**
 * Adapter for the menu grid.
 * Consumes the MenuItem2 model (title, icon).
 */
class MenuAdapter(
    private val context: Context,
    private val items: ArrayList<MenuItem2>
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    /**
     * Resolves the text and image views once per inflated row so that binding only sets values;
     * the row layout needs views with ids item_text and item_image.
     */
    class MenuViewHolder(private val rowView: View) : RecyclerView.ViewHolder(rowView) {
        val title: TextView = rowView.findViewById(R.id.item_text)
        val image: ImageView = rowView.findViewById(R.id.item_image)
        val row: View = rowView
    }

    /**
     * The count comes straight from the caller's list, so additions or removals show only after
     * the caller notifies the adapter.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Runs on every (re)bind, so the click listener is replaced each time and always captures the
     * item now at this position.
     */
    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.image.setImageResource(item.icon)

        // Click behavior: open the screen matching the item's title
        holder.row.setOnClickListener {
            // Each branch compares the title by string equality with a resource read at click
            // time, so titles must be built from the same resources in the same locale. The first
            // equal branch wins: if two resources held the same text, the later branch could never
            // run.
            when (item.title) {
                context.resources.getString(R.string.utility) -> {
                    val intent = Intent(context, NPUtilityCategory::class.java)
                    // Utility and other utility open the same activity and are told apart only by
                    // this extra: "Home" here, the otherutility text below.
                    intent.putExtra("pagenm", "Home")
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.otherutility) -> {
                    val intent = Intent(context, NPUtilityCategory::class.java)
                    // Same target as the utility branch; only this "pagenm" value differs.
                    intent.putExtra("pagenm", context.resources.getString(R.string.otherutility))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.aeps) -> {
                    val intent = Intent(context, NPAeps::class.java)
                    // Like the utility branch, the aeps screen is told it was opened from "Home".
                    intent.putExtra("pagenm", "Home")
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.txt_npkyc) -> {
                    val intent = Intent(context, NPEditeProfile::class.java)
                    // From here on most branches send no extras; the target screen gets only the
                    // bare intent.
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.txt_npmybank) -> {
                    val intent = Intent(context, NPSelfBank::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.txt_npsettlemnet) -> {
                    val intent = Intent(context, NPAepsFundsettlemnt::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.wallet) -> {
                    val intent = Intent(context, NPWallet::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.report) -> {
                    val intent = Intent(context, NPReportList::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.walletreport) -> {
                    val intent = Intent(context, NPWalletReport::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.utilityreport) -> {
                    // Both report entries open NPOtherUtilitytransactionReport and differ only in the
                    // "pagenm" extra.
                    val intent = Intent(context, NPOtherUtilitytransactionReport::class.java)
                    // The extra carries the localized utilityreport text, so the receiving screen
                    // sees whatever that resource holds in the current locale.
                    intent.putExtra("pagenm", context.resources.getString(R.string.utilityreport))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.npotherutilityreport) -> {
                    val intent = Intent(context, NPOtherUtilitytransactionReport::class.java)
                    // Carries the npotherutilityreport text, which is the only thing separating
                    // this entry from the one above.
                    intent.putExtra("pagenm", context.resources.getString(R.string.npotherutilityreport))
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                context.resources.getString(R.string.npsettings) -> {
                    // Settings is the last known title; any other title falls through to the else
                    // branch.
                    val intent = Intent(context, NPSettingsList::class.java)
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left)
                }

                else -> {
                    // Unmatched titles, for example an item whose title comes from no listed
                    // resource, land here.
                    Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show()
                    // Returning from the lambda skips the finish() below, so the host stays open
                    // when nothing was started.
                    return@setOnClickListener
                }
            }
            // finish current activity after navigation
            (context as Activity).finish()
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the view itself; the parent
     * is passed only for layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.np_gridview_row, parent, false)
        return MenuViewHolder(v)
    }
}
