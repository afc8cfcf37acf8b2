/*
 * Filters a list of users down to those whose member id equals memberId and whose region id equals
 * regionId, returning a new list in input order. As a Kotlin Function1, it can be passed wherever
 * a list-to-list function is expected.
 */
package com.belrelia.sdk.ui.template.mobileid;

import com.belrelia.sdk.core.models.flashseats.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Keeps only the users matching the given member and region
final class UserFilterLambda extends Lambda<List<? extends User>> implements Function1<List<? extends User>, List<? extends User>> {

    final long memberId;

    final long mobileId;

    final String regionId;

    UserFilterLambda(final long memberId, final long mobileId, final String regionId) {
        // Arity 1 for the Kotlin Lambda base class, matching the single list argument of invoke.
        super(1);
        this.memberId = memberId;
        this.mobileId = mobileId;
        this.regionId = regionId;
    }

    @Override
    public final List<User> invoke(final List<? extends User> it) {
        User user;
        boolean matches;
        Intrinsics.checkNotNullParameter(it, "it");

        List<User> filtered;
        filtered = new ArrayList<>();
        final Iterator iterator = it.iterator();
        while (iterator.hasNext()) {
            final Object element = iterator.next();
            user = (User) element;
            matches = false;
            final Long userMemberId = user.getMemberId();
            // A null member id never matches, and areEqual lets a null regionId match only users
            // whose region id is also null. With memberId 7 and regionId "R1", (7,"R1") is kept,
            // while (7,null) and (null,"R1") are dropped.
            if (userMemberId != null
                    && userMemberId.longValue() == memberId
                    && Intrinsics.areEqual(user.getRegionId(), regionId)
            ) {
                matches = true;
            }
            if (!matches) continue;
            // Duplicates in the input are kept and the input list is not modified; an empty input
            // yields an empty list.
            filtered.add(user);
        }
        return filtered;
    }
}
