/*
 * Converts an email's HTML part into XHTML text in three chained steps. First the part's bytes are
 * read and decoded. Then the attributes of each font element are rewritten as CSS on its nearest
 * enclosing paragraph. Finally the result is run through JTidy. Every step takes and returns a
 * whole HTML string, with jsoup doing the parsing and rewriting; each call builds its own Document
 * and Tidy, so calls share no state.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.Workaround;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.tidy.Tidy;

public class HtmlPartExtractorImpl implements HtmlPartExtractor {

	private static final String FONT_TAG = "font";
	private static final String PARAGRAPH_TAG = "p";
	private static final String STYLE_ATTRIBUTE_NAME = "style";
	/**
	 * Indexed by HTML font size minus one: size 1 is "10px", size 3 "16px" and size 7 "48px".
	 */
	private static final String[] FONT_SIZES = {"10px", "13px", "16px", "18px", "24px", "32px", "48px"};

	@Override
	public String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
		String html = getRawHtml(part, additionalOptions);
		html = convertStyles(html);
		html = tidy(html);
		return html;
	}

	/**
	 * If reading the part throws ArrayIndexOutOfBoundsException, the folder workaround runs and
	 * the read is retried once; a second failure propagates. The bytes are decoded in the charset
	 * the part declares, UTF-8 when it declares none.
	 */
	private String getRawHtml(EmailPart part, AdditionalOptions additionalOptions) throws IOException {
		byte[] bytes = null;
		try {
			bytes = IOUtils.toByteArray(part.getInputStream());
		} catch (ArrayIndexOutOfBoundsException exception) {
			Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());
			bytes = IOUtils.toByteArray(part.getInputStream());
		} finally {
			IOUtils.closeQuietly(part.getInputStream());
		}
		// javaCharset maps the MIME charset name to a Java one; a name Java does not support makes
		// new String throw UnsupportedEncodingException, an IOException that leaves extract.
		return new String(bytes, MimeUtility.javaCharset(StringUtils.defaultIfBlank(part.getCharset(), "UTF-8")));
	}

	
	private String convertStyles(String html) {
		Document document = Jsoup.parse(html);
		// getElementsByTag collects the matches in document order before the loop, so wrapping one
		// in a new p does not disturb iteration. For nested font tags the outer one is wrapped
		// first, and the inner one then finds that same p as its ancestor.
		Iterator<Element> fontTags = document.getElementsByTag(FONT_TAG).iterator();
		while (fontTags.hasNext()) {
			Element fontTag = fontTags.next();
			rewriteElementStyleAttribute(fontTag, getOrCreateParent(fontTag, PARAGRAPH_TAG));
		}
		return document.html();
	}

	/**
	 * parents() runs from the nearest ancestor outward, so the closest p wins; wrap returns the
	 * element itself, hence parent() to reach the new p.
	 */
	private Element getOrCreateParent(Element element, String tagName) {
		for (Element parent : element.parents()) {
			if (StringUtils.equalsIgnoreCase(parent.tagName(), tagName)) {
				return parent;
			}
		}
		return element.wrap(buildNewElementHtml(tagName)).parent();
	}

	private String buildNewElementHtml(String tagName) {
		StringBuilder html = new StringBuilder();
		html.append("<");
		html.append(tagName);
		html.append(">");
		html.append("</");
		html.append(tagName);
		html.append(">");
		return html.toString();
	}

	/**
	 * Every attribute is copied as a CSS property "key: value;", face as font-family and size
	 * (1 to 7, or relative to 3 with + or -) as the browsers' font-size of that size, so
	 * face="Arial" size="2" gives "font-family: Arial;font-size: 13px;".
	 */
	private void rewriteElementStyleAttribute(Element from, Element to) {
		List<String> style = new ArrayList<String>();
		Iterator<Attribute> attributes = from.attributes().iterator();
		while (attributes.hasNext()) {
			style.add(buildStyleProperty(attributes.next()));
		}
		setElementAttribute(to, STYLE_ATTRIBUTE_NAME, StringUtils.join(style, ""));
	}

	private String buildStyleProperty(Attribute attribute) {
		String key = attribute.getKey();
		String value = attribute.getValue();
		if (StringUtils.equalsIgnoreCase(key, "face")) {
			key = "font-family";
		} else if (StringUtils.equalsIgnoreCase(key, "size")) {
			key = "font-size";
			String size = value.trim();
			// removeStart drops a leading "+" so "+2" reads as 2, while a "-" stays and parses as
			// negative. Traces: "+2" gives 5, "24px"; "-1" gives 2, "13px"; "9" clamps to 7,
			// "48px"; "-5" gives -2, clamped to 1, "10px".
			int number = NumberUtils.toInt(StringUtils.removeStart(size, "+"), 0);
			// a relative size counts from 3, the default size, which an unreadable size also gets
			number = size.matches("[+-].*") || number == 0 ? number + 3 : number;
			value = FONT_SIZES[Math.max(1, Math.min(7, number)) - 1];
		}
		StringBuilder property = new StringBuilder();
		property.append(key);
		property.append(": ");
		property.append(value);
		property.append(";");
		return property.toString();
	}

	/**
	 * Appends rather than replaces, so "color: red;" plus "font-size: 13px;" becomes "color: red;
	 * font-size: 13px;". Several font tags in one paragraph therefore pile up their declarations,
	 * and the later one wins in CSS.
	 */
	private void setElementAttribute(Element element, String attributeName, String attributeValue) {
		String initialStyle = element.attr(attributeName);
		if (StringUtils.isBlank(initialStyle)) {
			element.attr(attributeName, attributeValue);
		} else {
			element.attr(attributeName, buildAttributeValue(initialStyle, attributeValue));
		}
	}

	private String buildAttributeValue(String initialValue, String newValue) {
		StringBuilder value = new StringBuilder();
		value.append(initialValue);
		value.append(" ");
		value.append(newValue);
		return value.toString();
	}

	private String tidy(String html) throws IOException {
		InputStream inputStream = null;
		try {
			// Encoded as UTF-8 to match setInputEncoding, and decoded as UTF-8 to match
			// setOutputEncoding; changing one side alone garbles non-ASCII text.
			inputStream = IOUtils.toInputStream(html, "UTF-8");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			Tidy tidy = buildTidy();
			tidy.parse(inputStream, outputStream);
			return new String(outputStream.toByteArray(), Charset.forName("UTF-8"));
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	private Tidy buildTidy() {
		Tidy tidy = new Tidy();
		tidy.setXHTML(true);
		tidy.setShowWarnings(false);
		tidy.setInputEncoding("UTF-8"); tidy.setOutputEncoding("UTF-8");
		tidy.setConfigurationFromProps(buildTidyProperties());
		return tidy;
	}

	private Properties buildTidyProperties() {
		Properties properties = new Properties();
		// Lists HTML5 elements and "o:p" as block-level so Tidy handles them as blocks rather than
		// as unknown tags.
		properties.setProperty(
				"new-blocklevel-tags",
				"article aside bdi details dialog figcaption figure footer header hgroup "
						+ "main mark menuitem meter nav progress rp rt ruby section summary time wbr o:p");
		return properties;
	}

}
