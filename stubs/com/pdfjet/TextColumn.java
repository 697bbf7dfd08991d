/*
 * Stand-in for pdfjet's TextColumn, which the served pdfjet 5.75 lacks. Written for this app from
 * PdfWriterTask's calls: it wraps the words of each paragraph within the column width, so that
 * getSize() gives the height that drawOn() fills, and draws every line in its own font and colour
 * with the paragraph's alignment.
 */
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextColumn {

	/** One laid-out line: its words, how far below the column's top it starts, and its size. */
	private static class Row {
		final List<TextLine> words = new ArrayList<TextLine>();
		float top, width, height, ascent;
		int alignment;
		boolean last;
	}

	private final Font font;
	private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
	private boolean lineBetweenParagraphs = true;
	private double lineSpacing = 1.0;
	private float x, y, width;

	public TextColumn(Font font) {
		this.font = font;
	}

	public void setLineBetweenParagraphs(boolean lineBetweenParagraphs) {
		this.lineBetweenParagraphs = lineBetweenParagraphs;
	}

	public void setLineSpacing(double lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setPosition(double x, double y) {
		this.x = (float) x;
		this.y = (float) y;
	}

	/** The height given is ignored: the column is as tall as its text. */
	public void setSize(double width, double height) {
		this.width = (float) width;
	}

	public void addParagraph(Paragraph paragraph) {
		paragraphs.add(paragraph);
	}

	public void removeLastParagraph() {
		if (!paragraphs.isEmpty()) {
			paragraphs.remove(paragraphs.size() - 1);
		}
	}

	public Dimension getSize() {
		return new Dimension(width, layOut(new ArrayList<Row>()));
	}

	public void drawOn(Page page) throws Exception {
		List<Row> rows = new ArrayList<Row>();
		layOut(rows);
		for (Row row : rows) {
			float space = font.stringWidth(" ");
			float free = width - row.width;
			float left = x;
			if (row.alignment == Align.CENTER) {
				left += free / 2;
			} else if (row.alignment == Align.RIGHT) {
				left += free;
			} else if (row.alignment == Align.JUSTIFY && !row.last && row.words.size() > 1) {
				space += free / (row.words.size() - 1);
			}
			for (TextLine word : row.words) {
				word.setPosition(left, y + row.top + row.ascent);
				word.drawOn(page);
				left += word.getFont().stringWidth(word.getText()) + space;
			}
		}
	}

	private float lineHeight(Font lineFont) {
		return (float) (lineFont.getBodyHeight() * lineSpacing);
	}

	/**
	 * Breaks every paragraph into rows no wider than the column, adds them to rows and returns the
	 * height they take. An empty paragraph keeps a blank line.
	 */
	private float layOut(List<Row> rows) {
		float top = 0;
		for (int i = 0; i < paragraphs.size(); i++) {
			if (i > 0 && lineBetweenParagraphs) {
				top += lineHeight(font);
			}
			Paragraph paragraph = paragraphs.get(i);
			Row row = null;
			for (TextLine line : paragraph.list) {
				Font lineFont = line.getFont();
				for (String text : line.getText().split(" ")) {
					if (text.length() == 0) {
						continue;
					}
					float wordWidth = lineFont.stringWidth(text);
					float space = lineFont.stringWidth(" ");
					if (row == null || row.width + space + wordWidth > width) {
						if (row != null) {
							top += row.height;
						}
						row = new Row();
						row.top = top;
						row.alignment = paragraph.alignment;
						rows.add(row);
					} else {
						row.width += space;
					}
					TextLine word = new TextLine(lineFont, text);
					word.setColor(line.getColor());
					row.words.add(word);
					row.width += wordWidth;
					row.height = Math.max(row.height, lineHeight(lineFont));
					row.ascent = Math.max(row.ascent, lineFont.getAscent());
				}
			}
			if (row == null) {
				top += lineHeight(font);
			} else {
				row.last = true;
				top += row.height;
			}
		}
		return top;
	}
}
