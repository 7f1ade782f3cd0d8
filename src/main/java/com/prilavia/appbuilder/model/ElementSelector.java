/*
 * An immutable matcher made only through the three factories; a part left null is skipped when
 * matching.
 */
package com.prilavia.appbuilder.model;

import org.w3c.dom.Element;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/** Picks config elements by tag and/or name attribute; a null part matches anything. */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ElementSelector {
    String tag;
    String name;

    public static ElementSelector byTagAndName(final String tag, final String name) {
        return new ElementSelector(tag, name);
    }

    public static ElementSelector byTag(final String tag) {
        return new ElementSelector(tag, null);
    }

    public static ElementSelector byName(final String name) {
        return new ElementSelector(null, name);
    }

    public boolean matches(final Element element) {
        // Both parts must match when set, and each comparison is exact and case-sensitive; a
        // selector with neither part set matches every element.
        return (tag == null || tag.equals(element.getTagName()))
            && (name == null || name.equals(element.getAttribute("name")));
    }
}
