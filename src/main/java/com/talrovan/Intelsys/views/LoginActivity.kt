/*
 * Login screen: it initializes Firebase, obtains a LoginViewModel, creates the default
 * notification channel on Android O and later, and wires up toasts and a loading view. The form is
 * shown only while the view model is neither loading nor logged in. The login button passes the
 * username, password and remember-me state to viewModel.login. Each true value from isLoggedIn
 * starts the overview screen, and a username saved in prefs is prefilled.
 */
package com.talrovan.Intelsys.views

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.google.firebase.FirebaseApp
import com.talrovan.Intelsys.R
import com.talrovan.Intelsys.extensions.hideKeyboard
import com.talrovan.Intelsys.extensions.rxDistinctValueWatchUI
import com.talrovan.Intelsys.prefs
import com.talrovan.Intelsys.viewmodels.LoginViewModel
import com.talrovan.Intelsys.views.main.OverviewActivityOld
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.TimeUnit

class LoginActivity : UserMessagesActivity() {
    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)

        // ViewModelProviders returns the same LoginViewModel across configuration changes such as
        // rotation, so its state outlives a re-created activity.
        viewModel = ViewModelProviders.of(this)
            .get(LoginViewModel::class.java)

        setContentView(R.layout.activity_login)

        // NotificationChannel exists only on API 26 and later, which is why this check matches the
        // @TargetApi annotation on setupNotificationChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotificationChannel()
        }
        setupUserMessages()
        // login_loading is a RelativeLayout, so setupLoadingIndicator takes its plain visibility
        // branch, not the ContentLoadingProgressBar show and hide branch.
        setupLoadingIndicator(findViewById<RelativeLayout>(R.id.login_loading), viewModel)
        initForm()

        // filter drops false values, so only a logged-in state starts OverviewActivityOld; this
        // activity is not finished afterwards.
        rxDistinctValueWatchUI(viewModel.isLoggedIn())
            .filter { it }
            .subscribe {
                startActivity(Intent(this, OverviewActivityOld::class.java))
            }
    }

    private fun initForm() {
        val lastUsername = prefs.lastUsername
        if (lastUsername != null) {
            findViewById<EditText>(R.id.login_username).setText(lastUsername)
        }

        // startWith(false) gives combineLatest a first isLoggedIn value, so visibility is known as
        // soon as isLoading emits. For example, loading false and logged-in false gives visible,
        // while loading true gives invisible.
        rxDistinctValueWatchUI(
            Observables.combineLatest(
                viewModel.isLoading(),
                viewModel.isLoggedIn().startWith(false)
            ) { isLoading, isLoggedIn ->
                !isLoading && !isLoggedIn
            }
        )
            .subscribe { shouldBeVisible ->
                if (shouldBeVisible) {
                    findViewById<LinearLayout>(R.id.login_form).visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the form's space in the layout, so the screen does not shift
                    // while the loading view shows.
                    findViewById<LinearLayout>(R.id.login_form).visibility = View.INVISIBLE
                }
            }

        // throttleFirst drops any further tap within 500 ms of an accepted one, so a double tap
        // sends one login request.
        RxView.clicks(findViewById<Button>(R.id.login_action))
            .bindToLifecycle(this)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                hideKeyboard()
                // The field values are read at click time, so edits made after an earlier attempt
                // are used.
                viewModel.login(
                    findViewById<EditText>(R.id.login_username).text.toString(),
                    findViewById<EditText>(R.id.login_password).text.toString(),
                    findViewById<CheckBox>(R.id.login_remember_me).isChecked
                )
            }
    }

    /**
     * Creates the default notification channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun setupNotificationChannel() {
        // Both strings come from resources. Creating a channel whose id already exists does not
        // create a second one, so repeated launches are harmless.
        val channel_id = getString(R.string.config_default_notification_channel_id)
        val channel_name = getString(R.string.config_default_notification_channel_name)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channel_id, channel_name, importance)
        mNotificationManager.createNotificationChannel(mChannel)
    }
}
