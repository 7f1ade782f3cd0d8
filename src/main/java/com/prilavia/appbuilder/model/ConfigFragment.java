package com.prilavia.appbuilder.model;

import java.util.List;

import org.w3c.dom.Element;

import lombok.Value;

/** An element of config.xml: the tags above it (below the root), its tag, its name attribute (or null) and itself. */
@Value
public class ConfigFragment {
    List<String> scopePath;
    String tagName;
    String name;
    Element element;
}
