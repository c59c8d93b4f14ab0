/*
 * Drives a form for creating a chat: name, description, category and an agreement checkbox, plus a
 * submit action in the host activity's toolbar. The view model is fetched from the activity scope,
 * so it is shared with the activity. User edits are pushed into its LiveData fields, and observers
 * on those fields refresh the counters, the category label and the submit item's enabled state.
 * The order of calls matters: onCreateView creates the binding, then onActivityCreated attaches
 * the view model before wiring any view that reads it.
 */
package openchat.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.linecorp.linesdk.openchat.ui.CreateOpenChatActivity
import common.CategoryItem
import common.TextWatcherHelper
import databinding.CreateOpenChatBinding
import openchat.R

class CreateOpenChatFragment : Fragment() {

    /**
     * Assigned in setupViewModel, which must run before setupViews because every view handler
     * reads it.
     */
    private lateinit var viewModel: CreateOpenChatViewModel
    /**
     * Assigned in onCreateView; setupViewModel hands the view model to it, so it must already
     * exist by then.
     */
    private lateinit var binding: CreateOpenChatBinding

    companion object Factory {
        fun newInstance(): CreateOpenChatFragment {
            return CreateOpenChatFragment()
        }
    }

    // Formats "<current length>/<max length>" for the counter labels.
    private fun formatCounter(text: String, resId: Int): String {
        // The maximum is read from an integer resource on each call, so the text reads
        // "length/max"; for example, "Hello" with a max of 50 gives "5/50".
        val max = getIntegerResource(resId)
        return "${text.length}/$max"
    }

    private fun getIntegerResource(resId: Int): Int {
        return requireActivity().resources.getInteger(resId)
    }

    private fun setupCategoryLabel() {
        // The category label doubles as the button that opens the category picker.
        requireView().findViewById<TextView>(R.id.categoryLabelTextView)
            .setOnClickListener { onCategoryLabelClicked(it) }
    }

    private fun onCategoryLabelClicked(v: View?) {
        showCategoryDialog()
    }

    private fun bindDescriptionInput() {
        val editText = requireView().findViewById<EditText>(R.id.descriptionEditText)
        // Each text change writes into the description LiveData, whose observer in setupViewModel
        // updates the counter as the user types.
        TextWatcherHelper.bind(editText, viewModel.description()::setValue)
    }

    private fun bindNameInput() {
        val editText = requireView().findViewById<EditText>(R.id.nameEditText)
        TextWatcherHelper.bind(editText, viewModel.name()::setValue)
    }

    private fun bindAgreementViews() {
        // Checking the box stores the new state in the view model's agreement field.
        requireView().findViewById<CheckBox>(R.id.agreementCheckBox)
            .setOnCheckedChangeListener { view, isChecked -> onAgreementChecked(view, isChecked) }
        // A tap anywhere on the container toggles the checkbox, which fires the listener above, so
        // both paths update the view model.
        requireView().findViewById<ConstraintLayout>(R.id.agreementContainer)
            .setOnClickListener { onAgreementLayoutClicked(it) }
    }

    private fun onAgreementChecked(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.agreement().value = isChecked
    }

    private fun onAgreementLayoutClicked(v: View?) {
        requireView().findViewById<CheckBox>(R.id.agreementCheckBox).toggle()
    }

    private fun setupToolbar() {
        // The toolbar belongs to the activity, so the menu is cleared before inflating to avoid
        // duplicate items if this setup runs again.
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar).apply {
            title = getString(R.string.toolbar_title)
            menu.clear()
            inflateMenu(R.menu.toolbar_menu)
        }

        val submitItem = toolbar.menu.findItem(R.id.actionSubmit).apply {
            setOnMenuItemClickListener { onMenuItemClicked(it) }
        }
        // The submit item's enabled state follows submitEnabled for as long as the fragment's view
        // exists.
        viewModel.submitEnabled().observe(viewLifecycleOwner) { updateMenuItemEnabled(submitItem, it) }
    }

    private fun onMenuItemClicked(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.actionSubmit) {
            (requireActivity() as CreateOpenChatActivity).goToNextScreen()
            return true
        }
        return false
    }

    private fun updateMenuItemEnabled(item: MenuItem, enabled: Boolean?) {
        // A null value counts as disabled.
        item.isEnabled = enabled == true
    }

    private fun setupViewModel() {
        // Scoping to requireActivity() returns the same instance to anything else that asks the
        // same activity for this class.
        viewModel =
            ViewModelProviders.of(requireActivity()).get(CreateOpenChatViewModel::class.java)
                .also {
                    // Gives layout expressions access to the view model.
                    binding.setViewModel(it)
                    it.name().observe(viewLifecycleOwner) { updateNameCounter(it) }
                    it.description().observe(viewLifecycleOwner) { updateDescriptionCounter(it) }
                    it.selectedCategory().observe(viewLifecycleOwner) { updateCategoryLabel(it) }
                }
    }

    private fun updateNameCounter(name: String) {
        requireView().findViewById<TextView>(R.id.nameCounterTextView)
            .setText(formatCounter(name, R.integer.name_max_length))
    }

    private fun updateDescriptionCounter(description: String) {
        requireView().findViewById<TextView>(R.id.descriptionCounterTextView)
            .setText(formatCounter(description, R.integer.description_max_length))
    }

    private fun updateCategoryLabel(category: CategoryItem?) {
        // With no category selected (null), the label keeps its current text.
        category?.let {
            requireView().findViewById<TextView>(R.id.categoryLabelTextView)
                .text = resources.getString(it.labelRes)
        }
    }

    /**
     * The dialog lists names in the order categoryNames returns them, and the tapped index is
     * mapped back through categoryAt, so both must use the same ordering.
     */
    private fun showCategoryDialog() = AlertDialog.Builder(requireContext())
        .setItems(viewModel.categoryNames(requireContext()) as Array<CharSequence>) { dialog: DialogInterface?, which: Int ->
            onCategorySelected(dialog, which)
        }
        .show()

    private fun onCategorySelected(dialog: DialogInterface?, which: Int) {
        val category = viewModel.categoryAt(which)
        viewModel.selectedCategory().value = category
    }

    private fun setupViews() {
        setupToolbar()
        bindNameInput()
        bindDescriptionInput()
        setupCategoryLabel()
        bindAgreementViews()
    }

    /**
     * The view model has to exist before setupViews, because the input bindings and toolbar
     * observer dereference it.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViewModel()
        setupViews()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = CreateOpenChatBinding.inflate(inflater, container, false)
        // Lets LiveData-backed expressions in the binding update while the fragment is alive.
        binding.setLifecycleOwner(this)
        return binding.root
    }
}
