package com.talrarex.struts.action;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

/** The document classes shown on the classes' screens. */
public class DocClassesAction {

	/** All document classes, in their order. */
	public List<DocumentClass> GetDocClasses(HttpServletRequest request, String userName) {
		return ServiceFactory.getDocumentClassService().getDocumentClasses();
	}
}
