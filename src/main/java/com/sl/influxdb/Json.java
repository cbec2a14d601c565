/*
 * Turns an InfluxDB JSON query response into a GmsTabularData table by walking JsonTokens with
 * hand-written recursive descent: the results array, one result object per policy, one series
 * object per result, then its tags, columns and values. The fields are parse state that parseJson
 * resets on each call. The index names fix the leading table columns and the series key. Tags fill
 * the current index values, and columns map each value in a row to its table column. A row is
 * added only when its InfluxPolicy has not already marked that series and timestamp.
 */
package com.sl.influxdb;

import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;

public class Json {

	/**
	 * Token stream over the current response, replaced on every parseJson call, so an instance
	 * handles one response at a time.
	 */
	private JsonTokens tokens;
	/**
	 * Table being built; its columns are created lazily when the first row is parsed.
	 */
	private GmsTabularData data;

	// Current index names and values

	protected ArrayList<String> indexNames;
	/**
	 * Positions match indexNames; an entry stays null until a tag supplies it.
	 */
	protected ArrayList<String> indexValues;

	// Current metric/ column names and positions

	protected ArrayList<String> metricNames;
	/**
	 * Parallel to metricNames: the table column that each value in a row is written to.
	 */
	protected ArrayList<Integer> metricPos;

	// Parse a JSON response into a Tabular data table

	public GmsTabularData parseJson(String json, String indexColumns, InfluxPolicy[] policies)		throws JsonException	{

		data = new GmsTabularData();

		tokens = new JsonTokens(json);
		indexNames = new ArrayList<String>();
		indexValues = new ArrayList<String>();
		metricNames = new ArrayList<String>();
		metricPos = new ArrayList<Integer>();

		// A semicolon-separated list, e.g. "host;region" gives two index names in that order, held
		// encoded as the query names them.
		String[] idxNames = indexColumns.split(";");
		for (String idxName : idxNames)	{
			indexNames.add(InfluxDBURL.encodeColumn(idxName));
		}

		parseJsonResults(policies);

		return data;
	}

	protected void parseJsonResults(InfluxPolicy[] policies)	throws JsonException	{
		// An empty response yields a table with no columns and no rows.
		if (tokens.previewToken() == JsonTokens.EOF) {
			return;
		}
		// Only a top-level object whose first key is results is accepted.
		tokens.assertTokenAndConsume(1001, JsonTokens.OBJECT_BEGIN);
		tokens.assertTokenAndConsume(1002, JsonTokens.STRING);
		tokens.assertLastValue(1002, "results");

		tokens.assertTokenAndConsume(1003, JsonTokens.COLON);
		tokens.assertTokenAndConsume(1004, JsonTokens.ARRAY_BEGIN);

		// Result objects pair with policies by position; the loop stops at the array end or after
		// policies.length results, and the closing bracket is then asserted.
		for (int i = 0; i < policies.length; i++)	{
            int token = tokens.previewToken();
            if (token == JsonTokens.ARRAY_END) {
                break;
            }
            if (token == JsonTokens.COMMA)	{
                tokens.assertTokenAndConsume(1005, JsonTokens.COMMA);
            }
            if (i > 0) {
                // Each policy after the first is handed the previous policy before its own result
                // is read.
                policies[i].mark(policies[i - 1]);
            }
            parseJsonSeries(policies[i]);
		}

		tokens.assertTokenAndConsume(1006, JsonTokens.ARRAY_END);
		tokens.assertTokenAndConsume(1007, JsonTokens.OBJECT_END);

	}

	protected void parseJsonSeries(InfluxPolicy policy)	throws JsonException	{
		tokens.assertTokenAndConsume(1008, JsonTokens.OBJECT_BEGIN);
		// A result object with no keys holds no data, so only a notice is printed.
		if (tokens.previewToken() == JsonTokens.STRING)	 {
            parseJsonSeries2(policy);
		}
		else {
			System.out.println("*** Empty data set");
		}
		tokens.assertTokenAndConsume(1009, JsonTokens.OBJECT_END);
	}

