/*
 * Click handler for a barcode holder. When the holder has a user bound, it asks the owning mobile
 * ID view's model to refresh that user; with no user bound, the click does nothing.
 */
package com.belrelia.sdk.ui.template.mobileid;

import android.view.View;

import com.belrelia.sdk.core.models.flashseats.User;

import kotlin.jvm.internal.Intrinsics;

final class BarcodeHolderClickListener implements View.OnClickListener {

    final AXSMobileIdView.BarcodeHolder holder;

    BarcodeHolderClickListener(final AXSMobileIdView.BarcodeHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(final View view) {
        if (holder.getItemData() != null) {
            final AXSMobileIdViewModel viewModel = holder.getMobileIdView().getModel();
            // The item data is read a second time and checked again before it is passed to
            // refresh.
            final User itemData = holder.getItemData();
            if (itemData == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            viewModel.refresh(itemData);
        }
    }
}
