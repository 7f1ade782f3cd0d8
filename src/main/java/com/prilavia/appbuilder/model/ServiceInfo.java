package com.prilavia.appbuilder.model;

import com.prilavia.appbuilder.ServiceBuilder.ServiceHAModel;
import com.prilavia.appbuilder.ServiceBuilder.ServiceType;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.nio.file.Path;
import java.util.List;

/** A service of an app as stored on disk: its module POM's settings and what its files define. Lists are never null. */
@Getter
@AllArgsConstructor
public class ServiceInfo {
    private final String name;
    private final ServiceType type;
    /** Null for services other than processors. */
    private final ServiceHAModel haModel;
    private final boolean clustered;
    private final int partitions;
    private final Path moduleDir;
    private final List<HandlerDef> handlers;
    private final List<MessageDef> messages;
    private final List<EntityDef> stateEntities;
    /** Names of the state collections. */
    private final List<String> collections;
}
