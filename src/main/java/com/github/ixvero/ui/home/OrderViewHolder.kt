/*
 * Binds one order as a row with its content, its creation time and an arrow that toggles between
 * two lines and the full text. The arrow appears only after layout shows the text is ellipsized,
 * and each bind resets the row to collapsed because holders are reused.
 */
package com.github.ixvero.ui.home

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.github.ixvero.R
import com.github.ixvero.api.Order
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val contentTextView = itemView.findViewById<TextView>(R.id.text_content)
    private val timeTextView = itemView.findViewById<TextView>(R.id.text_timestamp)
    private val icArrow = itemView.findViewById<AppCompatImageView>(R.id.ic_arrow)

    /**
     * Medium date with short time; created is read as milliseconds since the epoch.
     */
    private val dateFormat: DateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

    companion object {
        const val MAX_LINES: Int = 2
    }

    init {
        // Tapping anywhere on the row toggles, even when the arrow is hidden.
        itemView.setOnClickListener {
            if (contentTextView.maxLines == MAX_LINES) {
                contentTextView.maxLines = Int.MAX_VALUE
                icArrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_up_24)
            } else {
                contentTextView.maxLines = MAX_LINES
                icArrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
            }
        }
    }

    fun bind(order: Order) {
        contentTextView.maxLines = MAX_LINES
        icArrow.setImageResource(R.drawable.ic_baseline_keyboard_arrow_down_24)
        contentTextView.text = order.content
        timeTextView.text = dateFormat.format(Date(order.created))

        icArrow.visibility = View.GONE
        // Show the expand arrow only once layout reveals the text is ellipsized
        contentTextView.post {
            // A null layout means the view is not laid out yet, so the arrow stays hidden.
            val layout = contentTextView.layout ?: return@post
            if (layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0) {
                icArrow.visibility = View.VISIBLE
            }
        }
    }
}
