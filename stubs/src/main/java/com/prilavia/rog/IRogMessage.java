// Stand-in for the platform's message type (rumi stubs): a store object that is a message.
package com.prilavia.rog;

import com.prilavia.ods.IStoreObject;

public interface IRogMessage extends IStoreObject {
}
