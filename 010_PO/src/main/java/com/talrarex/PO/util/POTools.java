package com.talrarex.PO.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import org.enhydra.shark.Shark;

import com.valdador.pwfl.database.DBUtils;

/** Helpers of the PO module. */
public class POTools {

	/**
	 * The PO XML of the process: the file named by its process definition id (".xml") in the folder that
	 * the engine setting POModuleConfigPath names (default "PO"; a relative folder sits next to the
	 * engine settings file). The file need not exist.
	 */
	public static String getConfFilePath(String processId, HttpServletRequest request) throws Exception {
		String processDefinitionId = "";
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			PreparedStatement statement = connection.prepareStatement("SELECT pd.processdefinitionid FROM processes p "
					+ "JOIN processdefinitions pd ON pd.oid = p.processdefinition WHERE p.id = ?");
			statement.setString(1, processId);
			ResultSet result = statement.executeQuery();
			if (result.next()) {
				processDefinitionId = result.getString(1);
			}
			statement.close();
		} finally {
			DBUtils.closeConnection(connection);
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
