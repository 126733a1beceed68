/*
 * Lists service types, each with a name and an icon, and opens a service screen when one is
 * tapped. The icon is found by building a drawable name from the service type ID. If no such
 * drawable exists, a fallback "image not available" drawable is loaded instead. A tap starts one
 * of two activities depending on whether the page name passed in matches the otherutility string
 * resource. It then finishes the current screen, so the context given must be an Activity.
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
import androidx.recyclerview.widget.RecyclerView
import com.nornenix.MainActivity
import com.nornenix.NPOtherUtilityService
import com.nornenix.NPUtilityService
import com.nornenix.R
import com.nornenix.model.ServiceItem
import com.squareup.picasso.Picasso

public  class UtilityListAdapter(private val context: Context,  myDataset: ArrayList<ServiceItem>, pagenm: String) : RecyclerView.Adapter<UtilityListAdapter.UtilityViewHolder>() {

    // Define the ViewHolder class
    public class UtilityViewHolder(val row: View) : RecyclerView.ViewHolder(row) {
         val itemImage: ImageView = row.findViewById(R.id.item_image)
         val itemText: TextView = row.findViewById(R.id.item_text)
    }

    private val dataset = myDataset
    private val agentLoginObj = MainActivity()
    private val pageName = pagenm

    // Creates the ViewHolder instance and resource
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UtilityViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.np_linearlayout_row, parent, false)
        return UtilityViewHolder(adapterLayout)
    }
    // Replace the contents of a view
    override fun onBindViewHolder(holder: UtilityViewHolder, position: Int) {
        val item = dataset[position]
        holder.itemText.text = item.serviceTypeName
        // For example, a serviceTypeId of 5 gives the resource name "img_st5".
        val imgurl = "img_st" + item.serviceTypeId
        // getIdentifier returns 0 when no drawable with that name exists in the app package, which
        // selects the fallback branch below.
        val img = context.resources.getIdentifier(imgurl, "drawable", context.packageName)
        if (img != 0) {
            // Each call configures the same Picasso request. into() starts the load, showing the
            // placeholder while loading and the error image if the load fails.
            var p = Picasso.get().load(img)
            p.noFade()
            p.placeholder(R.drawable.npic_imagenotavailable)
            p.error(R.drawable.npic_imagenotavailable)
            p.into(holder.itemImage)
        } else {
            // Any exception from loading the fallback image is printed and swallowed, so binding
            // the row continues.
            try {
                var p = Picasso.get().load(R.drawable.npic_imagenotavailable)
                p.noFade()
                p.placeholder(R.drawable.npic_imagenotavailable)
                p.error(R.drawable.npic_imagenotavailable)
                p.into(holder.itemImage)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // A new listener is set on every bind, and it captures the item for this position, so a
        // recycled row always opens the service it currently shows.
        holder.row.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val utilityPage = context.resources.getString(R.string.otherutility)
                // pageName is fixed when the adapter is constructed, so every row in one list goes
                // to the same target activity.
                if (pageName.equals(utilityPage)){
                    //for other utility
                    val intent = Intent(context,NPOtherUtilityService::class.java)
                        .putExtra("sertype",item.serviceTypeId)
                        .putExtra("pagenm",pageName)
                    // The target activity receives the service type ID under "sertype" and the
                    // page name under "pagenm". The context is then cast to Activity, which throws
                    // if it is not one.
                    context.startActivity(intent)
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }else{
                    //for utility
                    val intent = Intent(context,NPUtilityService::class.java)
                        .putExtra("sertype",item.serviceTypeId)
                        .putExtra("pagenm",pageName)
                    context.startActivity(intent);
                    (context as Activity).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
                (context as Activity).finish()
            }

        })
    }
    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return dataset.size
    }
}
