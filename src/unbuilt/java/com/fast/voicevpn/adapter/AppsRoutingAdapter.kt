/*
 * Shows a list of apps with a checkbox on each row, and adds or removes an app's package name in a
 * shared mutable set when its row is tapped. The set is the caller's own object, so the caller
 * sees every change made here.
 */
package com.fast.voicevpn.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fast.voicevpn.R
import com.fast.voicevpn.dto.AppList
import com.google.android.material.checkbox.MaterialCheckBox

class AppsRoutingAdapter(private val context: Context, private val apps: List<AppList>, private val appsRouting: MutableSet<String>) :
    RecyclerView.Adapter<AppsRoutingAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The temporary LinearLayout only supplies layout parameters for inflation; because
        // attachToRoot is false, the row comes back unattached and the RecyclerView adds it.
        val wrapper = LinearLayout(context)
        val view = LayoutInflater.from(context).inflate(R.layout.item_recycler_exclude, wrapper, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        // Selection is read from set membership, not stored per item, so each rebind shows the
        // set's current state.
        val isSelected = appsRouting.contains(app.packageName)
        val packageName = app.packageName
        holder.appIcon.setImageDrawable(app.appIcon)
        holder.appName.text = app.appName
        holder.packageName.text = app.packageName
        holder.isSelected.isChecked = isSelected

        // The click handler uses the isSelected value captured at bind time; notifyItemChanged
        // rebinds the row and refreshes both the checkbox and that captured value. For example,
        // tapping an unchecked app adds its package, and the rebind then shows the box checked.
        holder.appContainer.setOnClickListener {
            if (isSelected) {
                appsRouting.remove(packageName)
            } else {
                appsRouting.add(packageName)
            }
            notifyItemChanged(position)
        }
    }

    /**
     * Looks up the row's views once per holder, so binding only has to set their values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var appContainer: LinearLayout = view.findViewById(R.id.appContainer)
        var appIcon: ImageView = view.findViewById(R.id.appIcon)
        var appName: TextView = view.findViewById(R.id.appName)
        var packageName: TextView = view.findViewById(R.id.packageName)
        var isSelected: MaterialCheckBox = view.findViewById(R.id.isSelected)
    }
}
