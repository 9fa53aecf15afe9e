/*
 * Stand-in for FirebaseUI's sign-in screens (com.firebaseui:firebase-ui-auth), because the real
 * library's sign-in service and dependencies can't be had here: one email field and a sign-in
 * button, built in code. Declared in the app's manifest.
 */
package com.firebase.ui.auth;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

/**
 * A non-empty email signs that user in and finishes with RESULT_OK. An empty one shows an error
 * on the field and the screen stays. Back leaves the result at RESULT_CANCELED, as FirebaseUI
 * does. The field and button carry the framework ids android.R.id.edit and android.R.id.button1
 * so that tests can find them.
 */
public class SignInActivity extends AppCompatActivity {

    private final String TAG = "SignInActivity";

    static final String EXTRA_LOGO = "com.firebase.ui.auth.extra.LOGO";
    static final String EXTRA_THEME = "com.firebase.ui.auth.extra.THEME";

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the views are made.
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }

        emailField = new EditText(this);
        emailField.setId(android.R.id.edit);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailField);

        Button signInButton = new Button(this);
        signInButton.setId(android.R.id.button1);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signInButton);

        setContentView(layout);
    }

    private void signIn() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            Log.d(TAG, "signIn: no email");
            emailField.setError("Enter your email");
            return;
        }
        FirebaseAuth.getInstance().signInWithEmail(email);
        setResult(RESULT_OK);
        finish();
    }
}
