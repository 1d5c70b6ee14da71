/*
 * Holds the field rules as focus listeners: each subclass gives a test on the text and a string
 * resource for its error, and the base class applies it when the field loses focus.
 */
package com.github.ixvero.util

import android.content.Context
import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.github.ixvero.R

/**
 * Checks an EditText when it loses focus: sets its error when the text breaks the rule and clears
 * it otherwise. The rules are the view models' own.
 */
abstract class InputTextChecker(private val context: Context, private val errorId: Int) :
    View.OnFocusChangeListener {

    abstract fun isValid(text: String): Boolean

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Gaining focus never checks, so a field is only judged once the user leaves it.
        if (hasFocus) return
        val editText = view as EditText
        editText.error = if (isValid(editText.text.toString())) null else context.getString(errorId)
    }
}

class PhoneNumberInputTextChecker(context: Context) : InputTextChecker(context, R.string.invalid_username) {
    /**
     * Both must hold: the text must parse as a Long and must also match the platform phone
     * pattern.
     */
    override fun isValid(text: String): Boolean =
        text.toLongOrNull() != null && Patterns.PHONE.matcher(text).matches()
}

class PasswordInputTextChecker(context: Context) : InputTextChecker(context, R.string.invalid_password) {
    /**
     * At least six characters: "12345" fails, "secret1" passes.
     */
    override fun isValid(text: String): Boolean = text.length > 5
}

class VerifyCodeInputTextChecker(context: Context) : InputTextChecker(context, R.string.invalid_verify_code) {
    /**
     * Needs at least four characters that parse as an Int: "12" fails, "1234" passes.
     */
    override fun isValid(text: String): Boolean = text.toIntOrNull() != null && text.length > 3
}

class SamePasswordInputTextChecker(context: Context, private val passwordEditText: EditText) :
    InputTextChecker(context, R.string.invalid_password_repeat) {
    /**
     * Compares with the password field as it is when this field loses focus; a later edit of the
     * password does not recheck this one.
     */
    override fun isValid(text: String): Boolean = text == passwordEditText.text.toString()
}
