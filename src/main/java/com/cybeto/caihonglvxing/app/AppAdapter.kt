/*
 * Keeps its own item list and pairs every change with the matching RecyclerView notify call, so
 * the view stays in step with dataList. Each value is exposed twice: as get/set functions and as a
 * Kotlin property whose JVM accessors are renamed with @JvmName so they don't clash with those
 * functions. Paging state is only stored here; callers read and advance it.
 */
package com.cybeto.caihonglvxing.app

import android.content.Context
import androidx.annotation.LayoutRes
import com.hjq.base.BaseAdapter

/**
 *    desc   : RecyclerView 适配器业务基类
 *
 * Holds the list of items and the paging state (page number, last page) of the list it shows.
 * The list and the paging state are reachable both as properties and as getter/setter calls.
 */
abstract class AppAdapter<T>(context: Context) : BaseAdapter<AppAdapter<T>.AppViewHolder>(context) {

    /** 列表数据 */
    private val dataList: MutableList<T> = ArrayList()

    /** 当前列表的页码，默认为第一页，用于分页加载功能 */
    private var page = 1

    /** 是否是最后一页，默认为false，用于分页加载功能 */
    private var lastPage = false

    /**
     * RecyclerView's item count is the list size.
     */
    override fun getItemCount(): Int = getCount()

    /**
     * 获取数据总数
     */
    fun getCount(): Int = dataList.size

    @get:JvmName("countValue")
    val count: Int
        get() = getCount()

    /**
     * 获取数据
     */
    fun getData(): MutableList<T> = dataList

    /**
     * 设置新的数据
     */
    fun setData(data: List<T>?) {
        // Copies into the owned list instead of keeping the caller's list, and null just clears
        // it. A full refresh is sent because old and new contents are not compared.
        dataList.clear()
        if (data != null) {
            dataList.addAll(data)
        }
        notifyDataSetChanged()
    }

    /**
     * The getter returns the live backing list, not a copy.
     */
    @get:JvmName("dataValue")
    @set:JvmName("dataValue")
    var data: List<T>
        get() = dataList
        set(value) = setData(value)

    /**
     * 追加一些数据
     */
    fun addData(data: List<T>?) {
        if (data.isNullOrEmpty()) {
            return
        }
        // The first new position is taken before addAll. With 20 items and 10 appended, positions
        // 20 to 29 are reported as inserted.
        val start = dataList.size
        dataList.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    /**
     * 清空当前数据
     */
    fun clearData() {
        dataList.clear()
        notifyDataSetChanged()
    }

    /**
     * 获取某个位置上的数据
     */
    fun getItem(position: Int): T = dataList[position]

    /**
     * 更新某个位置上的数据
     */
    fun setItem(position: Int, item: T) {
        // The position must be within 0 until count, or the list throws IndexOutOfBoundsException.
        dataList[position] = item
        notifyItemChanged(position)
    }

    /**
     * 添加单条数据
     */
    fun addItem(item: T) {
        dataList.add(item)
        notifyItemInserted(dataList.size - 1)
    }

    /**
     * 删除某个位置上的数据
     */
    fun removeItem(position: Int) {
        dataList.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * 删除某条数据
     */
    fun removeItem(item: T) {
        // Removes only the first item equal by equals; an item not in the list is ignored.
        val index = dataList.indexOf(item)
        if (index != -1) {
            removeItem(index)
        }
    }

    /**
     * 获取当前的页码
     */
    fun getPageNumber(): Int = page

    /**
     * 设置当前的页码
     */
    fun setPageNumber(number: Int) {
        page = number
    }

    @get:JvmName("pageNumberValue")
    @set:JvmName("pageNumberValue")
    var pageNumber: Int
        get() = page
        set(value) {
            page = value
        }

    /**
     * 当前是否为最后一页
     */
    fun isLastPage(): Boolean = lastPage

    /**
     * 设置是否为最后一页
     */
    fun setLastPage(last: Boolean) {
        lastPage = last
    }

    @get:JvmName("lastPageValue")
    @set:JvmName("lastPageValue")
    var isLastPage: Boolean
        get() = lastPage
        set(value) {
            lastPage = value
        }

    /**
     * 条目 ViewHolder，由布局 id 创建
     */
    abstract inner class AppViewHolder(@LayoutRes id: Int) : BaseViewHolder(id)
}
