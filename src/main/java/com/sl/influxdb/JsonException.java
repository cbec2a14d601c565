/*
 * Checked exception carrying only a message for unexpected JSON structure.
 */
package com.sl.influxdb;

public class JsonException extends Exception {

	public JsonException(String string)	{
		super(string);
	}

}
