/*
 * Wraps the inflated create_open_chat view for callers that expect a binding object. inflate
 * creates the view and the binding together. The view model and lifecycle owner are only stored on
 * the binding when set.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

import openchat.R;
import openchat.ui.CreateOpenChatViewModel;

/**
 * The binding of layout create_open_chat, written by hand in place of data binding's generated class: the layout binds
 * no expressions, so the binding holds its root view and the variables it is given.
 */
public class CreateOpenChatBinding {
    private final View root;
    private CreateOpenChatViewModel viewModel;
    private LifecycleOwner lifecycleOwner;

    private CreateOpenChatBinding(View root) {
        this.root = root;
    }

    /**
     * The parent supplies layout parameters even when attachToParent is false and the view is not
     * added to it.
     */
    public static CreateOpenChatBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new CreateOpenChatBinding(inflater.inflate(R.layout.create_open_chat, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }

    public void setViewModel(CreateOpenChatViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
