/*
 * Declares one visit overload for each structured-content element type: six basic and three
 * complex. An implementation can then walk a tree of elements and run its own logic for each kind.
 * Every method returns void, so an implementation keeps any result in its own state. Which
 * overload runs is chosen at compile time from the static type of the argument.
 */
package com.evdedex.messaging.structuredcontent.visitor;

import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

/**
 * Visitor interface.<br/>
 * ElementVisitor implementations loops over Elements according to specific logic. while looping each ElementVisitor implementation can do its custom logic
 */
public interface ElementVisitor {

    // basic visitors
    void visit(ButtonElement buttonElement);

    void visit(ImageElement imageElement);

    void visit(LinkElement linkElement);

    void visit(MapElement mapElement);

    void visit(TextElement textElement);

    void visit(WebViewElement webViewElement);

    // complex visitors
    void visit(CarouselElement carouselElement);

    void visit(LayoutElement layoutElement);

    void visit(QuickRepliesElement quickRepliesElement);
}
