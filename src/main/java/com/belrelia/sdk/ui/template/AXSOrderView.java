/*
 * Displays an order row on top of AXSEventView, with a tickets count badge, an outline count, a
 * hint, a tickets state and an event status, each a TextView found by id in the inflated layout.
 * The constructor styles these views once from the AXSOrderView attributes. After that, every
 * getter and setter looks its view up again with findViewById rather than caching it. Counts are
 * held only as text, so the getters parse them back to Integer. A non-null tickets state sends the
 * event status view to makeGone, and a non-null event status does the same to the tickets state.
 */
package com.belrelia.sdk.ui.template;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrelia.sdk.ui.R;
import com.belrelia.sdk.ui.base.utils.ext.AndroidExtUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public class AXSOrderView extends AXSEventView {

    /**
     * Code-only constructor; with null attrs, every attribute read below comes from theme defaults
     * only.
     */
    public AXSOrderView(final Context context) {
        this(context, null);
    }

    public AXSOrderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AXSOrderView(final Context context, final AttributeSet attrs, final int defStyle) {
        // Chains to the full constructor with no default style resource and the order layout. A
        // subclass passing its own layout must keep every id this class looks up, or findViewById
        // returns null and the accessor throws.
        this(context, attrs, defStyle, 0, R.layout.axs_widget_order);
    }

    public AXSOrderView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes, final int layoutRes) {
        super(context, attrs, defStyle, defStyleRes, layoutRes);

        // Read against defStyle and defStyleRes so style defaults apply when the XML omits an
        // attribute; the array must stay open until recycle below.
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AXSOrderView, defStyle, defStyleRes);

        final TextView _ticketsCount = findViewById(R.id.axsOrderTicketsCount);
        {
            applyTextAttrs(_ticketsCount, attributes, R.styleable.AXSOrderView_axsUITicketsCountStyle, R.styleable.AXSOrderView_axsUITicketsCountTextColor);
        }

        // The outline count takes the same style and colour attributes as the main count, so both
        // badges look alike.
        final TextView _outlineTicketsCount = findViewById(R.id.axsOrderOutlineTicketsCount);
        {
            applyTextAttrs(_outlineTicketsCount, attributes, R.styleable.AXSOrderView_axsUITicketsCountStyle, R.styleable.AXSOrderView_axsUITicketsCountTextColor);
        }

        final TextView _hint = findViewById(R.id.axsOrderHint);
        {
            applyTextAttrs(_hint, attributes, R.styleable.AXSOrderView_axsUIHintStyle, R.styleable.AXSOrderView_axsUIHintTextColor);
        }

        final TextView _ticketsState = findViewById(R.id.axsOrderTicketsState);
        {
            applyTextAttrs(_ticketsState, attributes, R.styleable.AXSOrderView_axsUITicketsStatusStyle, R.styleable.AXSOrderView_axsUITicketsStatusTextColor);
        }

        // Null when the attribute is not set, in which case both badges keep whatever tint the
        // layout gave them.
        final ColorStateList backgroundTint = attributes.getColorStateList(R.styleable.AXSOrderView_axsUITicketsCountBackgroundTint);
        if (backgroundTint != null) {
            _ticketsCount.setBackgroundTintList(backgroundTint);
            _outlineTicketsCount.setBackgroundTintList(backgroundTint);
        }

        // Returns the TypedArray to the framework; no attribute may be read from it after this
        // line.
        attributes.recycle();
    }

    public final void setOnTicketClickListener(final Function1<? super View, Unit> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The click target is the wrapper group around the count rather than the TextView itself;
        // each call replaces the previous listener.
        FrameLayout _wrapper = findViewById(R.id.axsOrderTicketsCountGroup);
        // listener::invoke adapts the Kotlin function to View.OnClickListener, and its Unit result
        // is dropped.
        _wrapper.setOnClickListener(listener::invoke);
    }

    public final Integer getOutlineTicketsCount() {
        final TextView _outlineTicketsCount = findViewById(R.id.axsOrderOutlineTicketsCount);
        // Parses the displayed text: "3" gives 3, while text that is not a whole number, such as
        // "" or "null", gives null.
        return StringsKt.toIntOrNull(_outlineTicketsCount.getText().toString());
    }

    public final void setOutlineTicketsCount(final Integer count) {
        final TextView _outlineTicketsCount = findViewById(R.id.axsOrderOutlineTicketsCount);
        // String.valueOf on a null Integer yields the text "null", so a cleared count reads back
        // as null from the getter while makeVisibleOrGone gets false.
        _outlineTicketsCount.setText(String.valueOf(count));
        AndroidExtUtilsKt.makeVisibleOrGone(_outlineTicketsCount, count != null);
    }

    public final Integer getTicketsCount() {
        final TextView _ticketsCount = findViewById(R.id.axsOrderTicketsCount);
        return StringsKt.toIntOrNull(_ticketsCount.getText().toString());
    }

    public final void setTicketsCount(final Integer count) {
        final TextView _ticketsCount = findViewById(R.id.axsOrderTicketsCount);
        // Same as the outline count: null is written as the text "null" and the visibility flag
        // passed is false.
        _ticketsCount.setText(String.valueOf(count));
        AndroidExtUtilsKt.makeVisibleOrGone(_ticketsCount, count != null);
    }

    public final String getHint() {
        final TextView _hint = findViewById(R.id.axsOrderHint);
        return _hint.getText().toString();
    }

    public final void setHint(final String hint) {
        final TextView _hint = findViewById(R.id.axsOrderHint);
        // Unlike the counts, a null hint goes straight to setText, which leaves the view empty, so
        // getHint then returns "".
        _hint.setText(hint);
        AndroidExtUtilsKt.makeVisibleOrGone(_hint, hint != null);
    }

    public final String getTicketsState() {
        final TextView _ticketsState = findViewById(R.id.axsOrderTicketsState);
        return _ticketsState.getText().toString();
    }

    public final void setTicketsState(final String status) {
        final TextView _ticketsState = findViewById(R.id.axsOrderTicketsState);
        _ticketsState.setText(status);
        AndroidExtUtilsKt.makeVisibleOrGone(_ticketsState, status != null);
        // Tickets state and event status are never shown together
        if (status != null) {
            final TextView _eventStatus = findViewById(R.id.axsOrderEventStatus);
            AndroidExtUtilsKt.makeGone(_eventStatus);
        }
    }

    public final String getEventStatus() {
        final TextView _eventStatus = findViewById(R.id.axsOrderEventStatus);
        return _eventStatus.getText().toString();
    }

    public final void setEventStatus(final String status) {
        final TextView _eventStatus = findViewById(R.id.axsOrderEventStatus);
        _eventStatus.setText(status);
        AndroidExtUtilsKt.makeVisibleOrGone(_eventStatus, status != null);
        // Mirror of setTicketsState: a value here hides the tickets state, while null leaves it
        // untouched.
        if (status != null) {
            final TextView _ticketStatus = findViewById(R.id.axsOrderTicketsState);
            AndroidExtUtilsKt.makeGone(_ticketStatus);
        }
    }
}
