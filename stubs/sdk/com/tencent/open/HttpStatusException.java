// Stand-in for the Tencent Open SDK (com.tencent.open), for running this app without it.
package com.tencent.open;

/**
 * A request answered with an HTTP error status.
 */
public class HttpStatusException extends Exception {
}
