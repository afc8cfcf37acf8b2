package com.belrelia.sdk.ui.content.tickets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

// The rules of the tickets screens' forms: a validator gives 0 for a valid value, else an error code.

internal fun required(value: String) = if (value.isBlank()) 1 else 0

internal fun emailAddress(value: String) = if (Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value.trim())) 0 else 1

/** Whether a form in steps can go on: at its [first] step once tickets are [selected], then once the form is [ready]. */
internal fun <M> stepValidity(mode: LiveData<M>, first: M, selected: LiveData<out Collection<*>>, ready: LiveData<Boolean>): LiveData<Boolean> =
    MediatorLiveData<Boolean>().apply {
        // Null values count as not ready, so a missing selection or readiness keeps the result
        // false.
        val update = { value = if (mode.value == first) selected.value?.isNotEmpty() == true else ready.value == true }
        addSource(mode) { update() }
        addSource(selected) { update() }
        addSource(ready) { update() }
    }
