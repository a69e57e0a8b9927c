package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

/** A data chooser of a form: the rows matching the criteria, a page at a time, and their number. */
public interface DataChooser {

    int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys);

    List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
            Map<String, String> mCriteria, Map<String, String> mCustomKeys);
}
