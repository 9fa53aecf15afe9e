/*
 * Stand-in for FirebaseUI's AuthUI (com.firebaseui:firebase-ui-auth): builds the intent of the
 * stand-in sign-in screen (SignInActivity), because the real library's sign-in service and
 * dependencies can't be had here.
 */
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {}

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * A sign-in provider. The stand-in screen signs in by email whichever providers are asked
     * for, so a provider carries nothing here.
     */
    public static class IdpConfig {

        private IdpConfig() {}

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public class SignInIntentBuilder {

        private int logo;
        private int theme;

        private SignInIntentBuilder() {}

        /** Smart Lock keeps credentials with Google; the stand-in has no credential store. */
        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        /** Every provider signs in through the stand-in screen's email field. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logo) {
            this.logo = logo;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Like the real AuthUI, which takes the application context from FirebaseApp, the
         * intent is built from the running application, since the builder is given no context.
         */
        public Intent build() {
            Context context = ActivityThread.currentApplication();
            return new Intent(context, SignInActivity.class)
                    .putExtra(SignInActivity.EXTRA_LOGO, logo)
                    .putExtra(SignInActivity.EXTRA_THEME, theme);
        }
    }
}
