/*
 * Renders a mail message as a PDF by filling a Word template and passing it to a DOCX-to-PDF
 * converter. convert loads two templates up front: the configured one (or a bundled default), then
 * a bundled simple one. It then builds the Email and one set of XML-escaped placeholder values.
 * Each template is tried in turn: the HTML body, with cid: image references swapped for base64
 * data URIs, replaces the ${contents} paragraph, then the values are merged and the PDF bytes are
 * saved to a temporary file. The first template that yields a file wins; otherwise the result is
 * null.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.ATTACHMENTS;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.ATTACHMENTS_LIST;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.BCC;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.CC;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.CONTENTS;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.FROM;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.RECEIVED_DATE;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.RECIPIENTS;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.SENT_DATE;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.SIMPLE_CONTENTS;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.SUBJECT;
import static com.talrarex.PlusEFaktura.util.emailtopdf.EmailProperty.TO;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.Workaround;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverter;
import com.talrarex.PlusEFaktura.util.docxtopdf.DocxTemplateToPdfConverterImpl;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparator;
import com.talrarex.PlusEFaktura.util.docxtopdf.VariablesPreparatorImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.xml.bind.JAXBException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.convert.in.xhtml.XHTMLImporter;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.jaxb.XPathBinderAssociationIsPartialException;
import org.docx4j.model.datastorage.migration.VariablePrepare;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.P;
import org.springframework.core.io.ClassPathResource;

public class EmailToPdfConverterImpl implements EmailToPdfConverter {

    public static Logger log = Logger.getLogger(EmailToPdfConverterImpl.class);

    /**
     * Classpath fallback used when the configured template path names no existing file.
     */
    private static final String DEFAULT_TEMPLATE_PATH = "com/talrarex/PlusEFaktura/util/template/mail-as-pdf.docx";

    /**
     * Second template, tried only when the first one yields no file.
     */
    private static final String DEFAULT_SIMPLE_TEMPLATE_PATH = "com/talrarex/PlusEFaktura/util/template/simple-mail-as-pdf.docx";

    /**
     * Compared ignoring case against each part's base type.
     */
    private static final String HTML_CONTENT_TYPE = "text/html";

    /**
     * Matched case-sensitively as a prefix, so "image/png" and "image/jpeg" qualify.
     */
    private static final String IMAGE_CONTENT_TYPE_PREFIX = "image";

    private static final String JOINER = "; ";

    // Line break inside a WordprocessingML text run
    private static final String NEW_LINE = "</w:t><w:br></w:br><w:t>";

    private static final String FILE_EXTENSION = "pdf";

    /**
     * Both templates are loaded before the first attempt, so any exception while loading them or
     * building the email aborts the whole conversion with null. Failures within one template are
     * caught lower down and only move on to the next template.
     */
    @Override
    public File convert(final Message message, final AdditionalOptions additionalOptions) {
        try {
            List<WordprocessingMLPackage> templates = getDocxTemplates(additionalOptions);

            Email email = buildEmail(message);
            // Built once and reused for every template attempt.
            EmailToPdfMapping mappings = buildMappings(email);

            // Templates are tried in order; the first successful conversion wins
            for (WordprocessingMLPackage template : templates) {
                File file = convert(email, template, mappings, additionalOptions);

                if (file != null) {
                    return file;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }

        return null;
    }

    /**
     * List order is the fallback order: the main template first, the simple template second.
     */
    private List<WordprocessingMLPackage> getDocxTemplates(final AdditionalOptions additionalOptions) throws Exception {
        List<WordprocessingMLPackage> templates = new ArrayList<> ();
        templates.add(getDocxTemplate(additionalOptions));
        templates.add(getSimpleDocxTemplate());

        return templates;
    }

    /**
     * If the configured path names no existing file, the bundled default is loaded from the
     * classpath instead.
     */
    private WordprocessingMLPackage getDocxTemplate(final AdditionalOptions additionalOptions) throws Exception {
        String templatePath = additionalOptions.getMailAsPdfTemplatePath();
        File templateFile = new File(templatePath);

        if (templateFile.exists()) {
            return getTemplate(templateFile);
        }

        return getTemplate(new ClassPathResource(DEFAULT_TEMPLATE_PATH));
    }

    private WordprocessingMLPackage getTemplate(final File templateFile) throws Exception {
        return prepareTemplate(WordprocessingMLPackage.load(templateFile));
    }

    /**
     * The project's own variable preparation runs before docx4j's VariablePrepare.prepare. That
     * step joins runs that Word split apart, so a placeholder such as ${contents} sits in a single
     * text node; the XPath in buildContentsNodesXpath relies on this.
     */
    private WordprocessingMLPackage prepareTemplate(final WordprocessingMLPackage template) throws Exception {
        prepareVariables(template.getMainDocumentPart());

        VariablePrepare.prepare(template);

        return template;
    }

    /**
     * Generic so that any XPath-aware docx4j part can be passed; here only the main document part
     * is.
     */
    private <T> void prepareVariables(final JaxbXmlPartXPathAware<T> element) {
        VariablesPreparator variablesPreparator = new VariablesPreparatorImpl();
        variablesPreparator.prepare(element);
    }

    private WordprocessingMLPackage getTemplate(final ClassPathResource resource) throws Exception {
        return prepareTemplate(WordprocessingMLPackage.load(resource.getInputStream()));
    }

    private WordprocessingMLPackage getSimpleDocxTemplate() throws Exception {
        return getTemplate(new ClassPathResource(DEFAULT_SIMPLE_TEMPLATE_PATH));
    }

    private Email buildEmail(final Message message) throws MessagingException, IOException {
        EmailBuilder emailBuilder = new EmailBuilderImpl();
        return emailBuilder.build(message);
    }

    /**
     * Every text value is XML-escaped because it ends up inside WordprocessingML. The dates skip
     * escaping because EmailBuilderImpl formats them from digits, dashes, colons and a space, or
     * as "". CONTENTS receives the plain-text body as well, while setXhtmlContents removes that
     * placeholder paragraph whenever an HTML part exists. Attachments are rendered twice: inline
     * with "; " and as a list separated by Word line breaks.
     */
    private EmailToPdfMapping buildMappings(final Email email) throws MessagingException, IOException {
        EmailToPdfMapping emailToPdfMapping = new EmailToPdfMapping();

        emailToPdfMapping.addValue(SUBJECT, formatValueForXml(email.getSubject()));
        emailToPdfMapping.addValue(FROM, formatValueForXml(email.getFrom()));
        emailToPdfMapping.addValue(TO, formatValueForXml(email.getTo()));
        emailToPdfMapping.addValue(CC, formatValueForXml(email.getCc()));
        emailToPdfMapping.addValue(BCC, formatValueForXml(email.getBcc()));
        emailToPdfMapping.addValue(RECIPIENTS, formatValueForXml(email.getRecipients()));
        emailToPdfMapping.addValue(SENT_DATE, email.getSentDate());
        emailToPdfMapping.addValue(RECEIVED_DATE, email.getReceivedDate());
        emailToPdfMapping.addValue(SIMPLE_CONTENTS, formatContentsForXml(email.getSimpleContents()));
        emailToPdfMapping.addValue(CONTENTS, formatContentsForXml(email.getSimpleContents()));
        emailToPdfMapping.addValue(ATTACHMENTS, joinValuesForXml(email.getAttachments(), JOINER));
        emailToPdfMapping.addValue(ATTACHMENTS_LIST, joinValuesForXml(email.getAttachments(), NEW_LINE));

        return emailToPdfMapping;
    }

    /**
     * commons-lang3 escapeXml turns "A & B" into "A &amp; B"; null stays null.
     */
    private String formatValueForXml(final String value) {
        return StringEscapeUtils.escapeXml(value);
    }

    /**
     * Each element's toString is escaped before joining but the separator is not, so NEW_LINE
     * keeps working as markup. A null iterable gives null, and a null element joins as an empty
     * entry. Two attachments joined with "; " give "x; y".
     */
    private String joinValuesForXml(final Iterable<?> values, final String separator) {
        if (values == null) {
            return null;
        }

        List<String> formattedValues = new ArrayList<>();

        for (Object value : values) {
            formattedValues.add(formatValueForXml(value == null ? null : value.toString()));
        }

        return StringUtils.join(formattedValues, separator);
    }

    /**
     * Escaping runs first so the inserted break markup is not itself escaped. Carriage returns are
     * dropped so that CRLF yields one break: "a\r\nb" becomes "a", then NEW_LINE, then "b".
     */
    private String formatContentsForXml(final String value) {
        String formattedValue = formatValueForXml(value);

        formattedValue = StringUtils.replace(formattedValue, "\r", "");
        formattedValue = StringUtils.replace(formattedValue, "\n", NEW_LINE);

        return formattedValue;
    }

    /**
     * Catches everything and returns null so the caller moves on to the next template.
     * fillContents modifies the template in place.
     */
    private File convert(final Email email, final WordprocessingMLPackage template, final EmailToPdfMapping emailToPdfMapping,
            final AdditionalOptions additionalOptions) {
        try {
            fillContents(email, template, additionalOptions);

            return convertTemplateToPdf(template, emailToPdfMapping, additionalOptions);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private void fillContents(final Email email, final WordprocessingMLPackage template,
            final AdditionalOptions additionalOptions) throws Exception {
        setXhtmlContents(email, template, additionalOptions);
    }

    /**
     * Does nothing unless the email has a non-attachment text/html part and the template holds at
     * least one paragraph containing ${contents}. In that case the HTML, with its inline images
     * embedded, is imported through docx4j's XHTML importer and spliced in place of each such
     * paragraph.
     */
    private void setXhtmlContents(final Email email, final WordprocessingMLPackage template,
            final AdditionalOptions additionalOptions) throws Exception {
        EmailPart htmlEmailPart = getHtmlPart(email);
        List<Object> contentsNodes = getContentsNodes(template);

        if (htmlEmailPart != null && CollectionUtils.isNotEmpty(contentsNodes)) {
            String html = extractHtmlFromPart(htmlEmailPart, additionalOptions);

            List<EmailPart> imageParts = getImagePart(email);

            // Replace cid: references with inline data URIs
            for (EmailPart imagePart : imageParts) {
                // Each image stream is read fully here, and its data URI replaces every occurrence
                // of the image's cid: reference in the HTML.
                String inlineImage = buildInlineImage(imagePart, additionalOptions);
                String cid = buildCid(imagePart);
                html = StringUtils.replace(html, cid, inlineImage);
            }

            XHTMLImporter xhtmlImporter = new XHTMLImporterImpl(template);
            List<Object> list = xhtmlImporter.convert(html, null);

            // If the import yields nothing, the placeholder paragraphs stay in place.
            if (CollectionUtils.isNotEmpty(list)) {
                // Replace each placeholder paragraph with the imported content
                for (Object contentsNode : contentsNodes) {
                    if (contentsNode instanceof P) {
                        P p = (P) contentsNode;
                        // A paragraph's parent may be a docx4j ContentAccessor or a plain List,
                        // and both are handled the same way.
                        Object parentObj = p.getParent();

                        if (parentObj instanceof ContentAccessor) {
                            ContentAccessor parent = (ContentAccessor) parentObj;
                            int index = parent.getContent().indexOf(contentsNode);

                            // Removing first and then inserting at an increasing index keeps the
                            // imported objects in order where the placeholder was: a placeholder
                            // at index 3 with two imported objects leaves them at indexes 3 and 4.
                            parent.getContent().remove(index);

                            for (Object object : list) {
                                parent.getContent().add(index, object);
                                index++;
                            }
                        } else if (parentObj instanceof List) {
                            @SuppressWarnings("unchecked")
                            List<Object> parent = (List<Object>) parentObj;
                            int index = parent.indexOf(p);

                            parent.remove(index);

                            for (Object object : list) {
                                parent.add(index, object);
                                index++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first non-attachment part whose base type is text/html, ignoring case, with
     * parts in message order; returns null if there is none.
     */
    private EmailPart getHtmlPart(final Email email) {
        if (CollectionUtils.isNotEmpty(email.getParts())) {
            for (EmailPart emailPart : email.getParts()) {
                if (!StringUtils.equalsIgnoreCase(emailPart.getDisposition(), "attachment")
                        && StringUtils.equalsIgnoreCase(emailPart.getContentType(), HTML_CONTENT_TYPE)) {
                    return emailPart;
                }
            }
        }

        return null;
    }

    /**
     * Returns every paragraph matched by the contents XPath, possibly none.
     */
    private List<Object> getContentsNodes(final WordprocessingMLPackage template) throws JAXBException, XPathBinderAssociationIsPartialException {
        String xPath = buildContentsNodesXpath();
        MainDocumentPart mdp = template.getMainDocumentPart();

        return mdp.getJAXBNodesViaXPath(xPath, false);
    }

    /**
     * Yields //w:p[w:r[w:t[contains(text(),'${contents}')]]], so the whole placeholder must sit in
     * one w:t element.
     */
    private String buildContentsNodesXpath() {
        StringBuilder sb = new StringBuilder();

        sb.append("//w:p[w:r[w:t[contains(text(),'${");
        sb.append(CONTENTS.getName());
        sb.append("}')]]]");

        return sb.toString();
    }

    private String extractHtmlFromPart(final EmailPart emailPart, final AdditionalOptions additionalOptions) throws IOException {
        HtmlPartExtractor partExtractor = new HtmlPartExtractorImpl();
        return partExtractor.extract(emailPart, additionalOptions);
    }

    /**
     * Collects non-attachment parts whose type starts with "image". Inline images and images with
     * no disposition both qualify; an image whose disposition is "attachment" in any case is
     * skipped.
     */
    private List<EmailPart> getImagePart(final Email email) {
        List<EmailPart> imageParts = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(email.getParts())) {
            for (EmailPart emailPart : email.getParts()) {
                if (!StringUtils.equalsIgnoreCase(emailPart.getDisposition(), "attachment")
                        && StringUtils.startsWith(emailPart.getContentType(), IMAGE_CONTENT_TYPE_PREFIX)) {
                    imageParts.add(emailPart);
                }
            }
        }

        return imageParts;
    }

    /**
     * If reading throws ArrayIndexOutOfBoundsException, the Workaround call is made with the
     * options' folder, then the stream is fetched and read once more; a second failure propagates.
     * The bytes are Base64-encoded without chunking, so the URI has no line breaks, for example
     * data:image/png;base64,... for a PNG part.
     */
    private String buildInlineImage(final EmailPart emailPart, final AdditionalOptions additionalOptions) throws IOException {
        byte[] bytes = null;

        try {
            bytes = IOUtils.toByteArray(emailPart.getInputStream());
        } catch (ArrayIndexOutOfBoundsException e) {
            Workaround.imapMessageNumberOutOfBounds(additionalOptions.getFolder());

            bytes = IOUtils.toByteArray(emailPart.getInputStream());
        }

        String imageEncoded = new String(Base64.encodeBase64(bytes, false), Charset.forName("UTF-8"));

        StringBuilder image = new StringBuilder();
        image.append("data:");
        image.append(emailPart.getContentType());
        image.append(";base64,");
        image.append(imageEncoded);

        return image.toString();
    }

    /**
     * Builds the reference form used in HTML: content ID "img1@host" gives "cid:img1@host".
     */
    private String buildCid(final EmailPart imagePart) {
        StringBuilder cid = new StringBuilder();
        cid.append("cid:");
        cid.append(imagePart.getContentId());

        return cid.toString();
    }

    /**
     * Null or empty PDF bytes yield null, which makes convert try the next template. Otherwise the
     * bytes are saved with the extension pdf under the configured temporary directory.
     */
    private File convertTemplateToPdf(final WordprocessingMLPackage template, final EmailToPdfMapping emailToPdfMapping,
            final AdditionalOptions additionalOptions) throws IOException {
        byte[] pdf = convertTemplateToPdf(template, emailToPdfMapping, additionalOptions.getMailAsPdfDocxToPdfConverterType());

        if (ArrayUtils.isNotEmpty(pdf)) {
            return PlusEFakturaTools.saveBytesToFile(additionalOptions.getDirPathForTempFile(), FILE_EXTENSION, pdf);
        }

        return null;
    }

    /**
     * The converter type string from the options is passed through unchanged.
     */
    private byte[] convertTemplateToPdf(final WordprocessingMLPackage template, final EmailToPdfMapping emailToPdfMapping, final String docxToPdfConverterType) {
        DocxTemplateToPdfConverter templatePdfGenerator = new DocxTemplateToPdfConverterImpl();
        return templatePdfGenerator.convert(template, emailToPdfMapping, docxToPdfConverterType);
    }

}
