/*
 * Base fragment that puts each subclass's content under a shared MaterialToolbar. onCreateView
 * inflates the toolbar layout, sets the title from getTitle, adds a back arrow that pops the
 * navigation back stack when canPopBackStack is true, then adds the view from onCreateContentView
 * into the container frame.
 */
package com.github.ixvero.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.github.ixvero.R
import com.google.android.material.appbar.MaterialToolbar

abstract class ToolbarFragment : Fragment() {
    private lateinit var toolbar: MaterialToolbar

    abstract fun canPopBackStack(): Boolean

    abstract fun getTitle(): String

    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has run.
     */
    fun requireToolbar() = toolbar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_toolbar, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getTitle()
        // getTitle and canPopBackStack are called before the subclass content exists, so they must
        // not depend on it.
        if (canPopBackStack()) {
            toolbar.setNavigationIcon(R.drawable.ic_round_arrow_back_24)
            toolbar.setNavigationOnClickListener {
                findNavController().popBackStack()
            }
        }
        val container = view.findViewById<FrameLayout>(R.id.container)
        container.addView(onCreateContentView(inflater, container, savedInstanceState))
        return view
    }

    abstract fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    /**
     * requireContext and requireView throw IllegalStateException if the fragment has no context or
     * view.
     */
    override fun onDestroyView() {
        // Hide the soft keyboard so it does not stay open after leaving this screen
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(requireView().windowToken, 0)
        super.onDestroyView()
    }
}
