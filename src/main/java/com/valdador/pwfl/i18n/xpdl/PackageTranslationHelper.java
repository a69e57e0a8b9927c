package com.valdador.pwfl.i18n.xpdl;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class PackageTranslationHelper {

	/**
	 * Translates a role name for the current locale.
	 *
	 * @param packageId
	 *            - The package id
	 * @param processDefId
	 *            - The process definition identifier
	 * @param roleId
	 *            - The role id
	 * @return The translated name of the role; for a process-level role the
	 *         package-level translation is used as fallback
	 */
	public static String getRoleName(String packageId, String processDefId, String roleId) {

		// The translator is built per call from the locale of the current thread, so a change of
		// locale between calls takes effect at once.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());

		if (StringUtils.isNotBlank(processDefId)) {
			// Two keys are passed: the process-scoped participant key first, then the
			// package-scoped one, so a role declared at package level still resolves when the
			// process has no translation of its own.
			return xpdl.getString(
					XpdlKey.forPackage(packageId).forProcess(processDefId).forParticipant(roleId).getKey(),
					XpdlKey.forPackage(packageId).forParticipant(roleId).getKey());
		} else {
			// Without a process id only the package-scoped participant key can be built, so no
			// fallback is passed.
			return xpdl.getString(XpdlKey.forPackage(packageId).forParticipant(roleId).getKey());
		}
	}

	/**
	 * Translates a process name for the current locale.
	 *
	 * @param packageId
	 *            - The package id
	 * @param processDefId
	 *            - The process definition identifier
	 * @return The translated name of the process, or null when the process
	 *         definition identifier is blank
	 */
	public static String getProcessName(String packageId, String processDefId) {

		// A blank id returns null before any translator is created or any key is built.
		if (StringUtils.isBlank(processDefId))
			return null;

		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		return xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefId).getKey());
	}

	/**
	 * Translates a package name for the current locale.
	 *
	 * @param packageId
	 *            - The package id
	 * @return The translated name of the package, or null when the package id
	 *         is blank
	 */
	public static String getPackageName(String packageId) {

		if (StringUtils.isBlank(packageId))
			return null;

		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		return xpdl.getString(XpdlKey.forPackage(packageId).getKey());
	}
}
