/*
 * Shows the localized instruction list from the hosting activity's CUEDataViewModel in a
 * RecyclerView inside this frame. Observation starts on attach, after the list and its layout
 * manager are set, and stops on detach. Each non-null CUEData emission is localized through
 * ContentBuilder and replaces the adapter. The context must be an AppCompatActivity, since both
 * the observer owner and the view model lookup cast it.
 */
package com.selrodor.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.content.ContentBuilder
import com.selrodor.live.viewmodel.CUEDataViewModel

class CUEInstructionsView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private lateinit var list: RecyclerView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        list = findViewById(R.id.cue_instructions_list)
        // Vertical orientation, not reversed
        list.layoutManager = LinearLayoutManager(context, 1, false)
        // Observing only after list is set matters, because the observer may deliver current data
        // at once and showInstructions uses list.
        LiveDataUtils.reObserve(liveData, context as AppCompatActivity, cueDataObserver)
    }

    override fun onDetachedFromWindow() {
        // Removed before super so that no emission reaches this view once it is detached.
        liveData.removeObserver(cueDataObserver)
        super.onDetachedFromWindow()
    }

    private fun showInstructions(data: CUEData) {
        val instructions = data.instructions
        val localizedInstructions = ContentBuilder.localizeInstructions(context, instructions)
        // A new adapter per emission rebuilds every row; null data is skipped by the observer,
        // leaving the previous list shown.
        list.adapter = InstructionAdapter(context, localizedInstructions)
    }

    companion object

    private class InstructionAdapter(
        context: Context,
        private val items: Array<CUEInstruction>
    ) : RecyclerView.Adapter<InstructionAdapter.InstructionViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InstructionViewHolder {
            val view = inflater.inflate(R.layout.cue_li_instruction, viewGroup, false)
            return InstructionViewHolder(view)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(viewHolder: InstructionViewHolder, position: Int) {
            val instruction = items[position]
            viewHolder.titleView.text = instruction.title
            viewHolder.subtitleView.text = instruction.subtitle
            // instruction.image is used as a drawable resource id.
            viewHolder.imageView.setImageResource(instruction.image)
        }

        inner class InstructionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val titleView: TextView = v.findViewById(R.id.cue_li_instruction_title)
            val subtitleView: TextView = v.findViewById(R.id.cue_li_instruction_subtitle)
            val imageView: ImageView = v.findViewById(R.id.cue_li_instruction_image)
        }

    }

    private val cueDataObserver: Observer<CUEData?> = Observer { data ->
        if (data != null) {
            showInstructions(data)
        }
    }

    /**
     * Each access asks ViewModelProviders for the activity-scoped CUEDataViewModel, which the
     * library keeps per activity, so attach and detach reach the same view model.
     */
    private val liveData: LiveData<CUEData?>
        get() = ViewModelProviders.of(context as AppCompatActivity).get(
            CUEDataViewModel::class.java
        ).getCueData()
}
