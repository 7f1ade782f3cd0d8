// Stand-in for the platform's state graph node (com.prilavia.rog.IRogNode): a decoded state object that change data
// capture hands on.
package com.prilavia.rog;

import com.prilavia.ods.IStoreObject;

public interface IRogNode extends IStoreObject {
}
