/*
 * Scheduled tasks that install, renew and delete the Plus E-faktura module license. SetLicense
 * checks both paths, stops if the target zip already exists or a license is already recorded, then
 * has LicenseManagement pack the XML into the zip. It then saves a License record with the zip
 * path and the time it was added, updates that record's checksum and deletes the source XML.
 * RenewLicense and DeleteLicense hand all their work to LicenseManagement. All three catch any
 * Exception and only log it, and each logs its elapsed time whether or not it failed.
 */
package com.talrarex.PlusEFaktura.util.PlannedExternalTask;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.license.LicenseManagement;
import com.talrarex.PlusEFaktura.util.license.LicenseManager;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LicenseAdministration extends AbstractAdvancedTask {

    public static Logger log = Logger.getLogger(LicenseAdministration.class);
    /**
     * A named logger separate from the class logger; in this class only RenewLicense writes to it,
     * recording the start, the duration and the end of renewal.
     */
    public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");

    @AdvancedTask(name = "SetLicense",
            description = "SetLicense_desc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void SetLicense(@TaskParam(name = "sXmlFilePath",
            description = "sXmlFilePath_desc") String sXmlFilePath,
            @TaskParam(name = "sZipFilePath",
            description = "sZipFilePath_desc") String sZipFilePath) {

        log.info("************ SetLicense(sXmlFilePath=" + sXmlFilePath + ", sZipFilePath=" + sZipFilePath + ") ************");
        // The start time is read before any validation and the stop time after the try/catch, so
        // the logged duration also covers runs that fail early.
        long startTime = (new java.util.Date()).getTime();

        File inFile = null;
        File outFile = null;
        String xmlFileName = "";
        boolean licenseFound = false;
        License license = null;

        try {

            // Blank means null, empty or whitespace only, so this check must come before the
            // equalsIgnoreCase calls below, which would throw on a null path.
            if(StringUtils.isBlank(sZipFilePath) || StringUtils.isBlank(sXmlFilePath)){
                throw new PlusEFakturaException("Wartosci zadania zaplanowanego maja niepoprawne wartosci - sa puste");
            }

            // A parameter equal to the literal "ustaw parametr", in any letter case, is rejected
            // with a request to set the task parameters.
            if(sXmlFilePath.equalsIgnoreCase("ustaw parametr") || sZipFilePath.equalsIgnoreCase("ustaw parametr")){
                throw new PlusEFakturaException("Ustaw parametry zadania zaplanowanego");
            }

            //zmiana backslashy na slashe w sciezkach do plikow
            sXmlFilePath = PlusEFakturaTools.convertBackslashesToSlashes(sXmlFilePath);
            sZipFilePath = PlusEFakturaTools.convertBackslashesToSlashes(sZipFilePath);

            inFile = new File(sXmlFilePath);
            //sprawdzanie, czy plik xml z licencja istnieje
            if(inFile == null || !inFile.exists()){
                throw new PlusEFakturaException("Plik licencyjny modulu Plus E-faktura nie istnieje w lokalizacji "+sXmlFilePath);
            }

            // The name comes from the File, so only the last path segment is checked for the
            // extension.
            xmlFileName = inFile.getName();
            if(StringUtils.isBlank(xmlFileName)){
                throw new PlusEFakturaException("Brak nazwy pliku XML w lokzalizacji "+sXmlFilePath);
            }            

            //sprawdzanie, czy plik xml ma dobre rozszerzenie
            int lastDotPos =  inFile.getName().lastIndexOf(".");
            //pobierz rozszerzenie pliku
            String ext = xmlFileName.substring(lastDotPos+1, xmlFileName.length());
            // Example: "license.xml" gives lastDotPos 7 and ext "xml"; a name with no dot gives
            // lastDotPos -1, so ext becomes the whole name.
            if(ext == null || !ext.equalsIgnoreCase("xml")){
                throw new PlusEFakturaException("Plik licencyjny nie ma wymaganego rozszerzenia .xml");
            }

            //sprawdzanie, czy plik docelowy zip z licencja ma dobre rozszerzenie
            lastDotPos =  sZipFilePath.lastIndexOf(".");
            //pobierz rozszerzenie pliku
            ext = sZipFilePath.substring(lastDotPos+1, sZipFilePath.length());
            // The same extension rule is applied to the whole zip path string; "C:/lic/out.ZIP"
            // gives "ZIP", which passes because the comparison ignores case.
            if(ext == null || !ext.equalsIgnoreCase("zip")){
                throw new PlusEFakturaException("Plik docelowy nie posiada wymaganego rozszerzenia .zip");
            }
            
            // This runs after the paths are validated but before anything is written, so if it
            // throws there is still no zip and no database record.
            LicenseManagement.checkFakeLicenseWhenAdding(sXmlFilePath);

            outFile = new File(sZipFilePath);

            //sprawdzanie, czy plik zip juz istnieje
            if(outFile.exists()){
                // An existing archive is never overwritten, and this check comes before the
                // database lookup for an existing license.
                throw new PlusEFakturaException("Archiwum zip z plikiem licencyjnym istnieje juz w lokzalizacji "+sZipFilePath);
            }

            //sprawdzanie, czy licencja juz istnieje w bazie
            licenseFound = LicenseManager.doesLicenseExist();
            if(licenseFound){
                throw new PlusEFakturaException("Modul Plus E-faktura posiada juz wgrana licencje");
            }

            //szyfrowanie pliku licencji i zapis do wskazanego pliku zip
            LicenseManagement.zipLicense(inFile, outFile);

            // Checked after zipLicense so that a call that returns without producing the archive
            // does not lead to a database record pointing at a missing file.
            if(!outFile.exists()){
                throw new PlusEFakturaException("Archiwum zip z plikiem licencyjnym nie zostalo poprawnie utworzone w lokzalizacji "+sZipFilePath);
            }
            log.info("Utworzono zaszyfrowany plik licencyjny w lokalizacji "+sZipFilePath);

            //dodawanie sciezki do licencji w bazie danych
            license = new License();
            license.setPath(sZipFilePath);
            // The addition date is the current time at the moment the record is built.
            license.setDateOfAddition(Calendar.getInstance().getTime());
            // From this point a later failure, in the checksum step or the XML deletion, does not
            // remove the saved record or the zip; the license stays installed.
            LicenseManager.save(license);
            log.info("Dodano sciezke do licencji w bazie danych");

            //obliczanie sumy kontrolnej dla pliku licencyjnego w archiwum zip
            LicenseManagement.updateChecksumForLicense(license);         

            //usuwanie pliku xml z licencja
            if(inFile != null && inFile.exists()){
                // This runs only after the record and checksum are in place; if deletion fails,
                // the exception is only logged as a warning and the XML must be removed by hand,
                // as the message says.
                boolean xmlDeleted = inFile.delete();
                if(!xmlDeleted){
                    throw new PlusEFakturaException("Uwaga! Plik licencyjny xml z lokalizacji "+sXmlFilePath+" nie zostal usuniety. Usun go recznie");
                }
                log.info("Plik licencyjny xml z lokalizacji "+sXmlFilePath+" usuniety poprawnie");
            }

        }catch(PlusEFakturaException e) {
            // Validation failures raised in this method are logged as warnings without a stack
            // trace; nothing is rethrown, so the task returns normally.
            log.warn(e.getMessage());
        }catch(LicenseException e) {
            log.warn(e.getMessage());
        }catch (Exception e) {
            // Any other exception is logged with its stack trace and is also not rethrown.
            log.error(e.getMessage(), e);
        }

        long stopTime = (new java.util.Date()).getTime();
        log.info("Czas trwania procesu ustawiania licencji modulu Plus E-faktura: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }

    @AdvancedTask(name = "RenewLicense",
            description = "RenewLicense_desc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void RenewLicense() {

        log.info("************ RenewLicense() ************");

        // The start is written to the client log before timing begins, and the end message follows
        // the duration.
        clientLog.info("Proces weryfikacji i odnawiania licencji rozpoczety");
        
        long startTime = (new java.util.Date()).getTime();

        try {

            // Any failure during renewal is caught below, so both logs still record the duration
            // and the client log still gets the end message.
            LicenseManagement.renew();
            
        }catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        long stopTime = (new java.util.Date()).getTime();
        String durationTime = PlusEFakturaTools.moduleDuration(stopTime - startTime);
        log.info("Czas trwania procesu odnawiania licencji modulu Plus E-faktura: " + durationTime);
        clientLog.info("Czas trwania procesu odnawiania licencji modulu Plus E-faktura: " + durationTime);
        clientLog.info("Proces weryfikacji i odnawiania licencji zakonczony");
    }

    @AdvancedTask(name = "DeleteLicense",
            description = "DeleteLicense_desc",
            cancelable = false,
            translator = AdvancedTask.Translator.I18NCUSTOM)
    public static void DeleteLicense() {

        log.info("************ DeleteLicense() ************");

        long startTime = (new java.util.Date()).getTime();

        try {

            // Any failure here is caught and logged, and the duration is still logged afterwards.
            LicenseManagement.delete();

        }catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        long stopTime = (new java.util.Date()).getTime();
        log.info("Czas trwania procesu usuwania licencji modulu Plus E-faktura: "+PlusEFakturaTools.moduleDuration(stopTime-startTime));
    }
}
