/*
 * Shows one ticket's seat location, either as section, row and seat or, for general admission, as
 * a single section label. The view inflates its layout into itself on construction. fromTicket
 * copies an AXSTicket into the view through the public setters, each of which looks up its view by
 * id, and the getters read the text back from those views. The GA flag is not stored as a field;
 * it is derived from which of two view groups is visible.
 */
package com.belrelia.sdk.ui.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.belrelia.sdk.core.models.AXSTicket;
import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.base.utils.ext.AndroidExtUtilsKt;
import com.belrelia.sdk.ui.base.utils.widgets.ExtTextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public class AXSTicketView extends ConstraintLayout {

    public AXSTicketView(final Context context) {
        this(context, null);
    }

    public AXSTicketView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AXSTicketView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0, R.layout.axs_widget_ticket);
    }

    public AXSTicketView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes, final int layoutRes) {
        super(context, attrs, defStyle, defStyleRes);
        // Inflates layoutRes into this view; every accessor below relies on the ids it contains,
        // and a missing id makes that accessor throw on the null lookup.
        AndroidExtUtilsKt.inflate(context, layoutRes, this, true);
    }

    public final void fromTicket(final AXSTicket ticket) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");

        // Section, row and seat are set even for GA tickets; setGA only changes which group is
        // visible.
        setSection(ticket.getSection());
        setRow(ticket.getRow());
        setSeat(ticket.getSeat());
        setGA(ticket.isGA());

        // A missing or blank description falls back to the section
        final String _description = ticket.getDescription();
        // Example: description "Pit" gives "Pit", while a description of "  " or null gives the
        // section, say "104".
        String _sectionGA;
        if (_description != null) {
            if (StringsKt.isBlank(_description)) {
                _sectionGA = null;
            } else {
                _sectionGA = _description;
            }
            if (_sectionGA == null) {
                _sectionGA = ticket.getSection();
            }
        } else {
            _sectionGA = ticket.getSection();
        }
        setSectionGA(_sectionGA);
    }

    public final String getSection() {
        final ExtTextView _ticketSection = findViewById(R.id.axsTicketSection);
        return _ticketSection.getText().toString();
    }

    public final void setSection(final String section) {
        final ExtTextView _ticketSection = findViewById(R.id.axsTicketSection);
        _ticketSection.setText(section);
    }

    public final String getRow() {
        final TextView _ticketRow = findViewById(R.id.axsTicketRow);
        return _ticketRow.getText().toString();
    }

    public final void setRow(final String row) {
        final TextView _ticketRow = findViewById(R.id.axsTicketRow);
        _ticketRow.setText(row);
    }

    public final String getSeat() {
        final TextView _ticketSeat = findViewById(R.id.axsTicketSeat);
        return _ticketSeat.getText().toString();
    }

    public final void setSeat(final String seat) {
        final TextView _ticketSeat = findViewById(R.id.axsTicketSeat);
        _ticketSeat.setText(seat);
    }

    public final boolean isGA() {
        final Group _gaGroup = findViewById(R.id.axsTicketDetailsGAGroup);
        // Only the GA group is checked; the normal group is treated as its opposite because setGA
        // always sets both together.
        return _gaGroup.getVisibility() == View.VISIBLE;
    }

    public final void setGA(final boolean isGA) {
        final Group _normalGroup = findViewById(R.id.axsTicketDetailsNormalGroup);
        // A ConstraintLayout Group applies its visibility to every view it references, so this
        // switches the whole row/seat set in one call.
        AndroidExtUtilsKt.makeVisibleOrGone(_normalGroup, !isGA);
        final Group _gaGroup = findViewById(R.id.axsTicketDetailsGAGroup);
        AndroidExtUtilsKt.makeVisibleOrGone(_gaGroup, isGA);
    }

    public final String getSectionGA() {
        final TextView _sectionGA = findViewById(R.id.axsTicketSectionGA);
        return _sectionGA.getText().toString();
    }

    public final void setSectionGA(final String section) {
        final TextView _sectionGA = findViewById(R.id.axsTicketSectionGA);
        _sectionGA.setText(section);
    }

}
