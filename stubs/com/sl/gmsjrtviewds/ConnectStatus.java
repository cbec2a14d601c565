// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/** The outcome of an adapter's attemptConnection. */
public enum ConnectStatus {
	SUCCEEDED,
	INVALID
}
