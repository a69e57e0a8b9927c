package com.talrarex.test;

import java.net.ServerSocket;

import org.enhydra.shark.Shark;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Outgoing mail of a test run: the application's SMTP port is a free local one, set through the
 * DefaultMailMessageHandler.SMTPPortNo system property before the application starts; tests run GreenMail on it.
 */
public final class TestMail {

    private TestMail() {
    }

    /** Starts the application (choosing the SMTP port first if it is not chosen yet) and gives its SMTP port. */
    public static synchronized int startApplication() throws Exception {
        if (System.getProperty("DefaultMailMessageHandler.SMTPPortNo") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(socket.getLocalPort()));
            }
        }
        TestApplication.start();
        return Integer.parseInt(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo"));
    }

    public static GreenMail startSmtpServer(int port) {
        GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        return greenMail;
    }
}
