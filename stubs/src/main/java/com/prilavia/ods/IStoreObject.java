// Stand-in for the platform's store object type (rumi stubs): what a log entry decodes to.
package com.prilavia.ods;

public interface IStoreObject {
}
