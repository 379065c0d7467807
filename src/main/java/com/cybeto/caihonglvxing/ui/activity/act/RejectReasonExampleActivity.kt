/*
 * Shows a list of example strings received in the "examples" intent extra, one row per string.
 * Tapping a row sends that string back to the caller under "selected_example" with RESULT_OK and
 * closes the screen. The adapter keeps a reference to the activity so a row click can set the
 * result and finish it.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.app.AppAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView

class RejectReasonExampleActivity : AppActivity() {
    
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)
    /**
     * Read once on first access. A missing extra gives an empty list, so the list simply shows no
     * rows.
     */
    private val examples by lazy { 
        intent.getStringArrayListExtra("examples") ?: emptyList() 
    }
    
    override fun getLayoutId(): Int = R.layout.activity_refresh_list
    
    override fun initView() {
        setTitle("拒绝原因示例")
        recyclerView?.layoutManager = LinearLayoutManager(this)
        
        // 设置适配器
        recyclerView?.adapter = ExampleAdapter(this, this).apply {
            // toMutableList makes a new list, so the adapter never holds the intent's own
            // ArrayList.
            setData(examples.toMutableList())
        }
    }
    
    override fun initData() {
        // 数据已在initView中加载
    }
    
    /**
     * Takes the activity as well as the context so that a row click can set the result on it and
     * close it.
     */
    private class ExampleAdapter(
        context: Context,
        private val activity: RejectReasonExampleActivity
    ) : AppAdapter<String>(context) {
        
        /**
         * viewType is ignored because every row uses the same example layout.
         */
        override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }
        
        inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.item_reject_reason_example) {
            
            private val tvExample: TextView? by lazyFindViewById(R.id.tv_example)
            
            override fun onBindView(position: Int) {
                // If there is no item at this position, binding stops here. The text and click
                // listener from an earlier bind are left on the recycled view.
                val example = getItem(position) ?: return
                
                tvExample?.text = example
                
                itemView.setOnClickListener {
                    // 点击后返回示例文本
                    val intent = Intent()
                    intent.putExtra("selected_example", example)
                    // The result is set before finish() so that the caller receives the chosen
                    // text.
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                }
            }
        }
    }
}
