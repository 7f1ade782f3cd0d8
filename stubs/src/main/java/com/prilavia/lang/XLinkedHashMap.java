// Stand-in for the platform's linked hash map (rumi stubs): a plain LinkedHashMap.
package com.prilavia.lang;

import java.util.LinkedHashMap;

public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
}
