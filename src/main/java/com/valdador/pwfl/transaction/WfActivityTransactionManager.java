package com.valdador.pwfl.transaction;

import org.springframework.stereotype.Component;

/** The transactions of work done for a workflow activity; the file service holds one. */
@Component
public class WfActivityTransactionManager {
}
