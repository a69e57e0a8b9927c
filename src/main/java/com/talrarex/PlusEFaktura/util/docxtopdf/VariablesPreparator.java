package com.talrarex.PlusEFaktura.util.docxtopdf;

import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;

/** Readies a part of a DOCX template for the replacement of its ${name} fields. */
public interface VariablesPreparator {

	<T> void prepare(JaxbXmlPartXPathAware<T> part);
}
