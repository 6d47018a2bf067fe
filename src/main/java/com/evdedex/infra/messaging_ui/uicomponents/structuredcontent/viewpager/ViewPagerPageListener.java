/*
 * Page-change listener that asks the container operations to resize the container whenever a card
 * is selected.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager;

import android.support.v4.view.ViewPager;

import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.ViewBuilderVisitor;

/**
 * Keeps the carousel's container at full size when another card is selected.
 */
public class ViewPagerPageListener extends ViewPager.SimpleOnPageChangeListener {

    private final ViewBuilderVisitor.StructuredContentContainerOperations mOperations;

    public ViewPagerPageListener(ViewBuilderVisitor.StructuredContentContainerOperations operations) {
        mOperations = operations;
    }

    @Override
    public void onPageSelected(int position) {
        // The same value, 100, is sent whatever position is selected.
        mOperations.onChangeContainerSize(100);
    }
}
