/*
 * Shows a paged list of orders with a message counter, refreshed by a swipe or by a broadcast. The
 * view model's paging flow feeds the adapter, and the adapter's load-state flow drives the refresh
 * spinner and a scroll back to the top once a refresh ends. Swipes and broadcasts both lead to
 * orderAdapter.refresh(). The receiver is registered in onViewCreated and unregistered in
 * onDestroyView, so the two calls stay paired for each view.
 */
package com.github.ixvero.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ixvero.R
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter

class HomeFragment : Fragment() {
    companion object {
        fun newInstance() = HomeFragment()
    }

    /**
     * Set while a refresh is loading, so that the next non-loading state knows it should scroll to
     * the top.
     */
    private var needScrollToTop: Boolean = false
    internal val viewModel by viewModels<HomeViewModel>() { viewModelFactory() }
    internal val orderAdapter = OrderAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textCount: TextView = view.findViewById(R.id.text_count)
        val layout: SwipeRefreshLayout = view.findViewById(R.id.refresh_Layout)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        // The header shows the prepend load state and the footer shows the append load state,
        // around the order items.
        recyclerView.adapter = orderAdapter.withLoadStateHeaderAndFooter(
             header = OrderLoadStateAdapter(orderAdapter),
             footer = OrderLoadStateAdapter(orderAdapter)
        )

        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            orderAdapter.loadStateFlow.collectLatest { loadState ->
                layout.isRefreshing = loadState.refresh is LoadState.Loading
                // For example, a refresh in Loading sets the spinner and the flag to true. The
                // following NotLoading state clears the spinner, sees the flag still true, and
                // scrolls to position 0. The flag is then reset to false.
                if (layout.isRefreshing.not() && needScrollToTop) {
                    recyclerView.scrollToPosition(0)
                }
                needScrollToTop = layout.isRefreshing
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            // collectLatest cancels a pending submitData when a newer PagingData arrives.
            viewModel.orders.collectLatest { pagingData ->
                orderAdapter.submitData(pagingData)
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            orderAdapter.loadStateFlow
                .distinctUntilChangedBy { it.refresh }.filter { it.refresh is LoadState.NotLoading }.collect()
        }


        viewModel.messageCount.observe(viewLifecycleOwner) { count ->
            textCount.text = getString(R.string.label_messages_count, count)
        }

        layout.setOnRefreshListener {
            orderAdapter.refresh()
        }

        // Registered again each time the view is created; the unregister in onDestroyView keeps
        // registrations from piling up.
        requireContext().registerReceiver(refreshReceiver, IntentFilter("com.github.ixvero.MESSAGE_POSTED_ACTION"))
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(refreshReceiver)
        super.onDestroyView()
    }

    private val refreshReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        // Any matching broadcast reloads the list just as a swipe does.
        override fun onReceive(context: Context?, intent: Intent?) {
            orderAdapter.refresh()
        }
    }
}
