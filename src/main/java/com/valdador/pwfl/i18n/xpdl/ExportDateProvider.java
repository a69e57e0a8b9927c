/*
 * Fills export dates into package versions and reports the latest export date.
 */
package com.valdador.pwfl.i18n.xpdl;

import java.util.Date;
import java.util.List;

public interface ExportDateProvider {
	void fillExportDateData(List<PackageVersion> versions);
	
	Date getLatestExportDate();
}
