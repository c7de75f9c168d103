/*
 * Base activity for screens that show UserMessaging messages as short toasts and drive a loading
 * view from a ContentLoadingViewModel. Subclasses call setupUserMessages and setupLoadingIndicator
 * themselves, after their content view exists, because the indicator view is passed in already
 * found.
 */
package com.talrovan.Intelsys.views

import android.annotation.SuppressLint
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.talrovan.Intelsys.UserMessaging
import com.talrovan.Intelsys.extensions.getString
import com.talrovan.Intelsys.extensions.rxDistinctValueWatchUI
import com.talrovan.Intelsys.viewmodels.ContentLoadingViewModel

abstract class UserMessagesActivity : AppCompatActivity() {
    @SuppressLint("CheckResult")
    protected fun setupUserMessages() {
        rxDistinctValueWatchUI(UserMessaging.getAll())
            .subscribe { message ->
                val text = getString(message)
                // The getString extension can yield null, and such messages are skipped without a
                // toast.
                if (text != null) {
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
            }
    }

    protected fun setupLoadingIndicator(view: View, viewModel: ContentLoadingViewModel) {
        rxDistinctValueWatchUI(viewModel.isLoading())
            .subscribe { shouldBeVisible ->
                if (view is ContentLoadingProgressBar) {
                    if (shouldBeVisible) {
                        view.show()
                    } else {
                        view.hide()
                    }
                } else {
                    if (shouldBeVisible) {
                        view.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.INVISIBLE
                    }
                }
            }
    }
}
