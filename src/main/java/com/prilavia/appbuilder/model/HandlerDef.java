package com.prilavia.appbuilder.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** An @EventHandler method of a service's Main.java; messageType is null for a method without parameters. */
@Getter
@AllArgsConstructor
public class HandlerDef {
    private final String methodName;
    private final String messageType;
    private final String returnType;
    private final int startLine;
}
