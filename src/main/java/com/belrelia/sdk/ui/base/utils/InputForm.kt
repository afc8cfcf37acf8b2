package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations

/**
 * The input fields of a form, each with its validator: [ready] says whether every field is valid, [modified]
 * whether a field differs from its initial value.
 */
class InputForm {
    internal val fields = mutableListOf<Field<*>>()
    private val readyData = MediatorLiveData<Boolean>()

    val ready: LiveData<Boolean> get() = readyData

    private val modifiedData = MediatorLiveData<Boolean>()

    val modified: LiveData<Boolean> get() = modifiedData

    /** A new field; [validator] gives 0 for a valid value, else an error code. */
    fun <T> register(initialValue: T, validator: ((T) -> Int)? = null): Field<T> =
        Field(initialValue, validator).also { field ->
            fields += field
            // A change in any field checks every field again, since readiness depends on all of
            // them.
            readyData.addSource(field) { readyData.value = fields.all { it.code() == 0 } }
            // Compares each value with its initial one using equals, so setting a field back
            // clears modified.
            modifiedData.addSource(field) { modifiedData.value = fields.any { it.value != it.initial } }
        }

    class Field<T>(internal val initial: T, private val validator: ((T) -> Int)?) : AppLiveData<T>(initial) {
        /** The error code of the value, 0 when it is valid. */
        val error: LiveData<Int> = Transformations.map(this) { code() }

        /**
         * A field with no validator is always valid.
         */
        fun code(): Int = validator?.invoke(value) ?: 0
    }
}
