package com.talrarex.util;

import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;

/** S1: the application starts from the real web.xml and configures the platform. */
public class StartTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void startConfiguresThePlatform() {
        assertNotNull(SpringContext.getInstance());
    }
}
