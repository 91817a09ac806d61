package com.vellavik.girl;

import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows keep AdapterView's item-selected listener to themselves, make
 * AbsSpinner.setSelection report a selection without moving, and make ViewAnimator switch children
 * without their animations. These shadows implement nothing, so Android's own code runs instead:
 * the Gallery strip and the SlidePlayer then behave as on a device.
 */
public final class RealWidgets {

    @Implements(AdapterView.class)
    public static class RealAdapterView extends ShadowViewGroup {
    }

    @Implements(AbsSpinner.class)
    public static class RealAbsSpinner extends RealAdapterView {
    }

    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }
}
