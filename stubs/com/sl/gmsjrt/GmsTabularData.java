// Stand-in for the host platform's class of the same name; the host brings the real one.
package com.sl.gmsjrt;

import java.util.ArrayList;

/**
 * A table of named, typed columns and named rows. Type codes: 2 int, 3 long, 4 and 8 floating
 * point, anything else (1, 16, 256) text.
 */
public class GmsTabularData implements Cloneable {
	private ArrayList<String> columnNames = new ArrayList<String>();
	private ArrayList<Integer> columnTypes = new ArrayList<Integer>();
	private ArrayList<Object[]> rows = new ArrayList<Object[]>();

	public void addColumn(String name, int typeCode) {
		columnNames.add(name);
		columnTypes.add(typeCode);
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = new Object[columnNames.size()];
			System.arraycopy(rows.get(i), 0, row, 0, row.length - 1);
			rows.set(i, row);
		}
	}

	/** Adds an empty row; no caller reads row names back, so they are not kept. */
	public void addRow(String rowName) {
		rows.add(new Object[columnNames.size()]);
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return columnNames.size();
	}

	public String getColumnName(int col) {
		return columnNames.get(col);
	}

	public String[] getColumnNames() {
		return columnNames.toArray(new String[0]);
	}

	public int getColumnIndex(String name) {
		return columnNames.indexOf(name);
	}

	public int getColumnTypeCode(int col) {
		return columnTypes.get(col);
	}

	/** The cell as text; an empty cell gives "". */
	public String getCellValue(int row, int col) {
		Object value = rows.get(row)[col];
		return value == null ? "" : value.toString();
	}

	/** The cell as a long; an empty or non-numeric cell gives 0. */
	public long getLongCellValue(int row, int col) {
		Object value = rows.get(row)[col];
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public void setCellValue(int value, int row, int col) {
		rows.get(row)[col] = convert(Long.valueOf(value), col);
	}

	public void setCellValue(long value, int row, int col) {
		rows.get(row)[col] = convert(Long.valueOf(value), col);
	}

	/** Converts the text to the column's type; text that doesn't convert leaves the cell empty. */
	public void setCellValueFromString(String value, int row, int col) {
		Object cell = null;
		if (value != null) {
			try {
				cell = convert(isNumeric(col) ? Double.valueOf(value) : value, col);
			} catch (NumberFormatException e) {
			}
		}
		rows.get(row)[col] = cell;
	}

	private boolean isNumeric(int col) {
		int type = columnTypes.get(col);
		return type == 2 || type == 3 || type == 4 || type == 8;
	}

	private Object convert(Object value, int col) {
		switch (columnTypes.get(col)) {
		case 2:
			return Integer.valueOf(((Number) value).intValue());
		case 3:
			return Long.valueOf(((Number) value).longValue());
		case 4:
		case 8:
			return Double.valueOf(((Number) value).doubleValue());
		default:
			return value.toString();
		}
	}

	@Override
	public Object clone() {
		GmsTabularData copy = new GmsTabularData();
		copy.columnNames.addAll(columnNames);
		copy.columnTypes.addAll(columnTypes);
		for (Object[] row : rows) {
			copy.rows.add(row.clone());
		}
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join("\t", columnNames));
		for (int i = 0; i < rows.size(); i++) {
			sb.append('\n');
			for (int j = 0; j < columnNames.size(); j++) {
				if (j > 0) sb.append('\t');
				sb.append(getCellValue(i, j));
			}
		}
		return sb.toString();
	}
}
