/*
 * Backs the promotion screen: it shows two award amounts, shares the user's invite code and opens
 * two info dialogs. It reads award and user LiveData from SpreadViewModel and requests them
 * itself: the user once per view creation, the award on every resume. The share button stays
 * disabled until the user observer has stored an invite code, so the click handler normally has a
 * code to send.
 */
package com.github.ixvero.ui.spread

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.github.ixvero.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SpreadFragment : Fragment() {

    /**
     * Written by the user observer and read later by the share click handler, so it outlives the
     * observer call that set it.
     */
    private var promoteCode: String? = null

    companion object {
        fun newInstance() = SpreadFragment()
    }

    private val viewModel: SpreadViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_spread, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val proPriceText = view.findViewById<TextView>(R.id.text_pro_price)
        val recPriceText = view.findViewById<TextView>(R.id.text_rec_price)
        val promoteButton = view.findViewById<Button>(R.id.btn_promote)
        // Re-enabled only in the user observer; if fetching the user fails, sharing stays
        // unavailable.
        promoteButton.isEnabled = false

        promoteButton.setOnClickListener {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            // The elvis fallback keeps a missing code from being printed as "null" inside the
            // template.
            intent.putExtra(Intent.EXTRA_TEXT, "欢迎使用信测，请使用邀请码${promoteCode?:""}注册")
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, null))
        }

        // Both observers are bound to viewLifecycleOwner, so they detach when the view is
        // destroyed even if the fragment instance survives.
        viewModel.award.observe(viewLifecycleOwner) {
            // Two decimals in the default locale, e.g. 12.5 becomes "12.50".
            proPriceText.text = String.format("%.2f", it.proPrice)
            recPriceText.text = String.format("%.2f", it.recPrice)
        }

        viewModel.user.observe(viewLifecycleOwner) {
            promoteCode = it.inviteCode
            promoteButton.isEnabled = true
        }

        view.findViewById<Button>(R.id.btn_about_withdraw).setOnClickListener {
            showMessageDialog(
                R.string.label_spread_about_withdraw,
                R.string.message_spread_about_withdraw
            )
        }
        view.findViewById<Button>(R.id.btn_about_promote).setOnClickListener {

            showMessageDialog(
                R.string.label_spread_about_promote,
                R.string.message_spread_about_promote
            )
        }
        // The user is fetched once per created view, unlike the award, which onResume refreshes
        // whenever the screen returns to the foreground.
        viewModel.fetchUserInfo()
    }

    override fun onResume() {
        super.onResume()
        viewModel.fetchAward()
    }

    /**
     * Takes string resource ids for the title and message; the only button just dismisses the
     * dialog.
     */
    private fun showMessageDialog(title: Int, message: Int) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(resources.getString(title))
            .setMessage(resources.getString(message))
            .setPositiveButton(resources.getString(android.R.string.yes)) { dialog, which ->
                // Respond to positive button press
                dialog.dismiss()
            }
            .show()

    }

}
