/*
 * Builds and binds SQL fragments for the per-class index tables. Index type strings map to
 * IndexType and from there to Hibernate types. buildIdxWhereQuery writes one named placeholder per
 * index id, and setIdxParams must then be called with the same map so that each placeholder gets a
 * value of the matching type.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

/** SQL of the index tables pm_idx000&lt;classId&gt;: an index is the column idx000&lt;indexId&gt;, bound as :idx000&lt;indexId&gt;. */
public class DocumentIndexQueryUtils {

    public static Type getIndexType(String type) {
        return getIndexType(IndexType.of(type));
    }

    private static Type getIndexType(IndexType type) {
        // STRING falls to the default branch, which is also how list indexes are bound.
        switch (type) {
        case LONG:
            return StandardBasicTypes.LONG;
        case DOUBLE:
            return StandardBasicTypes.DOUBLE;
        case DATE:
            return StandardBasicTypes.DATE;
        default:
            return StandardBasicTypes.STRING;
        }
    }

    /**
     * Keyed by index id, so setIdxParams can look up each value's type by the same ids used in the
     * query.
     */
    public static Map<Long, IndexType> getIndexTypeMap(Set<DocumentClassIndex> indexes) {
        Map<Long, IndexType> types = new HashMap<Long, IndexType>();
        for (DocumentClassIndex index : indexes) {
            types.put(index.getId(), IndexType.of(index.getType()));
        }
        return types;
    }

    /** "idx000&lt;id&gt;=:idx000&lt;id&gt;" for each index, joined by the separator ("," for a set list, " and " for a condition). */
    public static String buildIdxWhereQuery(Map<Long, Object> indexes, String separator) {
        List<String> parts = new ArrayList<String>();
        // For example, ids 3 and 5 with " and " give idx0003=:idx0003 and idx0005=:idx0005.
        for (Long id : indexes.keySet()) {
            parts.add("idx000" + id + "=:idx000" + id);
        }
        return StringUtils.join(parts, separator);
    }

    public static void setIdxParams(SQLQuery sql, Map<Long, Object> indexes, Map<Long, IndexType> indexTypes) {
        for (Map.Entry<Long, Object> index : indexes.entrySet()) {
            IndexType type = indexTypes.get(index.getKey());
            Object value = index.getValue();
            // Numbers are converted to the index's type: an Integer 42 becomes 42L for a LONG
            // index and 42.0 for a DOUBLE index, while other values pass unchanged.
            if (value instanceof Number && type == IndexType.LONG) {
                value = ((Number) value).longValue();
            } else if (value instanceof Number && type == IndexType.DOUBLE) {
                value = ((Number) value).doubleValue();
            }
            // An id with no known type is bound as a string.
            sql.setParameter("idx000" + index.getKey(), value, getIndexType(type == null ? IndexType.STRING : type));
        }
    }
}
