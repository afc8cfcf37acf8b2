package com.belrelia.sdk.ui.template.tickets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import com.belrelia.sdk.ui.base.utils.getViewModel
import kotlin.reflect.KClass

/**
 * Base of the SDK's component views: each runs on a view [model] of [modelClass] (given, or the host's),
 * and lives as long as the view of the fragment, or the activity, it is shown in.
 */
abstract class AXSBaseComponentView<VM : ViewModel>(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    FrameLayout(context, attrs, defStyleAttr), LifecycleOwner {
    abstract val modelClass: KClass<VM>

    /**
     * Set by initActivity or initFragment; reading it before either throws.
     */
    lateinit var model: VM

    private var lifecycleOwner: LifecycleOwner? = null

    protected fun initActivity(activity: AppCompatActivity, model: VM? = null) {
        lifecycleOwner = activity
        this.model = model ?: activity.getViewModel(modelClass)
    }

    protected fun initFragment(fragment: Fragment, model: VM? = null) {
        // A fragment's viewLifecycleOwner exists only while the fragment has its view, so
        // initFragment has to be called while that view exists.
        lifecycleOwner = fragment.viewLifecycleOwner
        this.model = model ?: fragment.getViewModel(modelClass)
    }

    /**
     * Subclasses call this first, so a view shown before init fails with "Not initialized".
     */
    open fun show() {
        checkNotNull(lifecycleOwner) { "Not initialized" }
    }

    /**
     * Observing this view before init throws.
     */
    override fun getLifecycle(): Lifecycle = checkNotNull(lifecycleOwner) { "Not initialized" }.lifecycle
}
