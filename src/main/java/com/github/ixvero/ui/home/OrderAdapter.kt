/*
 * Feeds paged Order items into a RecyclerView, inflating an item_message row for each holder and
 * binding it with OrderViewHolder. The comparator lets PagingDataAdapter diff new PagingData
 * against the shown list and update only the rows that changed.
 */
package com.github.ixvero.ui.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import com.github.ixvero.R
import com.github.ixvero.api.Order

class OrderAdapter : PagingDataAdapter<Order, OrderViewHolder>(ORDER_COMPARATOR) {
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val item = getItem(position)!!
        holder.bind(item)
    }

    /**
     * Rows are inflated with attachToRoot false, since RecyclerView attaches them itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_message, parent, false)
        return OrderViewHolder(view)
    }
}

/**
 * Orders are the same item when their index is; their contents when all fields are.
 */
val ORDER_COMPARATOR = object : DiffUtil.ItemCallback<Order>() {
    override fun areItemsTheSame(oldItem: Order, newItem: Order): Boolean = oldItem.index == newItem.index

    override fun areContentsTheSame(oldItem: Order, newItem: Order): Boolean = oldItem == newItem
}
