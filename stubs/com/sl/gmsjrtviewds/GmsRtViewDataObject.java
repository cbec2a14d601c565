// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrtviewds;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/** An attachment: its fields with their values, the choices offered for them and their validity. */
public class GmsRtViewDataObject {
	private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	private HashMap<String, Collection<?>> choices = new HashMap<String, Collection<?>>();
	private HashMap<String, DataFieldValidity> validity = new HashMap<String, DataFieldValidity>();

	public void addField(String fieldName) {
		values.put(fieldName, "");
	}

	/** Declares a field; the type names the editor that the real host's dialog shows for it. */
	public void addField(String fieldName, String type) {
		addField(fieldName);
	}

	/** The real host keys its attachments on these fields; the stand-in keeps each object apart. */
	public void setDataKeyColumnFields(String[] fieldNames) {
	}

	public Set<String> getFieldNames() {
		return values.keySet();
	}

	public String getFieldValue(String fieldName) {
		return values.get(fieldName);
	}

	public void setFieldValue(String fieldName, String value) {
		values.put(fieldName, value);
	}

	public Collection<?> getFieldChoices(String fieldName) {
		return choices.get(fieldName);
	}

	public void setFieldChoices(String fieldName, Collection<?> fieldChoices) {
		choices.put(fieldName, fieldChoices);
	}

	public DataFieldValidity getFieldValidity(String fieldName) {
		return validity.get(fieldName);
	}

	public void setFieldValidity(String fieldName, DataFieldValidity fieldValidity) {
		validity.put(fieldName, fieldValidity);
	}
}
