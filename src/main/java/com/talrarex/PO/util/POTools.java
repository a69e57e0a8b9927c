package com.talrarex.PO.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

import com.talrarex.util.SharkFunctions;

/** Helpers of the PO module. */
public class POTools {

	/**
	 * The PO XML of the process: the file named by its process definition id (".xml") in the folder that
	 * the engine setting POModuleConfigPath names (default "PO"; a relative folder sits next to the
	 * engine settings file). The file need not exist.
	 */
	public static String getConfFilePath(String processId, HttpServletRequest request) throws Exception {
		String processDefinitionId;
		SharkTransaction st = Shark.getInstance().createTransaction();
		try {
			processDefinitionId = SharkFunctions.getProcessDefId(st, processId);
		} finally {
			st.release();
		}
		File folder = new File(Shark.getInstance().getProperties().getProperty("POModuleConfigPath", "PO"));
		if (!folder.isAbsolute()) {
			File config = new File(request.getServletContext().getRealPath(
					"/" + request.getServletContext().getInitParameter("Shark_Conf")));
			folder = new File(config.getParentFile(), folder.getPath());
		}
		return new File(folder, processDefinitionId + ".xml").getAbsolutePath();
	}
}
