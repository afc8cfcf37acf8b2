package com.dranotix.presencesdk.login

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the quick-login screen for the backend in the "backend" extra (HOST when missing); with
 * "start_modern_accounts" set it runs the modern-accounts sign-in instead.
 */
class ModernAccountsLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one of another type, gives HOST.
        val backend = intent.getSerializableExtra("backend") as? TMLoginApi.BackendName ?: TMLoginApi.BackendName.HOST
        // Checked on every create, including recreation after a configuration change.
        if (intent.getBooleanExtra("start_modern_accounts", false)) {
            ModernAccountsSignIn.start(this, backend)
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, QuickModernAccountsLoginFragment.newInstance(backend))
                .commit()
        }
    }
}
