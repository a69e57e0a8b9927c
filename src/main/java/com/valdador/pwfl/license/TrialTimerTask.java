package com.valdador.pwfl.license;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/** The licence timer's check: reads the licence anew and warns while the system runs without one. */
public class TrialTimerTask extends TimerTask {
    private static Logger logger = Logger.getLogger(TrialTimerTask.class);

    @Override
    public void run() {
        if (!LicenseAccessor.reload().isLicensed()) {
            logger.warn("Brak waznej licencji: system dziala w wersji probnej");
        }
    }
}
