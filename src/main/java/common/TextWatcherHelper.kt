/*
 * Reduces the three-method TextWatcher to one callback that receives the whole text after each
 * edit.
 */
package common

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object TextWatcherHelper {
    /** Hands every change of the field's text to [onChanged]. */
    fun bind(editText: EditText, onChanged: (String) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Only afterTextChanged forwards, so onChanged sees the finished text once per change;
            // the other two methods are empty.
            override fun afterTextChanged(s: Editable) = onChanged(s.toString())
        })
    }
}
