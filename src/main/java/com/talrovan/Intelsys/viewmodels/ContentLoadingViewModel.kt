/*
 * Defines an abstract view model base whose subclasses expose an observable loading flag.
 */
package com.talrovan.Intelsys.viewmodels

import android.arch.lifecycle.ViewModel
import io.reactivex.Observable

abstract class ContentLoadingViewModel: ViewModel() {
    abstract fun isLoading(): Observable<Boolean>
}
