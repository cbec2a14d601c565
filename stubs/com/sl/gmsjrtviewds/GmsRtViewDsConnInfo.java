// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

import java.util.HashMap;

/** A named connection and its field values, which the host sets. */
public class GmsRtViewDsConnInfo {
	private String name;
	private HashMap<String, String> values = new HashMap<String, String>();

	public GmsRtViewDsConnInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Declares a field; the type names the editor that the real host's dialog shows for it. */
	public void addField(String fieldName, String type) {
		values.put(fieldName, "");
	}

	public String getFieldValue(String fieldName) {
		return values.get(fieldName);
	}

	public void setFieldValue(String fieldName, String value) {
		values.put(fieldName, value);
	}
}
