/*
 * Calls the customer's hook methods by reflection when ClassNameWithPackage is set. When it is
 * blank, the analysis yields "true" and the index set is returned unchanged. The class is loaded
 * on every call, and a non-static method gets a fresh instance each time.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the customer's class (setting ClassNameWithPackage), whose methods analyzeMailContent and
 * setMoreIndexesForFile take (Message, Set&lt;String&gt;, File, AdditionalOptions); without one, adding goes on
 * with the indexes as they are.
 */
public class InterfaceExecutor {

	private Object invoke(String method, Message message, Set<String> indexes, File file, AdditionalOptions options)
			throws Exception {
		Class<?> customClass = Class.forName(options.getClassNameWithPackage());
		// getMethod finds only public methods with exactly these parameter types; if none exists,
		// NoSuchMethodException reaches the caller.
		Method m = customClass.getMethod(method, Message.class, Set.class, File.class, AdditionalOptions.class);
		// A static method is invoked with a null receiver; otherwise newInstance needs an
		// accessible no-argument constructor. Exceptions thrown by the hook arrive wrapped in
		// InvocationTargetException.
		return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : customClass.newInstance(),
				message, indexes, file, options);
	}

	public String executeAnalyzeMailContent(Message message, Set<String> indexes, File file, AdditionalOptions options)
			throws Exception {
		if (StringUtils.isBlank(options.getClassNameWithPackage())) {
			return "true";
		}
		// String.valueOf turns a null or Boolean result into text, so a null return becomes
		// "null".
		return String.valueOf(invoke("analyzeMailContent", message, indexes, file, options));
	}

	@SuppressWarnings("unchecked")
	public Set<String> executeSetMoreIndexesForFile(Message message, Set<String> indexes, File file,
			AdditionalOptions options) throws Exception {
		if (StringUtils.isBlank(options.getClassNameWithPackage())) {
			return indexes;
		}
		Set<String> result = (Set<String>) invoke("setMoreIndexesForFile", message, indexes, file, options);
		// A null result keeps the input set.
		return result == null ? indexes : result;
	}
}
