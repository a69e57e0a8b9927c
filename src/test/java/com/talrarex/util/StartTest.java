package com.talrarex.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.talrarex.test.TestApplication;

/** S1: the application starts from the real web.xml and every configure step succeeds. */
public class StartTest {

    @Test
    public void startConfiguresThePlatform() throws Exception {
        TestApplication.start();
        assertTrue(PlusWorkflow.isSystemConfigured());
    }
}
