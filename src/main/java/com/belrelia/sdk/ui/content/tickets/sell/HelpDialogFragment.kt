package com.belrelia.sdk.ui.content.tickets.sell

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.belrelia.sdk.ui.R

/** A short explanation that the selling screens open: the text that the graph gives its destination as `text`. */
class HelpDialogFragment : DialogFragment() {
    /**
     * The text argument holds a string resource id read with getInt, not the text itself.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(requireArguments().getInt("text")).setPositiveButton(R.string.axs_app_ok, null).create()
}
