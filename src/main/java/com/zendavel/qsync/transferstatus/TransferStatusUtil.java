/*
 * Declares a public class with no fields or methods.
 */
package com.zendavel.qsync.transferstatus;

public class TransferStatusUtil {
}
