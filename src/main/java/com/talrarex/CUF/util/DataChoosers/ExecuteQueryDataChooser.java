/*
 * Loads a named SQL text from pm_cuf_queries and turns each ":name" placeholder into a JDBC "?",
 * recording the names in the order they appear. It then binds each placeholder to the criterion of
 * the same name, appends paging, and returns the rows as column-label maps through
 * InternalDataBase.rows. Any exception is logged and ends the call with whatever rows were
 * gathered, which is none unless the final addAll completed. The connection is closed in finally
 * on every path, including the early return.
 */
package com.talrarex.CUF.util.DataChoosers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.database.DBManagement;

/**
 * Data chooser over the named queries stored in the table pm_cuf_queries (name, query). The custom key
 * "NameForQuery" names the query; each ":name" in its text is bound to the criterion of that name.
 */
public class ExecuteQueryDataChooser {
    private static final Logger log = Logger.getLogger(ExecuteQueryDataChooser.class);
    /**
     * The lookbehind skips a colon that follows another colon, so in "d::date" neither colon
     * starts a parameter. In "id = :id and d::date" only "id" is found.
     */
    private static final Pattern PARAMETER = Pattern.compile("(?<!:):(\\w+)");

    public List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty,
            String sOrder, Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        Connection con = null;
        try {
            con = DBManagement.ConnectToDB();
            PreparedStatement ps = con.prepareStatement("select query from pm_cuf_queries where name = ?");
            ps.setString(1, mCustomKeys.get("NameForQuery"));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                log.error("Brak zapytania " + mCustomKeys.get("NameForQuery"));
                // An unknown query name gives an empty list, not an exception.
                return results;
            }
            // Placeholders are collected in order of appearance, and a repeated name is recorded
            // once per use. For example, "a = :x or b = :x" yields the names [x, x] and the SQL "a
            // = ? or b = ?".
            Matcher m = PARAMETER.matcher(rs.getString(1));
            List<String> names = new ArrayList<String>();
            StringBuffer sql = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(sql, "?");
            }
            m.appendTail(sql);
            // The paging clause is appended to the stored text, so that text must end where an
            // OFFSET/LIMIT clause can legally follow.
            ps = con.prepareStatement(sql + " offset ? limit ?");
            for (int i = 0; i < names.size(); i++) {
                // A name with no criterion gets null from the map and is bound as null.
                ps.setString(i + 1, mCriteria.get(names.get(i)));
            }
            // The paging values are numbered after the named ones. With two names, offset is
            // parameter 3 and limit is parameter 4.
            ps.setInt(names.size() + 1, nStartItem);
            ps.setInt(names.size() + 2, nLimit);
            results.addAll(InternalDataBase.rows(ps.executeQuery()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            DBManagement.CloseConnection(con);
        }
        return results;
    }
}