	protected void parseJsonSeries2(InfluxPolicy policy)	throws JsonException	{

		tokens.assertTokenAndConsume(1010, JsonTokens.STRING);
		// InfluxDB 1.x opens each result with "statement_id"; a result that holds nothing else
		// has no series.
		if ("statement_id".equals(tokens.getLastValue()))	{
			tokens.assertTokenAndConsume(1012, JsonTokens.COLON);
			tokens.assertTokenAndConsume(1042, JsonTokens.NUMBER);
			// A result holding only statement_id ends here, and the caller then expects the
			// closing brace.
			if (tokens.previewToken() != JsonTokens.COMMA) return;
			tokens.assertTokenAndConsume(1005, JsonTokens.COMMA);
			tokens.assertTokenAndConsume(1010, JsonTokens.STRING);
		}
		tokens.assertLastValue(1011, "series");
		tokens.assertTokenAndConsume(1012, JsonTokens.COLON);
		int token = tokens.previewToken();
		// Exactly one series object is read per result, since the array must close right after it;
		// a string value is only printed, and any other value type is left for the caller's
		// closing-brace check.
		if (token == JsonTokens.ARRAY_BEGIN)	{
            tokens.assertTokenAndConsume(1013, JsonTokens.ARRAY_BEGIN);
            parseJsonTable(policy);
            tokens.assertTokenAndConsume(1014, JsonTokens.ARRAY_END);
		}
		else if (token == JsonTokens.STRING)	{
            tokens.assertTokenAndConsume(1015, JsonTokens.STRING);
            System.out.println("Error Message: " + tokens.getLastValue());
		}
	}

	protected void parseJsonTable(InfluxPolicy policy)	throws JsonException {
		tokens.assertTokenAndConsume(1016, JsonTokens.OBJECT_BEGIN);
		tokens.assertTokenAndConsume(1017, JsonTokens.STRING);
		tokens.assertLastValue(1014, "name");
		tokens.assertTokenAndConsume(1018, JsonTokens.COLON);
		tokens.assertTokenAndConsume(1019, JsonTokens.STRING);

		int token = tokens.previewToken();
		// The keys after name may come in any order, but values should follow tags and columns,
		// because each row is placed using indexValues and metricPos.
		while (token == JsonTokens.COMMA) {
			tokens.assertTokenAndConsume(1020, JsonTokens.COMMA);
			tokens.assertTokenAndConsume(1021, JsonTokens.STRING);

			String name = tokens.getLastValue();
			if ("tags".equals(name)) parseJsonTags();
			else if ("columns".equals(name))  parseJsonColumns();
            else if ("values".equals(name))  parseJsonRows(policy);
            else{
                throw new JsonException("Expecting tags, columns, or values; found: " + name);
            }
            token = tokens.previewToken();
		}

		tokens.assertTokenAndConsume(1022, JsonTokens.OBJECT_END);
	}

	protected void parseJsonTags() throws JsonException {
		tokens.assertTokenAndConsume(1023, JsonTokens.COLON);
		tokens.assertTokenAndConsume(1024, JsonTokens.OBJECT_BEGIN);

		while (true)	{
			int token = tokens.previewToken();
            if (token == JsonTokens.OBJECT_END) {
                break;
            }
            if (token == JsonTokens.COMMA)	{
                tokens.assertTokenAndConsume(1025, JsonTokens.COMMA);
            }
            tokens.assertTokenAndConsume(1026, JsonTokens.STRING);
            // Tags not listed in indexColumns are appended as extra index names, e.g. index names
            // host;region with tags region and zone give region position 1 and zone position 2.
            int pos = addIndexName(tokens.getLastValue());
            tokens.assertTokenAndConsume(1027, JsonTokens.COLON);
            token = tokens.previewToken();

            if (token != JsonTokens.STRING && token != JsonTokens.KEYWORD && token != JsonTokens.NUMBER)	{
                throw new JsonException("Expecting value, found " + token);
            }
			String value = tokens.consumeToken(token);
			// Grow the value list so the tag's position exists
			while (indexValues.size() <= pos) {
				indexValues.add(null);
			}
			indexValues.set(pos, value);
		}

		tokens.assertTokenAndConsume(1028, JsonTokens.OBJECT_END);
	}

	protected void parseJsonColumns()	throws JsonException	{

		tokens.assertTokenAndConsume(1029, JsonTokens.COLON);
		tokens.assertTokenAndConsume(1030, JsonTokens.ARRAY_BEGIN);

		metricNames.clear();
		metricPos.clear();
		// Columns that are not index names take the slots after all index names, in order of
		// appearance; index names host, region with columns time, region, value give positions 2,
		// 1, 3.
		int append = indexNames.size();

		while (true)	{
			int token = tokens.previewToken();
            if (token == JsonTokens.ARRAY_END) {
                break;
            }
            if (token == JsonTokens.COMMA)	{
                tokens.assertTokenAndConsume(1031, JsonTokens.COMMA);
            }
            tokens.assertTokenAndConsume(1032, JsonTokens.STRING);
            int pos = findIndexName(tokens.getLastValue());
            if (pos < 0) pos = append++;

			metricNames.add(tokens.getLastValue());
			metricPos.add(pos);
		}

		tokens.assertTokenAndConsume(1033, JsonTokens.ARRAY_END);

	}

