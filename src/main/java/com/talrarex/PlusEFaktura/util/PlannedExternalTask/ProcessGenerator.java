/*
 * Scheduled task that installs or refreshes the Plus E-faktura XPDL workflow package.
 * AddToProcesses checks the given path and copies the file into the XPDL repository through
 * copyFile. It then asks XpdlPackageManager whether the package with id "plusefaktura" exists,
 * loading the copied file if it does not and updating the package if it does. Failures are only
 * logged, and the elapsed time is always logged.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ProcessGenerator extends AbstractAdvancedTask{

    public static Logger log = Logger.getLogger(DocClassGenerator.class);
    /**
     * The same id is used to look up the registered file name in copyFile and to find, load or
     * update the package.
     */
    private static  final String packageId = "plusefaktura";

    @AdvancedTask(name = "AddToProcesses", description = "AddToProcesses_desc",
    cancelable = false, translator=AdvancedTask.Translator.I18NCUSTOM)
    public static void AddToProcesses(@TaskParam(name = "sXPDLPath", description = "sXPDLPath_desc") String sXPDLPath) {

        log.info("**************** AddToProcesses(sXPDLPath="+sXPDLPath+") *****************");

        long startTime = (new java.util.Date()).getTime();

        File file = null;
        org.enhydra.shark.xpdl.elements.Package pack = null;

        try {
            //sprawdzenie poprawnosci wartosci parametrow
            if(sXPDLPath.equalsIgnoreCase("ustaw parametr")){
                throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
            }

            file = new File(sXPDLPath);
            //sprawdzanie, czy plik istnieje
            if(!file.exists()){
                throw new PlusEFakturaException("Plik xpdl modulu Plus E-Faktura nie istnieje w lokalizacji "+sXPDLPath);
            }

            // The source file's own name becomes the repository file name when no name is
            // registered for the package, and it is also the name passed to loadPackage below.
            String packageFileName = file.getName();

            //kopiowanie pliku
            copyFile(sXPDLPath, packageFileName);
            log.info("Wgrano plik xpdl modulu Plus E-Faktura z lokalizacji "+sXPDLPath);

            //czy pakiet plusefaktura istnieje w bazie
            pack = XpdlPackageManager.getInstance().getPackage(packageId);
            if(pack == null){
                //ladowanie pakietu
                log.info("Pakiet nie istnieje - ladowanie pakietu");
                // The package is loaded from the repository copy, not from sXPDLPath; the path
                // joins the repository directory and the source file name.
                XpdlPackageManager.getInstance().loadPackage(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH+
                    File.separator+packageFileName);
                log.info("Zaladowano pakiet modulu Plus E-Faktura");
            }else{
                //odswiezanie
                log.info("Pakiet istnieje - odswiezanie pakietu");
                // An existing package is refreshed by its id only; its repository file has already
                // been replaced by the copy above.
                XpdlPackageManager.getInstance().updatePackage(packageId);
                log.info("Oswiezono pakiet modulu Plus E-Faktura");
            }

        }catch(PlusEFakturaException e) {
            log.warn(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        long stopTime = (new java.util.Date()).getTime();
        log.info("Czas dodawania procesu modulu Plus E-faktura do systemu PlusWorkflow: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }

    /**
     * Kopiowanie pliku
     */
    private static void copyFile(String sXPDLPath, String sPackageFileName) throws Exception{

        // Example: if the package is registered under "pe.xpdl", a source "C:/in/new.xpdl" is
        // written as "pe.xpdl" in the repository; with no registered name it is written as
        // "new.xpdl".
        String xpdlName = XpdlPackageManager.getInstance().getFileNameByPackageId(packageId);
        if(StringUtils.isBlank(xpdlName)){
            xpdlName = sPackageFileName;
        }

        File srcFile = new File(sXPDLPath);

        File destFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH+
                                    File.separator+
                                    xpdlName);

        // commons-io overwrites an existing destination file and throws IOException on failure,
        // which reaches AddToProcesses and is logged there as an error.
        FileUtils.copyFile(srcFile, destFile);
    }
}
