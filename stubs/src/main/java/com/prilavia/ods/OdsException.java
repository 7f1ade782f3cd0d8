// Stand-in for the platform's store exception (com.prilavia.ods.OdsException).
package com.prilavia.ods;

public class OdsException extends Exception {
}
