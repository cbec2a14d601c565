// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

/** A data source's options; the influxdb data source declares none. */
public class GmsRtViewDsOptions {
}
