/*
 * Shows merchants from the view model in a vertical, divided list with pull-to-refresh.
 * onViewCreated sets up the list and its adapter, then starts a fetch and shows the spinner. Both
 * the first load and each swipe call fetchMerchants. Each emission of the merchants LiveData stops
 * the spinner and, when it is non-null, replaces all rows.
 */
package com.github.ixvero.ui.merchants

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ixvero.R
import com.github.ixvero.api.Merchant
import com.github.ixvero.ui.home.ToolbarFragment

class MerchantsFragment : ToolbarFragment() {

	/**
	 * Scoped to this fragment, so the last list outlives a re-created view and is delivered again
	 * when the new view observes it.
	 */
	private val viewModel: MerchantsViewModel by viewModels()

	override fun onCreateContentView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_merchants, container, false)
	}

	override fun getTitle(): String = getString(R.string.title_merchants)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val layout = view.findViewById<SwipeRefreshLayout>(R.id.refresh_Layout)
		val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
		recyclerView.layoutManager = LinearLayoutManager(
			requireContext(),
			LinearLayoutManager.VERTICAL, false
		)
		recyclerView.addItemDecoration(
			DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL)
		)
		val adapter = SimpleAdapter()
		recyclerView.adapter = adapter
		layout.setOnRefreshListener {
			viewModel.fetchMerchants()
		}
		viewModel.merchants.observe(viewLifecycleOwner) {
			// Runs on success and on failure alike, so the spinner never stays on after a result.
			layout.isRefreshing = false
			it?.let { merchant -> adapter.setMerchants(merchant) }
		}
		// The coroutine is dispatched to Main and runs after this method returns, so the spinner
		// is already on when the result arrives.
		viewModel.fetchMerchants()
		layout.isRefreshing = true
	}

	override fun canPopBackStack(): Boolean = true


	class SimpleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		var textView: TextView

		init {
			textView = itemView.findViewById(android.R.id.text1)
		}
	}


	class SimpleAdapter : RecyclerView.Adapter<SimpleViewHolder>() {
		private val merchants: MutableList<Merchant> = ArrayList()

		/**
		 * Copies the list, so changes the caller makes later don't affect the rows. Every row is
		 * then redrawn.
		 */
		fun setMerchants(merchants: List<Merchant>) {
			this.merchants.clear()
			this.merchants.addAll(merchants)
			notifyDataSetChanged()
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder =
			LayoutInflater.from(parent.context)
				.inflate(android.R.layout.simple_list_item_1, parent, false)
				.let { SimpleViewHolder(it) }

		override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
			holder.textView.text = merchants[position].title
		}

		override fun getItemCount(): Int = merchants.size
	}

}
