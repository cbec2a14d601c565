package com.sl.influxdb;

import com.sl.gmsjrt.GmsTabularData;

import java.util.ArrayList;
import java.util.Iterator;

/*******************************************************************************
* Parser
******************************************************************************/
public class JsonParser {
 /**
  * Tokenizer over the JSON text. It is replaced on every parseJson call, so one parser instance
  * must not be used by two threads at once.
  */
 private JsonTokens tokens;
 private GmsTabularData data;
 /**
  * indexNames and indexValues are parallel lists. addIndexName always appends to both together, so
  * a position returned for a tag name is always a valid index into indexValues.
  */
 protected ArrayList<String> indexNames;
 protected ArrayList<String> indexValues;
 /**
  * metricNames and metricPos are parallel. Entry i is the i-th name in the "columns" array, and
  * metricPos[i] is the output column it fills.
  */
 protected ArrayList<String> metricNames;
 protected ArrayList<Integer> metricPos;

/*******************************************************************************
* parseJson
******************************************************************************/
public GmsTabularData parseJson(String json)
 throws JsonException
{
  // Init the parser
  data = new GmsTabularData();
  // All parse state is reset here, so tags, columns and table layout never carry over from a
  // previous call.
  tokens = new JsonTokens(json);
  indexNames = new ArrayList<String>();
  indexValues = new ArrayList<String>();
  metricNames = new ArrayList<String>();
  metricPos = new ArrayList<Integer>();

  // Start parsing the data
  parseJsonResults();

  return data;
}

/*******************************************************************************
* parseJsonResults
******************************************************************************/
protected void parseJsonResults()
 throws JsonException
{
  // Check for EOF
  int token = tokens.previewToken();
  // Empty input, or input that is only whitespace, gives an empty table rather than an error.
  if (token == JsonTokens.EOF) return;

  tokens.assertTokenAndConsume(1001, JsonTokens.OBJECT_BEGIN);
  tokens.assertTokenAndConsume(1002, JsonTokens.STRING);
  tokens.assertLastValue(1002, "results");
  tokens.assertTokenAndConsume(1003, JsonTokens.COLON);
  tokens.assertTokenAndConsume(1004, JsonTokens.ARRAY_BEGIN);

  // Read all of the series objects
  for(;;) {
    token = tokens.previewToken();
    if (token == JsonTokens.ARRAY_END) {
      tokens.assertTokenAndConsume(1006, JsonTokens.ARRAY_END);
      tokens.assertTokenAndConsume(1007, JsonTokens.OBJECT_END);
      return;
    }
    // Commas are optional between elements here, so "[{..}{..}]" is accepted as well.
    if (token == JsonTokens.COMMA) {
      tokens.assertTokenAndConsume(1005, JsonTokens.COMMA);
    }
    parseJsonSeries();
  }
}

/*******************************************************************************
* parseJsonSeries
******************************************************************************/
protected void parseJsonSeries()
 throws JsonException
{
  tokens.assertTokenAndConsume(1008, JsonTokens.OBJECT_BEGIN);
  int type = tokens.previewToken();
  if (type == JsonTokens.STRING) {
    parseJsonSeries2();
  }
  else {
   // An object that does not start with a key, such as "{}", counts as a result with no series.
   System.out.println("*** Empty data set");
  }
  tokens.assertTokenAndConsume(1009, JsonTokens.OBJECT_END);
}

/*******************************************************************************
* parseJsonSeries2
******************************************************************************/
protected void parseJsonSeries2()
 throws JsonException
{
  tokens.assertTokenAndConsume(1010, JsonTokens.STRING);
  // InfluxDB 1.x opens each result with "statement_id"; a result that holds nothing else has no
  // series.
  if ("statement_id".equals(tokens.getLastValue())) {
    tokens.assertTokenAndConsume(1012, JsonTokens.COLON);
    tokens.assertTokenAndConsume(1042, JsonTokens.NUMBER);
    if (tokens.previewToken() != JsonTokens.COMMA) return;
    tokens.assertTokenAndConsume(1005, JsonTokens.COMMA);
    tokens.assertTokenAndConsume(1010, JsonTokens.STRING);
  }
  tokens.assertLastValue(1011, "series");
  tokens.assertTokenAndConsume(1012, JsonTokens.COLON);

  int type = tokens.previewToken();
  if (type == JsonTokens.ARRAY_BEGIN) {
    tokens.assertTokenAndConsume(1013, JsonTokens.ARRAY_BEGIN);
    for(;;) {
      type = tokens.previewToken();
      if (type == JsonTokens.ARRAY_END) {
        tokens.assertTokenAndConsume(1014, JsonTokens.ARRAY_END);
        break;
      }
      if (type == JsonTokens.COMMA) {
        tokens.assertTokenAndConsume(1005, JsonTokens.COMMA);
      }
      parseJsonTable();
    }
  }
  else if (type == JsonTokens.STRING) {
    tokens.assertTokenAndConsume(1015, JsonTokens.STRING);
    System.out.println("Error Message: " + tokens.getLastValue());
  }
}

/*******************************************************************************
* parseJsonTable
******************************************************************************/
protected void parseJsonTable()
 throws JsonException
{
  tokens.assertTokenAndConsume(1016, JsonTokens.OBJECT_BEGIN);
  tokens.assertTokenAndConsume(1017, JsonTokens.STRING);
  // Must follow the STRING consume directly, because every consumeToken call clears the last
  // value.
  tokens.assertLastValue(1014, "name");
  tokens.assertTokenAndConsume(1018, JsonTokens.COLON);
  tokens.assertTokenAndConsume(1019, JsonTokens.STRING);
  // A series without a tag that an earlier one had leaves that tag empty.
  for(int i=0; i<indexValues.size(); i++) indexValues.set(i, "");

  int type = tokens.previewToken();
  while (type == JsonTokens.COMMA) {
    tokens.assertTokenAndConsume(1020, JsonTokens.COMMA);
    tokens.assertTokenAndConsume(1021, JsonTokens.STRING);
    String value = tokens.getLastValue();
    if ("tags".equals(value)) {
      parseJsonTags();
    }
    else if ("columns".equals(value)) {
      parseJsonColumns();
    }
    else if ("values".equals(value)) {
      parseJsonRows();
    }
    else {
      // Any other member of a series object stops the whole parse. Nothing parsed so far is
      // returned.
      throw new JsonException("Expecting tags, columns, or values; found: " + value);
    }
    type = tokens.previewToken();
  }
  tokens.assertTokenAndConsume(1022, JsonTokens.OBJECT_END);
}

/*******************************************************************************
* parseJsonTags
******************************************************************************/
protected void parseJsonTags()
 throws JsonException
{
  // "tags":{"host":"x","db":"y"...},
  tokens.assertTokenAndConsume(1023, JsonTokens.COLON);
  tokens.assertTokenAndConsume(1024, JsonTokens.OBJECT_BEGIN);

  for(;;) {
    // Look for the end of the tags object or the seperator
    int type = tokens.previewToken();
    if (type == JsonTokens.OBJECT_END) {
      tokens.assertTokenAndConsume(1028, JsonTokens.OBJECT_END);
      break;
    }
    if( type == JsonTokens.COMMA) {
      tokens.assertTokenAndConsume(1025, JsonTokens.COMMA);
    }

    // Get the name
    tokens.assertTokenAndConsume(1026, JsonTokens.STRING);
    int pos = addIndexName(tokens.getLastValue());

    // Consume colon and get the tag value
    tokens.assertTokenAndConsume(1027, JsonTokens.COLON);
    type = tokens.previewToken();
    if (type != JsonTokens.STRING && type != JsonTokens.NUMBER && type != JsonTokens.KEYWORD) {
      throw new JsonException("Expecting value, found "+type);
    }
    String value = tokens.consumeToken(type);

    // Store the tag as an index value
    indexValues.set(pos, value);
  }
}

/*******************************************************************************
* parseJsonColumns
******************************************************************************/
protected void parseJsonColumns()
 throws JsonException
{
  // "columns":["key","nodeid","ifindex","mactable",.....]
  tokens.assertTokenAndConsume(1029, JsonTokens.COLON);
  tokens.assertTokenAndConsume(1030, JsonTokens.ARRAY_BEGIN);

  // Clear the metric names and positions
  metricNames.clear();
  metricPos.clear();

  // Loop over the tokens and add metrics to list
  int pos = indexNames.size();
  for(;;) {
    int type = tokens.previewToken();
    if (type == JsonTokens.ARRAY_END) {
      tokens.assertTokenAndConsume(1033, JsonTokens.ARRAY_END);
      break;
    }
    if (type == JsonTokens.COMMA) {
      tokens.assertTokenAndConsume(1031, JsonTokens.COMMA);
    }
    tokens.assertTokenAndConsume(1032, JsonTokens.STRING);

    // Check if this is an index name, otherwise take the next free position
    int idx = findIndexName(tokens.getLastValue());
    if (idx < 0) {
      idx = pos;
      pos++;
    }

    // Add the metric to the metric set
    metricNames.add(tokens.getLastValue());
    metricPos.add(idx);
  }
}

/*******************************************************************************
* parseJsonRows
******************************************************************************/
protected void parseJsonRows()
 throws JsonException
{
  // "values":[[1408732160000,100,0,0,0,"y"],[...],...]
  tokens.assertTokenAndConsume(1035, JsonTokens.COLON);
  tokens.assertTokenAndConsume(1036, JsonTokens.ARRAY_BEGIN);

  for(;;) {
    // Look for the end of the values array or the seperator
    int type = tokens.previewToken();
    if (type == JsonTokens.ARRAY_END) {
      tokens.assertTokenAndConsume(1038, JsonTokens.ARRAY_END);
      break;
    }
    if (type == JsonTokens.COMMA) {
      tokens.assertTokenAndConsume(1037, JsonTokens.COMMA);
    }

    // Parse the value array
    parseJsonValue();
  }
}

/*******************************************************************************
* parseJsonValue
******************************************************************************/
protected void parseJsonValue()
 throws JsonException
{
  tokens.assertTokenAndConsume(1039, JsonTokens.ARRAY_BEGIN);

  // Add any columns that are not already defined, as a later series may bring other tags or
  // columns. Add index names first.
  Iterator<String> iter = indexNames.iterator();
  while(iter.hasNext()) {
    String idxName = InfluxDBURL.decodeColumn(iter.next());
    // Every column, tag or metric, is added with the text type code 256.
    if (data.getColumnIndex(idxName) < 0) data.addColumn(idxName, 256);
  }
  // Add metrics that are not index values
  for(int i=0; i<metricNames.size(); i++) {
    int pos = metricPos.get(i);
    // A metric whose position is below indexNames.size() is also a tag, so it already has a
    // column from the loop above.
    if (pos >= indexNames.size() && data.getColumnIndex(metricNames.get(i)) < 0) {
      data.addColumn(metricNames.get(i), 256);
    }
  }
 
  // Copy the values from the JSON input into the generic value array
  String values[] = new String[metricNames.size()];
  for(int i=0; i<metricNames.size(); i++) {
    // Check for end of array or seperator
    int type = tokens.previewToken();
    if (type == JsonTokens.ARRAY_END) break;
    if (type == JsonTokens.COMMA) {
      tokens.assertTokenAndConsume(1040, JsonTokens.COMMA);
      type = tokens.previewToken();
    }

    // Extract the next token and add it to the row list
    if (type != JsonTokens.STRING && type != JsonTokens.NUMBER && type != JsonTokens.KEYWORD) continue;
    values[i] = tokens.consumeToken(type);
  }

  // Copy the index value and metric values to a new data row, each in its column by name
  String row[] = new String[data.getNumColumns()];
  // Tag values go in first. A metric at the same position then overwrites its tag value from the
  // row itself.
  for(int i=0; i<indexNames.size() && i<indexValues.size(); i++) {
    row[data.getColumnIndex(InfluxDBURL.decodeColumn(indexNames.get(i)))] = indexValues.get(i);
  }
  for(int i=0; i<metricNames.size(); i++) {
    String name = metricNames.get(i);
    row[data.getColumnIndex(metricPos.get(i) < indexNames.size() ? InfluxDBURL.decodeColumn(name) : name)] = values[i];
  }
 
  // Add the values to the data
  int rowid = data.getNumRows();
  // The row is added empty and then filled cell by cell. rowid is read before the add, so it is
  // the new row's index.
  data.addRow("");
  for(int i=0; i<data.getNumColumns(); i++) {
    data.setCellValueFromString(row[i], rowid, i);
  }

  tokens.assertTokenAndConsume(1041, JsonTokens.ARRAY_END);
}

/*******************************************************************************
* addIndexName
******************************************************************************/
private int addIndexName(String name)
{
  for(int i=0; i<indexNames.size(); i++) {
    if (name.equals(indexNames.get(i))) {
      return i;
    }
  }
  indexNames.add(name);
  indexValues.add("");
  return indexNames.size()-1;
}

/*******************************************************************************
* findIndexName
******************************************************************************/
private int findIndexName(String name)
{
  for(int i=0; i<indexNames.size(); i++) {
    if (name.equals(indexNames.get(i))) {
      return i;
    }
  }
  return -1;
}
}
