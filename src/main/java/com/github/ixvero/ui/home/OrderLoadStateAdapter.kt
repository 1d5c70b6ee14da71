package com.github.ixvero.ui.home

import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter

/**
 * The list's header and footer: loading, or the error with a retry of [adapter]'s failed load.
 */
class OrderLoadStateAdapter(private val adapter: OrderAdapter) : LoadStateAdapter<NetworkStateItemViewHolder>() {
    /**
     * The retry button re-runs whichever load of the list failed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): NetworkStateItemViewHolder =
        NetworkStateItemViewHolder(parent) { adapter.retry() }

    override fun onBindViewHolder(holder: NetworkStateItemViewHolder, loadState: LoadState) {
        holder.bind(loadState)
    }
}
