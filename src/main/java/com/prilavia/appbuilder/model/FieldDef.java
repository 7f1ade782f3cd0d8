package com.prilavia.appbuilder.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;

/** A field of a message type or state entity; a bare modifier is held in attributes as "true". */
@Getter
@AllArgsConstructor
public class FieldDef {
    private final String name;
    private final String type;
    private final Map<String, String> attributes;
}
