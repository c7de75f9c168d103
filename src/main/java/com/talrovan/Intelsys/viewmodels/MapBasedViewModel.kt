/*
 * Declares an abstract loading-aware view model base that adds only a private log tag.
 */
package com.talrovan.Intelsys.viewmodels

abstract class MapBasedViewModel: ContentLoadingViewModel() {
    companion object {
        private val TAG = MapBasedViewModel::class.java.simpleName
    }
}
