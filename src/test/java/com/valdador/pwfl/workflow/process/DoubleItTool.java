package com.valdador.pwfl.workflow.process;

import java.util.Collections;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

import com.talrarex.CUF.util.extension.SharkClientFunctions;

/** A tool of the test package engine_test: result = 2 * number, and a note written through the transaction. */
public class DoubleItTool {

    public static void execute(AppParameter processId, AppParameter transaction, AppParameter number,
            AppParameter result) throws Exception {
        result.the_value = 2 * (Long) number.the_value;
        SharkClientFunctions.setProcessContextMap((SharkTransaction) transaction.the_value,
                (String) processId.the_value, Collections.singletonMap("note", "doubled in " + processId.the_value));
    }
}
