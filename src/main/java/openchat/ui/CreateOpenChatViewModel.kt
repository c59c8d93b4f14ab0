/*
 * Holds the form's fields as LiveData that the form reads and writes, and derives from them
 * whether submission is allowed. Category names and category lookup both follow CategoryItem's
 * declared order.
 */
package openchat.ui

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import common.CategoryItem

/** The open chat creation form's state, shared by the form and its host activity. */
class CreateOpenChatViewModel : ViewModel() {
    private val name = MutableLiveData("")
    /**
     * Description is optional: it does not feed submitEnabled.
     */
    private val description = MutableLiveData("")
    private val agreement = MutableLiveData(false)
    private val selectedCategory = MutableLiveData<CategoryItem?>()

    // The form can be submitted once it has a name and a category and the terms are agreed to.
    private val submitEnabled = MediatorLiveData<Boolean>().apply {
        // Re-evaluated whenever any of the three sources changes. For example, a name of "  " is
        // blank, so the result stays false even with a category chosen and the terms agreed to.
        val update: (Any?) -> Unit = {
            value = !name.value.isNullOrBlank() && selectedCategory.value != null && agreement.value == true
        }
        addSource(name, update)
        addSource(selectedCategory, update)
        addSource(agreement, update)
    }

    fun name(): MutableLiveData<String> = name

    fun description(): MutableLiveData<String> = description

    fun agreement(): MutableLiveData<Boolean> = agreement

    fun selectedCategory(): MutableLiveData<CategoryItem?> = selectedCategory

    fun submitEnabled(): LiveData<Boolean> = submitEnabled

    /**
     * Names come out in values() order, so the picker's position i maps back through
     * categoryAt(i).
     */
    fun categoryNames(context: Context): Array<String> =
        CategoryItem.values().map { context.getString(it.labelRes) }.toTypedArray()

    /**
     * An index outside the enum's range throws.
     */
    fun categoryAt(index: Int): CategoryItem = CategoryItem.values()[index]
}
