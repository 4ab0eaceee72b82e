/*
 * Reports scan support: isSupported returns true unconditionally, with no device check.
 */
package com.briretia.paylater.moudle.scan.newScan;

public abstract class ScanSupport {
    public static boolean isSupported() {
        return true;
    }

}
