/*
 * Shows a paging load state as a list row: a spinner while loading, and on failure a retry button
 * plus the error text, with the button calling back into the owner's retry action.
 */
package com.github.ixvero.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.LoadState
import androidx.recyclerview.widget.RecyclerView
import com.github.ixvero.R

class NetworkStateItemViewHolder(
    parent: ViewGroup,
    private val retryCallback: () -> Unit
) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(R.layout.network_state_item, parent, false)
) {
    /**
     * The non-null types make a missing view fail here at construction rather than later in bind.
     */
    private val progressBar: View = itemView.findViewById(R.id.progress_bar)
    private val errorMsg: TextView = itemView.findViewById(R.id.error_msg)
    private val retry: View = itemView.findViewById(R.id.retry_button)

    /**
     * NotLoading hides all three views; an Error with a blank or null message shows only the retry
     * button.
     */
    fun bind(loadState: LoadState) {
        progressBar.visibility = toVisibility(loadState is LoadState.Loading)
        retry.visibility = toVisibility(loadState is LoadState.Error)
        errorMsg.visibility =
            toVisibility((loadState as? LoadState.Error)?.error?.message?.isNotBlank() == true)
        errorMsg.text = (loadState as? LoadState.Error)?.error?.message
        retry.setOnClickListener { retryCallback() }
    }
}

/**
 * GONE rather than INVISIBLE, so hidden views take no space.
 */
fun toVisibility(constraint: Boolean): Int = if (constraint) View.VISIBLE else View.GONE
