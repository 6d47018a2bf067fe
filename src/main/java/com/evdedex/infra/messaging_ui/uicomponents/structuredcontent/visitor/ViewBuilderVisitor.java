/*
 * Builds an Android view tree from a structured-content element tree by visiting each element and
 * appending a matching view to the current target group held in mViewGroup. Text, button, image
 * and map visits first create a vertical root group when none exists, then inflate their view and
 * add it. A layout visit saves the current group, collects its children into a newly inflated
 * group, adds separators (and equal weights when horizontal), then attaches that group to the
 * saved parent and restores it. Carousel and quick-reply visits become the root when nothing was
 * built yet, and they report to the host container through StructuredContentContainerOperations.
 * Callers run accept on the root element and then read the result from getViewGroup.
 */
package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.visitor;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.uicomponents.list.OnSCActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.QRActionClickListener;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.quickreplies.QuickRepliesControl;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager.CustomViewPager;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager.CustomViewPagerAdapter;
import com.evdedex.infra.messaging_ui.uicomponents.structuredcontent.viewpager.ViewPagerPageListener;
import com.evdedex.infra.ui.view.ui.RoundedCornersLayout;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ElementStyle;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ViewBuilderVisitor extends BaseViewBuilderVisitor {

    public static final String TAG = "ViewBuilderVisitor";

    /**
     * Current target group for new views. During a nested layout visit it points to the inner
     * group and is restored afterwards, so once the root element's accept returns it holds the
     * root view, or null if nothing produced a view.
     */
    private ViewGroup mViewGroup = null;
    /**
     * Handed to each quick-replies control at visit time, so it only takes effect if set before
     * the quick-replies element is visited. It stays null otherwise.
     */
    protected QRActionClickListener mQuickRepliesActionListener = null;

    /**
     * Stores the context, brand id, global click listener and non-null host container callbacks in
     * the base class for use by every visit.
     */
    public ViewBuilderVisitor(Context context, String brandId, OnSCActionClickListener globalListener, @NonNull StructuredContentContainerOperations structuredContentContainerOperations) {
        super(context, brandId, globalListener, structuredContentContainerOperations);
    }

    @SuppressWarnings("unused")
    public void setQuickRepliesActionListener(QRActionClickListener quickRepliesActionListener) {
        mQuickRepliesActionListener = quickRepliesActionListener;
    }

    @Override
    public void visit(final LayoutElement layoutElement) {

        // The element's orientation picks the layout resource. The same flag later decides whether
        // children get weights and which separator kind goes between them.
        final int layout = layoutElement.isVerticalOrientation() ? R.layout.lpmessaging_ui_chat_bubble_sc_layout_vertical : R.layout.lpmessaging_ui_chat_bubble_sc_layout_horizontal;
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        boolean isInsideLayout = false;

        ViewGroup tempLayout = null;
        // With no group yet this layout becomes the root. tempLayout is only a throwaway parent
        // that supplies layout params to inflate, and it is never attached.
        if (mViewGroup == null) {
            tempLayout = new LinearLayout(mContext);
            mViewGroup = (LinearLayout) layoutInflater.inflate(layout, tempLayout, false);
            mViewGroup.setBackground(mContext.getResources().getDrawable(R.drawable.vertical_border_line));
        } else {
            // Nested case: the enclosing group is kept in tempLayout so children of this element
            // land in the new group and the parent can be restored at the end.
            isInsideLayout = true;
            tempLayout = mViewGroup;
            mViewGroup = (LinearLayout) layoutInflater.inflate(layout, new LinearLayout(mContext), false);
        }

        int elementsNum = layoutElement.getElementList().size();
        for (int i = 0; i < elementsNum; i++) {
            BaseElement element = layoutElement.getElementList().get(i);
            // Border flags must be set before accept, because image and map visits read them to
            // decide which corners to round.
            applyRoundedCorners(layoutElement, element, i);
            element.accept(this);
        }

        if (layoutElement.isVerticalOrientation()) {
            // add horizontal separator between layout elements
            for (int i = 0; i < mViewGroup.getChildCount(); i++) {
                // addSeparator returns the separator's index when it inserts one, so the loop's
                // i++ then steps past it. getChildCount is re-read on every pass because it grows.
                // Example [Text, Button]: i=0 inserts a separator at 1 and returns 1, i becomes 2
                // (Button), which has no next child, giving [Text, Sep, Button].
                i = addSeparator(layoutInflater, i, false);
            }
        } else {
            // add Vertical separator between layout elements
            for (int i = 0; i < mViewGroup.getChildCount(); i++) {
                // set elements weights
                final View layoutChild = mViewGroup.getChildAt(i);
                // Each real child gets weight 1 so the children share the row equally. Separators
                // are skipped by the index jump and keep their own params. Example [Button,
                // Button]: index 0 gets weight 1, a separator goes in at 1, and index 2 gets
                // weight 1.
                LinearLayout.LayoutParams layoutChildParams = (LinearLayout.LayoutParams) layoutChild.getLayoutParams();
                layoutChildParams.weight = 1;
                layoutChild.setLayoutParams(layoutChildParams);

                // add separator
                i = addSeparator(layoutInflater, i, true);
            }
        }

        // Only a nested layout is attached to its parent here. A root layout stays in mViewGroup
        // for getViewGroup.
        if (isInsideLayout) {
            tempLayout.addView(mViewGroup); // add mViewGroup as child to its parent
            mViewGroup = tempLayout; // back to parent (now child is under parent)
        }

        // Replaces any description left by the children's visits with the text accumulated in the
        // base class builder.
        mViewGroup.setContentDescription(mContentDescriptionStringBuilder.toString());
    }

    /**
     * Picks one of six four-flag border patterns from the element's position and the layout's
     * orientation. A one-element list takes the first-element branch, because position 0 is tested
     * before the last position. Middle elements of a horizontal row get no borders at all.
     */
    private void applyRoundedCorners(final LayoutElement layoutElement, final BaseElement element, final int positionInList) {
        final boolean isVerticalLayout = layoutElement.isVerticalOrientation();
        final int totalListSize = layoutElement.getElementList().size();

        if (positionInList == 0) {
            // first element in list
            if (isVerticalLayout) {
                element.setAllowedBorders(false, true, true, true);
            } else { // horizontal layout
                element.setAllowedBorders(false, true, false, false);
            }
        } else if (positionInList == totalListSize - 1) {
            // last element in list
            if (isVerticalLayout) {
                element.setAllowedBorders(true, true, false, true);
            } else { // horizontal layout
                element.setAllowedBorders(false, false, false, true);
            }
        } else {
            // middle elements in list
            if (isVerticalLayout) {
                element.setAllowedBorders(false, true, false, true);
            } else { // horizontal layout
                element.setAllowedBorders(false, false, false, false);
            }
        }
    }

    @Override
    public void visit(final TextElement textElement) {
        createViewGroupIfMissing();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The group is passed only so inflate can build matching layout params. The view is not
        // attached until the explicit addView at the end.
        TextView textView = (TextView) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_text_view, mViewGroup, false);

        String text = textElement.getText();

        textView.setText(text);
        setStyle(textView, textElement.getStyle());
        // Runs before the text view is added, so the group's last child is still the previous
        // element.
        addPaddingTop(textView);
        addElementContentDescription(textView, mContext.getString(R.string.lp_accessibility_sc_text), textElement.getTooltip());
        mViewGroup.addView(textView);
    }

    @Override
    public void visit(ButtonElement buttonElement) {
        createViewGroupIfMissing();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // The button is styled from the element style first. A border color, when present, then
        // replaces the background with a bordered drawable.
        Button button = (Button) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_button, mViewGroup, false);
        ElementStyle style = buttonElement.getStyle();
        setStyle(button, style);
        // When a border color is set, the button gets a border of that color.
        if (style.getBorderColor() != null) {
            GradientDrawable border = new GradientDrawable();
            border.setStroke((int) Configuration.getDimension(R.dimen.structured_content_border_width), style.getBorderColor());
            button.setBackground(border);
        }
        button.setText(buttonElement.getTitle());
        // Ties the element's actions to taps on the button.
        setElementClickListener(buttonElement, button);

        String toolTip = buttonElement.getTooltip();
        addElementContentDescription(button, mContext.getString(R.string.lp_accessibility_sc_button), toolTip);
        mViewGroup.addView(button);
    }

    @Override
    public void visit(ImageElement imageElement) {

        createViewGroupIfMissing();
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        // The image sits inside a RoundedCornersLayout that clips corners and draws borders. The
        // wrapper, not the ImageView, is what gets added and what takes clicks.
        final RoundedCornersLayout wrapper = (RoundedCornersLayout) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_image, mViewGroup, false);
        final ImageView imageView = wrapper.findViewById(R.id.image_element);

        // These flags come from applyRoundedCorners when the image is inside a layout. Outside a
        // layout they keep whatever values the element already holds.
        final boolean allowBorderBottom = imageElement.mAllowBorderBottom;
        final boolean allowBorderLeft = imageElement.mAllowBorderLeft;
        final boolean allowBorderTop = imageElement.mAllowBorderTop;
        final boolean allowBorderRight = imageElement.mAllowBorderRight;
        // A corner is rounded when both of its sides are allowed; otherwise radius 0, a square corner.
        final float bottomLeft = allowBorderBottom && allowBorderLeft ? Configuration.getDimension(R.dimen.structured_content_bottom_left_radius) : 0;
        final float topLeft = allowBorderTop && allowBorderLeft ? Configuration.getDimension(R.dimen.structured_content_top_left_radius) : 0;
        final float topRight = allowBorderTop && allowBorderRight ? Configuration.getDimension(R.dimen.structured_content_top_right_radius) : 0;
        final float bottomRight = allowBorderBottom && allowBorderRight ? Configuration.getDimension(R.dimen.structured_content_bottom_right_radius) : 0;
        final float borderWidthPixels = Configuration.getDimension(R.dimen.structured_content_border_width);
        final int borderColor = Configuration.getColor(R.color.structured_content_border_color);

        wrapper.setCornersRadius(bottomLeft, topLeft, topRight, bottomRight);
        wrapper.setBorders(allowBorderBottom, allowBorderLeft, allowBorderTop, allowBorderRight);
        wrapper.setBorderColor(borderColor);
        wrapper.setBorderWidth(borderWidthPixels);

        //Load Image from URL using Picasso
        Picasso.with(imageView.getContext())
                .load(imageElement.getUrl())
                .error(R.drawable.lp_messaging_ui_icon_image_broken)
                .into(imageView);

        //Handle Click
        setElementClickListener(imageElement, wrapper);

        String toolTip = imageElement.getTooltip();
        addElementContentDescription(imageView, mContext.getString(R.string.lp_accessibility_sc_image), toolTip);
        //Add view to visitor view group
        mViewGroup.addView(wrapper);
    }

    @Override
    public void visit(final MapElement mapElement) {
        createViewGroupIfMissing();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // Same wrapper and corner rules as the image visit. A corner gets a configured radius only
        // when both of its adjoining border flags are set.
        final RoundedCornersLayout wrapper = (RoundedCornersLayout) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_map, mViewGroup, false);
        final MapView map = wrapper.findViewById(R.id.map_view_element);

        final boolean allowBorderBottom = mapElement.mAllowBorderBottom;
        final boolean allowBorderLeft = mapElement.mAllowBorderLeft;
        final boolean allowBorderTop = mapElement.mAllowBorderTop;
        final boolean allowBorderRight = mapElement.mAllowBorderRight;
        final float bottomLeft = allowBorderBottom && allowBorderLeft ? Configuration.getDimension(R.dimen.structured_content_bottom_left_radius) : 0;
        final float topLeft = allowBorderTop && allowBorderLeft ? Configuration.getDimension(R.dimen.structured_content_top_left_radius) : 0;
        final float topRight = allowBorderTop && allowBorderRight ? Configuration.getDimension(R.dimen.structured_content_top_right_radius) : 0;
        final float bottomRight = allowBorderBottom && allowBorderRight ? Configuration.getDimension(R.dimen.structured_content_bottom_right_radius) : 0;
        final float borderWidthPixels = Configuration.getDimension(R.dimen.structured_content_border_width);
        final int borderColor = Configuration.getColor(R.color.structured_content_border_color);

        wrapper.setCornersRadius(bottomLeft, topLeft, topRight, bottomRight);
        wrapper.setBorders(allowBorderBottom, allowBorderLeft, allowBorderTop, allowBorderRight);
        wrapper.setBorderColor(borderColor);
        wrapper.setBorderWidth(borderWidthPixels);

        // If the layout has no map view, nothing is added for this element.
        if (map != null) {
            // This is part 1 of 2. This is needed when dealing with MapView objects
            // Fore more information: https://developers.google.com/android/reference/com/google/android/gms/maps/MapView.html
            map.onCreate(null);
            // Set a callback for when the map is ready for use
            map.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // This is part 2 of 2.
                    MapsInitializer.initialize(mContext.getApplicationContext());

                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    UiSettings mapGoogleUISettings = googleMap.getUiSettings();
                    mapGoogleUISettings.setMapToolbarEnabled(false);

                    // Once the map is ready, set the marker on the location based on the Latitude and Longitude
                    LatLng latLng = new LatLng(mapElement.getLatitude(), mapElement.getLongitude());
                    final Marker marker = googleMap.addMarker(new MarkerOptions().position(latLng));
                    marker.setTitle(map.getResources().getString(R.string.lp_accessibility_sc_destination));
                    // The camera centers on the marker at the zoom level read from configuration.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Configuration.getInteger(R.integer.structured_content_map_zoom)));

                    final List<BaseAction> actionList = mapElement.getActions();

                    // add custom action on map click
                    if (actionList != null) {
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                activateActions(actionList, mapElement);
                            }
                        });
                    }

                    // update content description
                    googleMap.setContentDescription(mapElement.getTooltip() + "\n");
                }
            });

            LPMobileLog.d(TAG, "onGlobalLayout: setting PreDraw listener ");
            ViewTreeObserver vto = map.getViewTreeObserver();
            // Sets the map height to two thirds of its measured width just before the first draw,
            // for example a width of 600 px gives a height of 400 px. The listener removes itself,
            // so this runs only once, and returning true lets that frame draw.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewGroup.LayoutParams layoutParams = map.getLayoutParams();
                    LPMobileLog.d(TAG, "onGlobalLayout: map dimensions: Height= " + map.getHeight() + ", Width=" + map.getWidth());

                    layoutParams.height = map.getWidth() * 2 / 3;

                    LPMobileLog.d(TAG, "onGlobalLayout: map dimensions (after change): Height= " + map.getHeight() + ", Width=" + map.getWidth());
                    map.setLayoutParams(layoutParams);
                    map.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

            String toolTip = mapElement.getTooltip();
            // The description goes onto the current group, not onto the map view itself.
            addElementContentDescription(map, mContext.getString(R.string.lp_accessibility_sc_map), toolTip);
            //Add view to visitor view group
            mViewGroup.addView(wrapper);
        }
    }

    /**
     * Adds no view, so a web-view element leaves the tree unchanged.
     */
    @Override
    public void visit(WebViewElement webViewElement) {
    }

    @Override
    public void visit(CarouselElement carouselElement) {

        // Passes 100 to the host container before the carousel is built, as the quick-replies
        // visit also does.
        mStructuredContentContainerOperations.onChangeContainerSize(100);

        int margin = carouselElement.getPadding();

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        // use the container's left padding as padding around the carousel
        int padding = mStructuredContentContainerOperations.getLeftPadding();
        // The carousel's page margin is the element's padding converted from dip to pixels. Side
        // padding equals the container's left padding, and turning off clip-to-padding lets
        // neighbouring pages draw inside that padding.
        CustomViewPager customViewPager = (CustomViewPager) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_carousel, new LinearLayout(mContext), false);
        customViewPager.setClipToPadding(false);
        int pageMargin = convertDip2Pixels(customViewPager.getContext(), margin);
        customViewPager.setPageMargin(pageMargin);
        customViewPager.setPadding(padding, 0, padding, 0);
        // The page listener gets the container callbacks so page changes can be reported to the
        // host.
        customViewPager.addOnPageChangeListener(new ViewPagerPageListener(mStructuredContentContainerOperations));

        // The pager becomes the root when nothing has been built yet, else it joins the group.
        if (mViewGroup == null) {
            mViewGroup = customViewPager;
        } else {
            mViewGroup.addView(customViewPager);
        }

        //Set Adapter
        CustomViewPagerAdapter adapter = new CustomViewPagerAdapter(mContext, mBrandId, carouselElement.getElementList(), mStructuredContentContainerOperations, mGlobalListener);
        customViewPager.setAdapter(adapter);
    }

    @Override
    public void visit(LinkElement linkElement) {
    }

    @Override
    public void visit(QuickRepliesElement quickRepliesElement) {
        mStructuredContentContainerOperations.onChangeContainerSize(100);

        int padding = mStructuredContentContainerOperations.getLeftPadding();

        final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        final QuickRepliesControl quickRepliesControl = (QuickRepliesControl) layoutInflater.inflate(R.layout.lpmessaging_ui_chat_bubble_sc_element_quick_replies, new LinearLayout(mContext), false);
        // The control gets the element, the container's left padding, the brand id and both
        // listeners. The quick-replies listener is whatever was set at this moment, possibly null.
        quickRepliesControl.setQuickRepliesElement(quickRepliesElement, padding, mBrandId, mGlobalListener, mQuickRepliesActionListener);

        // hide avatar and timestamp on quickReplies
        mStructuredContentContainerOperations.showAvatar(false);
        mStructuredContentContainerOperations.showTimestamp(false);

        // As with the carousel: the root when no group exists yet, else a child of it.
        if (mViewGroup == null) {
            mViewGroup = quickRepliesControl;
        } else {
            mViewGroup.addView(quickRepliesControl);
        }
    }

    /**
     * The base class builds the text from the view, the element-type label and the optional
     * tooltip. It is set on the current group, so each element visit overwrites the group's
     * description until a layout visit replaces it at its end.
     */
    private void addElementContentDescription(final View view, final String scElementContentDescription, @Nullable final String toolTip) {
        String elementContentDescription = createElementContentDescription(view, scElementContentDescription, toolTip);
        mViewGroup.setContentDescription(elementContentDescription);
    }

    /**
     * For better UI, add more space to top if previous element is "Button", "ImageView" or "MapView"
     */
    private void addPaddingTop(TextView textView) {
        // With no children the index is -1, and getChildAt returns null, so the first element
        // never gets extra padding.
        int numOfChildren = mViewGroup.getChildCount();
        View prevChild = mViewGroup.getChildAt(numOfChildren - 1);

        // Images and maps are always added inside a RoundedCornersLayout, so that check is what
        // catches them here. The top padding is tripled, for example from 8 px to 24 px.
        if (prevChild != null && (prevChild instanceof Button || prevChild instanceof ImageView || prevChild instanceof MapView || prevChild instanceof RoundedCornersLayout)) {
            // add more space to top (the inner padding)
            textView.setPadding(textView.getPaddingLeft(),
                    textView.getPaddingTop() * 3,
                    textView.getPaddingRight(),
                    textView.getPaddingBottom());
        }
    }

    /**
     * Adds a custom separator after the component at the given position, if the next component requires one.
     *
     * @param layoutInflater inflater used to create the separator
     * @param positionInComponentsList position of the current component
     * @param isVerticalOrientation true to use a vertical separator, false for a horizontal one
     * @return position in list (the separator's position if one was added).
     */
    private int addSeparator(final LayoutInflater layoutInflater, int positionInComponentsList, boolean isVerticalOrientation) {

        // The separator's layout follows the orientation flag, which describes the separator, not
        // the enclosing layout.
        final int layoutId = isVerticalOrientation ? R.layout.lpmessaging_ui_chat_bubble_sc_vertical_separator : R.layout.lpmessaging_ui_chat_bubble_sc_horizontal_separator;
        View prev = mViewGroup.getChildAt(positionInComponentsList);
        View cur = mViewGroup.getChildAt(positionInComponentsList + 1);
        // A null next child means the current one is last, so no separator follows it.
        if (cur != null) {
            // Button extends TextView, so a text after a button counts as following a TextView. In
            // a vertical layout (flag false), consecutive text-like views therefore get no
            // separator, while text after an image, map or nested layout does. With the
            // vertical-separator flag, every next child gets one.
            if ((cur instanceof Button) || (cur instanceof MapView) || (cur instanceof ImageView) || (cur instanceof RoundedCornersLayout) || (cur instanceof LinearLayout) ||
                    (cur instanceof TextView && isVerticalOrientation) || ((!(prev instanceof TextView) && (cur instanceof TextView)))) {

                View separator = layoutInflater.inflate(layoutId, mViewGroup, false);
                // The separator takes the structured-content border color and an empty
                // description.
                separator.setBackgroundColor(separator.getResources().getColor(R.color.structured_content_border_color));

                separator.setContentDescription("");
                mViewGroup.addView(separator, positionInComponentsList + 1);
                // Returns the separator's index so the caller's loop skips over it.
                positionInComponentsList++;
            }
        }

        return positionInComponentsList;
    }

    /**
     * Returns the root view built so far. It is null when no visited element produced a view.
     */
    public ViewGroup getViewGroup() {
        return mViewGroup;
    }

    /**
     * Creates the default root: a vertical LinearLayout, full width and wrap-content height, with
     * the same border background the root layout visit uses. An existing group is left untouched.
     */
    public void createViewGroupIfMissing() {
        if (mViewGroup == null) {
            LinearLayout tempViewGroup = new LinearLayout(mContext);
            tempViewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tempViewGroup.setOrientation(LinearLayout.VERTICAL);
            tempViewGroup.setBackground(mContext.getResources().getDrawable(R.drawable.vertical_border_line));
            mViewGroup = tempViewGroup;
        }
    }

    /**
     * Callbacks into the host container that carousel and quick-reply visits use to resize it,
     * read its left padding and toggle its avatar and timestamp. The carousel pager listener also
     * receives them.
     */
    public interface StructuredContentContainerOperations {

        void onChangeContainerSize(int height);

        int getLeftPadding();

        void showTimestamp(boolean isVisible);

        void showAvatar(boolean isVisible);
    }
}
