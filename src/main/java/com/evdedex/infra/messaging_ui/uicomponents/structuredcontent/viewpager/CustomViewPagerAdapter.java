/*
 * Pages a list of structured-content elements. Each page is built on demand by running a fresh
 * ViewBuilderVisitor over the element at its position, using the shared brand id, click listener
 * and container operations.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor.ViewBuilderVisitor;
import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;

import java.util.List;

/**
 * One carousel card per page, each built by its own ViewBuilderVisitor.
 */
public class CustomViewPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final String mBrandId;
    /**
     * Held as given; the pager learns its size through getCount, so changes to the list need
     * notifyDataSetChanged.
     */
    private final List<BaseElement> mElements;
    private final ViewBuilderVisitor.StructuredContentContainerOperations mOperations;
    private final OnSCActionClickListener mListener;

    public CustomViewPagerAdapter(Context context, String brandId, List<BaseElement> elements,
                                  ViewBuilderVisitor.StructuredContentContainerOperations operations, OnSCActionClickListener listener) {
        mContext = context;
        mBrandId = brandId;
        mElements = elements;
        mOperations = operations;
        mListener = listener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new visitor per page keeps one page's build state apart from another's; a page rebuilt
        // after destroyItem is a new view.
        ViewBuilderVisitor visitor = new ViewBuilderVisitor(mContext, mBrandId, mListener, mOperations);
        mElements.get(position).accept(visitor);
        View page = visitor.getViewGroup();
        // The page view itself is the key returned to the pager, which is why isViewFromObject
        // compares by identity and destroyItem casts the key back to a View.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mElements.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
