// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/** How an adapter's validate judged a field of a data object. */
public enum DataFieldValidity {
	GOOD,
	UNKNOWN
}
