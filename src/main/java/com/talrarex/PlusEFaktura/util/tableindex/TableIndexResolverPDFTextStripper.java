package com.talrarex.PlusEFaktura.util.tableindex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

import com.talrarex.PlusEFaktura.util.TagElement;

/**
 * Reads a column of a table of a PDF: the lines after the first line holding the tag's Value up to the line holding
 * its LastValue (@EOF@: the end of the document); of each line the characters between XStartPos and XStopPos. A row
 * spans 1 + MergedLines lines (joined by a space); rows without text are left out.
 */
public class TableIndexResolverPDFTextStripper extends PDFTextStripper {

	protected final TagElement tag;
	/** The lines of the document, each the text positions of its characters. */
	protected final List<List<TextPosition>> lines = new ArrayList<List<TextPosition>>();
	private List<TextPosition> currentLine = new ArrayList<TextPosition>();

	public TableIndexResolverPDFTextStripper(TagElement tag) throws IOException {
		super("UTF-8");
		setSortByPosition(true);
		this.tag = tag;
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		currentLine.addAll(textPositions);
	}

	@Override
	protected void writeLineSeparator() throws IOException {
		lines.add(currentLine);
		currentLine = new ArrayList<TextPosition>();
	}

	@Override
	protected void writePageEnd() throws IOException {
		if (!currentLine.isEmpty()) {
			writeLineSeparator();
		}
	}

	protected static String text(List<TextPosition> line) {
		StringBuilder text = new StringBuilder();
		for (TextPosition position : line) {
			text.append(position.getCharacter());
		}
		return text.toString();
	}

	/** The characters of the line within the tag's column. */
	protected String column(List<TextPosition> line) {
		StringBuilder text = new StringBuilder();
		float lastEnd = -1;
		for (TextPosition position : line) {
			float x = position.getXDirAdj();
			if (x >= tag.getXStartPos() && x <= tag.getXStopPos()) {
				if (lastEnd >= 0 && x - lastEnd > position.getWidthOfSpace() / 2) {
					text.append(' ');
				}
				text.append(position.getCharacter());
				lastEnd = x + position.getWidthDirAdj();
			}
		}
		return text.toString().trim();
	}

	/** The lines between the line holding the tag's Value and the line holding the end text. */
	protected List<List<TextPosition>> region(PDDocument document, String end) throws IOException {
		getText(document);
		writePageEnd();
		List<List<TextPosition>> region = new ArrayList<List<TextPosition>>();
		boolean inside = false;
		for (List<TextPosition> line : lines) {
			String text = text(line);
			if (!inside) {
				inside = text.contains(tag.getValue());
			} else if (!"@EOF@".equals(end) && StringUtils.isNotEmpty(end) && text.contains(end)) {
				break;
			} else {
				region.add(line);
			}
		}
		return region;
	}

	public List<String> getTableIndexValues(PDDocument document) throws IOException {
		List<String> values = new ArrayList<String>();
		List<List<TextPosition>> region = region(document, tag.getLastvalue());
		int rowLines = 1 + Math.max(0, tag.getMergedLines());
		for (int i = 0; i < region.size(); i += rowLines) {
			List<String> row = new ArrayList<String>();
			for (int j = i; j < Math.min(i + rowLines, region.size()); j++) {
				String cell = column(region.get(j));
				if (!cell.isEmpty()) {
					row.add(cell);
				}
			}
			if (!row.isEmpty()) {
				values.add(StringUtils.join(row, " "));
			}
		}
		return values;
	}
}
