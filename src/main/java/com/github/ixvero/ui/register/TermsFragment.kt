package com.github.ixvero.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.ixvero.R
import com.github.ixvero.ui.home.ToolbarFragment

/**
 * The service terms and privacy terms screens: the navigation graph gives each destination its
 * own title and text as string resources.
 */
class TermsFragment : ToolbarFragment() {
    /**
     * title and text are string resource ids from the graph. A missing key reads as 0, which
     * getString cannot resolve.
     */
    override fun getTitle(): String = getString(requireArguments().getInt("title"))

    override fun canPopBackStack(): Boolean = true

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_terms, container, false).apply {
        findViewById<TextView>(R.id.text_terms).setText(requireArguments().getInt("text"))
    }
}
