package com.prilavia.appbuilder.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/** A state entity of a service's state.xml; id is null when the definition sets none. */
@Getter
@AllArgsConstructor
public class EntityDef {
    private final String name;
    private final Integer id;
    private final Map<String, String> attributes;
    private final List<FieldDef> fields;
}
