/*
 * Gives a fragment a factory that builds HomeViewModel with a new OrderRepository and a
 * SavedStateHandle bound to the fragment's saved state and seeded from its arguments.
 */
package com.github.ixvero.ui.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds HomeViewModel with its repository and the fragment's saved state.
 */
fun Fragment.viewModelFactory(): ViewModelProvider.Factory =
    object : AbstractSavedStateViewModelFactory(this, arguments) {
        // Whatever class is requested, a HomeViewModel comes back, so the cast holds only when
        // HomeViewModel is asked for.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
            HomeViewModel(OrderRepository(), handle) as T
    }
