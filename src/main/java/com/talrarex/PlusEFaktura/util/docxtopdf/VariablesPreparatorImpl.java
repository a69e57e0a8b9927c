/*
 * Finds every w:proofErr mark in a part by XPath and removes it from its parent's content list, so
 * these marks no longer split the text of a field before replacement. Any failure is logged as a
 * warning, and marks removed before it stay removed.
 */
package com.talrarex.PlusEFaktura.util.docxtopdf;

import java.util.List;

import org.apache.log4j.Logger;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.parts.JaxbXmlPartXPathAware;
import org.docx4j.wml.ContentAccessor;

/** Removes the spelling and grammar marks that split a ${name} field between runs. */
public class VariablesPreparatorImpl implements VariablesPreparator {

	public static Logger log = Logger.getLogger(VariablesPreparatorImpl.class);

	public <T> void prepare(JaxbXmlPartXPathAware<T> part) {
		try {
			List<Object> marks = part.getJAXBNodesViaXPath("//w:proofErr", false);
			for (Object mark : marks) {
				Object parent = ((org.docx4j.wml.ProofErr) XmlUtils.unwrap(mark)).getParent();
				// A mark is removed only when its parent exposes a content list.
				if (parent instanceof ContentAccessor) {
					((ContentAccessor) parent).getContent().remove(mark);
				}
			}
		} catch (Exception e) {
			log.warn("Nie udalo sie przygotowac zmiennych szablonu: " + e.getMessage());
		}
	}
}
