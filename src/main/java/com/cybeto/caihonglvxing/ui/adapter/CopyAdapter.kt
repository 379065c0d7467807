/*
 * Shows a fixed number of rows of the copy_item layout and binds no data to them.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter

class CopyAdapter(context: Context) : AppAdapter<String>(context){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder();
    }
    inner class ViewHolder : AppViewHolder(R.layout.copy_item) {
        override fun onBindView(position: Int) {

        }
    }
    override fun getItemCount(): Int {
        // 10f.toInt() is 10, so ten rows appear whatever items are set.
        return 10f.toInt();
    }
}
