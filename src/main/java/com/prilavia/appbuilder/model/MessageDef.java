package com.prilavia.appbuilder.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;
import java.util.Map;

/** A message type of a service's messages.xml; id is null when the definition sets none. */
@Getter
@AllArgsConstructor
public class MessageDef {
    private final String name;
    private final Integer id;
    private final Map<String, String> attributes;
    private final List<FieldDef> fields;
}
