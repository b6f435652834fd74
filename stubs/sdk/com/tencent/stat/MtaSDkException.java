// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat), for running this app without it.
package com.tencent.stat;

/**
 * Raised by StatService.startStatService when the statistics service cannot start; the stand-in
 * always starts.
 */
public class MtaSDkException extends Exception {
}
