/*
 * Holds the settings of one template tag as a mutable bean. It has strings for its type, value,
 * location, pattern, fixed value, table end and format actions, integer counts and row and column
 * bounds, two flags for repetition and duplicate removal, and two float horizontal positions. Each
 * field has a plain getter and setter with no checks, so any value is stored as given, including
 * null, negative or out-of-order numbers.
 */
package com.talrarex.PlusEFaktura.util;

/** One tag of a template index: how its value is found (Fixed, Movable, Value, TableIndex, RecordIndex) and formatted. */
public class TagElement {

	/**
	 * A string field that is never set stays null, so readers must allow for null in any of them.
	 */
	private String type;
	private String value;
	private String location;
	private String lastvalue;
	private String regex;
	private String fixedValue;
	private String tableEnd;
	private String recordFormatAction;
	private String formatAction;
	private String format1;
	private String format2;
	private String format3;
	/**
	 * Until set, each count is 0.
	 */
	private int lines;
	private int spaces;
	private int words;
	/**
	 * Start and end bounds are separate ints, and nothing checks that the start comes before the
	 * end.
	 */
	private int startRow;
	private int startColumn;
	private int endRow;
	private int endColumn;
	private int matchingNo;
	private int mergedLines;
	/**
	 * Until set, both flags are false.
	 */
	private boolean repeat;
	private boolean eliminateDuplication;
	/**
	 * Until set, both positions are 0.0.
	 */
	private float xStartPos;
	private float xStopPos;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLastvalue() {
		return lastvalue;
	}

	public void setLastvalue(String lastvalue) {
		this.lastvalue = lastvalue;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	public String getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(String fixedValue) {
		this.fixedValue = fixedValue;
	}

	public String getTableEnd() {
		return tableEnd;
	}

	public void setTableEnd(String tableEnd) {
		this.tableEnd = tableEnd;
	}

	public String getRecordFormatAction() {
		return recordFormatAction;
	}

	public void setRecordFormatAction(String recordFormatAction) {
		this.recordFormatAction = recordFormatAction;
	}

	public String getFormatAction() {
		return formatAction;
	}

	public void setFormatAction(String formatAction) {
		this.formatAction = formatAction;
	}

	public String getFormat1() {
		return format1;
	}

	public void setFormat1(String format1) {
		this.format1 = format1;
	}

	public String getFormat2() {
		return format2;
	}

	public void setFormat2(String format2) {
		this.format2 = format2;
	}

	public String getFormat3() {
		return format3;
	}

	public void setFormat3(String format3) {
		this.format3 = format3;
	}

	public int getLines() {
		return lines;
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

	public int getSpaces() {
		return spaces;
	}

	public void setSpaces(int spaces) {
		this.spaces = spaces;
	}

	public int getWords() {
		return words;
	}

	public void setWords(int words) {
		this.words = words;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getStartColumn() {
		return startColumn;
	}

	public void setStartColumn(int startColumn) {
		this.startColumn = startColumn;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	public int getMatchingNo() {
		return matchingNo;
	}

	public void setMatchingNo(int matchingNo) {
		this.matchingNo = matchingNo;
	}

	public int getMergedLines() {
		return mergedLines;
	}

	public void setMergedLines(int mergedLines) {
		this.mergedLines = mergedLines;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public boolean isEliminateDuplication() {
		return eliminateDuplication;
	}

	public void setEliminateDuplication(boolean eliminateDuplication) {
		this.eliminateDuplication = eliminateDuplication;
	}

	/**
	 * Because the getter is named getXStartPos, JavaBeans introspection names the property
	 * XStartPos rather than xStartPos, which matters to any code that reads it by property name;
	 * the same holds for XStopPos.
	 */
	public float getXStartPos() {
		return xStartPos;
	}

	public void setXStartPos(float xStartPos) {
		this.xStartPos = xStartPos;
	}

	public float getXStopPos() {
		return xStopPos;
	}

	public void setXStopPos(float xStopPos) {
		this.xStopPos = xStopPos;
	}
}
