package com.talrarex.PlusEFaktura.util.recordindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.TextPosition;

import com.talrarex.PlusEFaktura.util.TagElement;
import com.talrarex.PlusEFaktura.util.tableindex.TableIndexResolverPDFTextStripper;

/**
 * Reads a column of a table whose records span several lines: the table runs from the line holding the tag's Value
 * to the line holding TableEnd; a record ends with a line holding LastValue. Of each record the text between
 * XStartPos and XStopPos of its lines, by RecordFormatAction: "First line", "Last line", else all lines joined by a
 * space.
 */
public class RecordIndexResolverPDFTextStripper extends TableIndexResolverPDFTextStripper {

	public RecordIndexResolverPDFTextStripper(TagElement tag) throws IOException {
		super(tag);
	}

	public List<String> getRecordIndexValues(PDDocument document) throws IOException {
		List<String> values = new ArrayList<String>();
		List<String> record = new ArrayList<String>();
		for (List<TextPosition> line : region(document, tag.getTableEnd())) {
			String cell = column(line);
			if (!cell.isEmpty()) {
				record.add(cell);
			}
			if (text(line).contains(tag.getLastvalue())) {
				addRecord(values, record);
				record = new ArrayList<String>();
			}
		}
		addRecord(values, record);
		return values;
	}

	private void addRecord(List<String> values, List<String> record) {
		if (record.isEmpty()) {
			return;
		}
		if ("First line".equalsIgnoreCase(tag.getRecordFormatAction())) {
			values.add(record.get(0));
		} else if ("Last line".equalsIgnoreCase(tag.getRecordFormatAction())) {
			values.add(record.get(record.size() - 1));
		} else {
			values.add(StringUtils.join(record, " "));
		}
	}
}