	protected void parseJsonRows(InfluxPolicy policy)	throws JsonException	{

		tokens.assertTokenAndConsume(1035, JsonTokens.COLON);
		tokens.assertTokenAndConsume(1036, JsonTokens.ARRAY_BEGIN);

		while (true)	{
			int token = tokens.previewToken();
            if (token == JsonTokens.ARRAY_END) {
                break;
            }
            if (token == JsonTokens.COMMA)	{
                tokens.assertTokenAndConsume(1037, JsonTokens.COMMA);
			}
            parseJsonValue(policy);
		}
		tokens.assertTokenAndConsume(1038, JsonTokens.ARRAY_END);

	}

	protected void parseJsonValue(InfluxPolicy policy)	throws JsonException	{
		tokens.assertTokenAndConsume(1039, JsonTokens.ARRAY_BEGIN);

		// The first row fixes the layout: index names first, then each non-index column in the
		// same order that earned its slot in parseJsonColumns.
		if (data.getNumColumns() == 0)	{
			for (String indexName : indexNames)	{
				data.addColumn(InfluxDBURL.decodeColumn(indexName), 256);
			}

			for (int i = 0; i < metricNames.size(); i++)	{
				if (metricPos.get(i) >= indexNames.size())	{
					data.addColumn(InfluxDBURL.decodeColumn(metricNames.get(i)), 256);
				}
			}
		}

		// val is indexed like metricNames; a row shorter than the column list, or a value of
		// another token type, leaves its slot null.
		String[] val = new String[metricNames.size()];
		for (int i = 0; i < metricNames.size(); i++)	{
			int token = tokens.previewToken();
            if (token == JsonTokens.ARRAY_END) {
                break;
            }
            if (token == JsonTokens.COMMA)	{
                tokens.assertTokenAndConsume(1040, JsonTokens.COMMA);
                token = tokens.previewToken();
            }
            if (token == JsonTokens.STRING || token == JsonTokens.KEYWORD || token == JsonTokens.NUMBER)	{
                val[i] = tokens.consumeToken(token);
            }
        }

		String[] dataValue = new String[data.getNumColumns()];
		// Index values are copied first, so a column that is also an index name is then
		// overwritten by the row's own value.
		for (int i = 0; i < indexNames.size() && i < indexValues.size(); i++)
		{
			dataValue[i] = indexValues.get(i);
		}
		for (int i = 0; i < metricNames.size(); i++)	{
            dataValue[metricPos.get(i)] = val[i];
        }

		// The series key joins the index values with '~', e.g. web1~eu; a missing value shows as
		// null, because StringBuilder appends null that way.
		StringBuilder sb = new StringBuilder();
		sb.append(dataValue[0]);
		for (int i = 1; i < indexNames.size(); i++)	{
            sb.append('~').append(dataValue[i]);
        }
		String seriesName = sb.toString();
		long date = 0;

		try {
			// The first column is read as the timestamp; a null or non-integer value leaves the
			// row keyed at time 0.
			date = Long.parseLong(val[0]);
		}
		catch (NumberFormatException e)	{
			System.out.println("Bad long date format for value [" + val[0] + "] " + e.toString());
		}

		// A row whose series key and time the policy already reports as marked is dropped; an
		// added row is marked afterwards.
		if (!policy.isMarked(seriesName, date))	{
			int idx = data.getNumRows();
			// Adding the row first makes idx the index of the row whose cells are filled below.
			data.addRow("");

			for (int i = 0; i < data.getNumColumns(); i++)	{
				data.setCellValueFromString(dataValue[i], idx, i);
			}
			policy.mark(seriesName, date);
		}

		tokens.assertTokenAndConsume(1041, JsonTokens.ARRAY_END);
	}

	/**
	 * Returns the position of a matching name, or appends the name and returns the new last
	 * position, so each name appears once.
	 */
	private int addIndexName(String indexName)	{
		for (int i = 0; i < indexNames.size(); i++)	{
			if (indexName.equals(indexNames.get(i)))
			{
				return i;
			}
		}
		indexNames.add(indexName);
		return indexNames.size() - 1;
	}

	/**
	 * The same linear scan without adding, returning -1 when the name is absent.
	 */
	private int findIndexName(String indexName)	{
		for (int i = 0; i < indexNames.size(); i++)	{
			if (indexName.equals(indexNames.get(i)))	{
				return i;
			}
		}
		return -1;
	}

}
