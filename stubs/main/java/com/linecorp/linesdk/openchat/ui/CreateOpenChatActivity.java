// Stand-in for the LINE SDK's open chat creation activity (the SDK is not served by the registry, and creating the
// room needs LINE's sign-in): it shows the creation form under its toolbar. Its next screen, the member profile and
// LINE's room creation, is not rebuilt: the form's values go back as the activity's result.
package com.linecorp.linesdk.openchat.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import openchat.R;
import openchat.ui.CreateOpenChatFragment;
import openchat.ui.CreateOpenChatViewModel;

public class CreateOpenChatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_open_chat);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CreateOpenChatFragment.Factory.newInstance()).commit();
        }
    }

    public void goToNextScreen() {
        CreateOpenChatViewModel form = new ViewModelProvider(this).get(CreateOpenChatViewModel.class);
        setResult(RESULT_OK, new Intent().putExtra("name", form.name().getValue())
                .putExtra("description", form.description().getValue())
                .putExtra("category", form.selectedCategory().getValue()));
        finish();
    }
}
