/*
 * Starts and stops the application's shared runtime services through static state guarded by
 * synchronized methods. configure runs once per JVM. It sets up the database dialect and native
 * layer, the license, the activity acceptance pool and the scheduled tasks, then starts background
 * Timers for license checks, Lucene index optimization, deadline notifications, document
 * expiration and mail sending. After that it reads the separator settings, resolves the XPDL
 * repository and bundle paths, and loads the translations. Each Timer is kept in timers so that
 * shutdown can cancel them together with the pool and the scheduled tasks. Any failure during
 * configure is rethrown as Error.
 */
package com.talrarex.util;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.email.MailClientBufferedSender;
import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.AbstractI18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.TrialTimerTask;
import com.valdador.pwfl.util.GlobalParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public abstract class PlusWorkflow {
    private static Logger logger = Logger.getLogger(PlusWorkflow.class);

    
    /**
     * Set to true partway through configure, not at its end. A later step that throws still leaves
     * it true, so a second configure call only logs.
     */
    private static boolean systemConfigured = false;
    /**
     * True only while configure's try block runs; the finally block resets it even when configure
     * fails.
     */
    private static boolean systemInitializing = false;
    private static boolean systemShutdown = false;

    /**
     * Every Timer created here is added to this list before it is scheduled, so shutdown can
     * cancel it.
     */
    private static final List<Timer> timers = new ArrayList<Timer>(5);
    /**
     * The default '.' is kept when the DecimalSeparator property is missing or empty.
     */
    public static char decimalSeparator='.';
    public static String formNoEditSeparator="";
    public static String basePath;
    public static final synchronized void configure(ServletContext servletContext) {
        // The check and the whole setup run under the class lock, so a concurrent caller waits and
        // then finds the flag set.
        if (!systemConfigured) {
            logger.info("Rozpoczynam konfigurację systemu PlusWorkflow...");
            systemInitializing = true;      
            
            
            GlobalParams.setServletContext(servletContext);
            
            try {
            	logger.info("Ustawienie dialectu hibernate");
                // Steps run in this order. A throw at any step skips the rest and reaches the
                // catch below.
                NativeSqlUtils.setDialect(HibernateUtil.getDialect());
                
                logger.info("Inicjuję natywne mechanizmy bazy danych...");
                NativeDatabase.getImplementation();
                
                logger.info("Wczytuję licencję systemu...");
                LicenseAccessor.getInstance();
                
                logger.info("Konfiguruję pulę wątków akceptacji zadań");
                WfActivityManager.prepareActivityAcceptancePool();
                
                logger.info("Tworzę zadania zaplanowane...");
                ScheduledTasksManager.getInstance().init();
                
                logger.info("Tworzę timer odpowiedzialny za sprawdzanie danych licencyjnych...");
                createLicenseTimer();
                logger.info("Tworzę timer odpowiedzialny za optymalizację indeksów silnika Apache Lucene...");
                createLuceneIndexTimer();

                String activateDeadlineNotifications = 
                		Shark.getInstance().getProperties().getProperty("ActivateDeadlineNotifications");
                
                // Notifications are on when the property is blank or equals "true" in any letter
                // case. Boolean.parseBoolean gives false for anything else, so "yes" turns them
                // off.
                if (StringUtils.isBlank(activateDeadlineNotifications) ||
                	Boolean.parseBoolean(activateDeadlineNotifications)) {
                	logger.info("Tworzę timer odpowiedzialny za okresowe wysyłanie powiadomień...");
                	createNotificationsTimer();
                }
                logger.info(" Tworzę timer odpowiedzialny za sprawdzanie ważności dokumentów");
                createDocExpirationTimer();
                
                logger.info(" Tworzę timer odpowiedzialny za okresowe wysylanie maili");
                createMailSenderTimer();               
                String sDecimalSeparator = Shark.getInstance().getProperties().getProperty("DecimalSeparator");
                if(!Tools.isNullOrEmpty(sDecimalSeparator))
                	decimalSeparator=sDecimalSeparator.charAt(0);
                logger.info("DecimalSeparator:"+decimalSeparator);
                
                formNoEditSeparator = Shark.getInstance().getProperties().getProperty("FormNoEditSeparator");
                if(Tools.isNullOrEmpty(formNoEditSeparator)){
                	formNoEditSeparator="";
                } else {
                	// The pattern matches each double-quote character, so a value of "\" | \""
                	// becomes " | ".
                	formNoEditSeparator = formNoEditSeparator.replaceAll("(\")", "");
                }
                
                logger.info("formNoEditSeparator:"+formNoEditSeparator);
                                              
                systemConfigured = true;
                
                logger.info("Zmieniam zadania przetwarzane na błędne...");
                ActivityStatusManagerExtended.restoreProcessingTasks();
                
                logger.info("Usuwam locki na klasach dokumentów...");
                IndexFiles.deleteAllLockFile();
                
                logger.debug("Odczytuje ścieżki wszystkich załadowanych pakietów...");
                File xpdl = new File(XpdlPackageManager.XPDL_REPOSITORY_PATH);
                // An absolute repository path is used as it is.
                if (xpdl.isAbsolute()) {
                    XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = xpdl.getAbsolutePath();
                } else {
                    // Relative repository paths are resolved against the Shark configuration directory
                    File config = new File(servletContext.getInitParameter("Shark_Conf"));
                    if (!config.isAbsolute()) {
                        // A relative Shark_Conf is taken as a path inside the web application and
                        // mapped to disk with getRealPath.
                        config = new File(servletContext.getRealPath("/" + config.getPath()));
                    }
                    // Example: with Shark_Conf "WEB-INF/conf/Shark.conf" and repository
                    // "repository/xpdl", the result is the webapp root followed by
                    // /WEB-INF/conf/repository/xpdl.
                    File xpdlRepositoryDir = new File(config.getParentFile().getAbsolutePath() + File.separatorChar + xpdl.getPath());
                    XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH = xpdlRepositoryDir.getAbsolutePath();
                }
                
                // The webapp root on disk; it is shared with XpdlTools and is the default base for
                // the XPDL bundle path.
                basePath = servletContext.getRealPath("");
                XpdlTools.basePath = basePath;

                String pathToXpdlBundle = Shark.getInstance().getProperties().getProperty("PATH_TO_XPDL_BUNDLE",	basePath+"/bundles/xpdl");
				I18Nxpdl.initialize(pathToXpdlBundle);

                // This property has no default, so a missing property passes null to
                // I18NCustom.initialize.
                String pathToCustomBundle = Shark.getInstance().getProperties().getProperty("PATH_TO_CUSTOM_BUNDLE");
                 I18NCustom.initialize(pathToCustomBundle);

                
                // Called after both bundle sources are initialized.
                AbstractI18N.refresh();
            } catch (Throwable t) {
                // If logger is null, the stack trace goes to standard error, and the Error is
                // thrown either way.
                if (logger != null) {
                    logger.fatal(t.getMessage(), t);
                } else {
                    t.printStackTrace();
                }
                throw new Error("Nie udało się zainicjować systemu PlusWorkflow", t);
            } finally {
                systemInitializing = false;
            }
        } else {
            logger.info("System PlusWorkflow został już skonfigurowany lub jest w trakcie konfiguracji");
        }
    }

    public static final boolean isSystemConfigured() {
        return systemConfigured;
    }

    public static final boolean isSystemInitializing() {
        return systemInitializing;
    }

    public static final synchronized void shutdown() {
        // Runs only after configure has got at least as far as setting systemConfigured, and only
        // once. systemShutdown is set only after all three steps succeed, and systemConfigured
        // stays true.
        if (systemConfigured && !systemShutdown) {
            try {
                logger.info("Zatrzymuję pulę wątków akceptacji zadań...");
                WfActivityManager.terminateActivityAcceptancePool();
                
                logger.info("Zatrzymuję timery utworzone podczas uruchamiania systemu...");
                // Cancelling a Timer ends its thread after the task that is running, if any, has
                // finished.
                for (Timer timer: timers) {
                    timer.cancel();
                }
                
                logger.info("Zatrzymuję timery zadań zaplanowanych...");
                ScheduledTasksManager.getInstance().shutdown();
                
                systemShutdown = true;
            } catch (Throwable t) {
                throw new Error("Nie udało się zamknąć systemu PlusWorkflow", t);
            }
        } else {
            logger.info("System PlusWorkflow nie jest uruchomiony");
        }
    }
    
    private static void createDocExpirationTimer() {
       
        // Delay 180,000 ms, that is 3 minutes. The period is the property in hours: the default 5
        // gives 18,000,000 ms, and non-numeric text also falls back to 5 hours. A value of 0 or
        // below gives a period that is not positive, which Timer rejects with
        // IllegalArgumentException, and configure then fails.
        Timer docExpirationTimer = new Timer();
        timers.add(docExpirationTimer);
        long lDocExpirationDelay = 180000;
        long lDocExpirationPeriod;
        String period = Shark.getInstance().getProperties().getProperty("DocumentExpirationPeriod", "5");
        try{
            lDocExpirationPeriod = TimeUnit.HOURS.toMillis(Long.parseLong(period));
        }
        catch(NumberFormatException e){
            lDocExpirationPeriod = TimeUnit.HOURS.toMillis(5);
        }
        
        docExpirationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logger.info("Sprawdzanie ważności dokumentów!");
                // A failing check is logged inside the task, so the timer thread stays alive for
                // the next period.
                try {
                    DocumentExpirationUtils deu = new DocumentExpirationUtils();
                    deu.applyExpirations();                    
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                logger.info("Zakończono sprawdzanie ważności dokumentów");
            }
        }, lDocExpirationDelay, lDocExpirationPeriod);
        
       
    }
    
    private static void createLuceneIndexTimer(){
        Timer timerIndexOptimize = new Timer();
        timers.add(timerIndexOptimize);
        long lIndexOptimizeDelay = 0;
        long lIndexOptimizePeriod = DateUtils.MILLIS_PER_DAY;
        Calendar currenTime = Calendar.getInstance();
        // Only whole hours count. At 14:45 the delay is 24-14+2 = 12 hours, so the first run comes
        // at about 02:45. At 01:10 the delay is 1 hour, with the first run at about 02:10.
        int currentHour = currenTime.get(Calendar.HOUR_OF_DAY);
        int indexOptimizeHOUR=2;
        // Threshold for the per-class sequence that counts documents indexed since the last
        // optimization.
        int indexOptimizeFileAmount=10000;
        // First run at the next full optimization hour, then once a day
        if (currentHour>=indexOptimizeHOUR){
            lIndexOptimizeDelay = DateUtils.MILLIS_PER_HOUR*(24-currentHour+indexOptimizeHOUR);
        }
        else{
            lIndexOptimizeDelay = DateUtils.MILLIS_PER_HOUR*(indexOptimizeHOUR-currentHour);
        }
        
        timerIndexOptimize.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    logger.debug("###Sprawdzanie potrzeby optymalizacji indeksow.###");
                    DBManagement dbManagement = new DBManagement();
                    ArrayList<DocClassTable> allDocClasses = dbManagement.GetAllDocClasses();
                    for(int i=0;i<allDocClasses.size();i++){
                        // Each document class has its own sequence, named with the prefix followed
                        // by the class id, for example ssequencer_indexedfiles_7.
                        long indexedFileCount = DBManagement.getCurrentSequenceValue("ssequencer_indexedfiles_"+allDocClasses.get(i).getId());
                        if(indexedFileCount>indexOptimizeFileAmount)
                        {
                            logger.debug("Optymalizacja indeksu dla klasy dokumentow o id: "+String.valueOf(allDocClasses.get(i).getId()));
                            logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: "+String.valueOf(indexedFileCount));
                            // The counter is reset before optimize runs. If optimize throws, the
                            // count is already cleared, and the outer catch ends the loop for the
                            // remaining classes.
                            DBManagement.resetSequenceValue("ssequencer_indexedfiles_"+allDocClasses.get(i).getId());
                           
                            IndexFiles.optimize(allDocClasses.get(i).getDocClassIndexPath());
                        }
                        else{
                            logger.debug("Indeks klasy dokumentow nie wymaga optymalizacji, id: "+String.valueOf(allDocClasses.get(i).getId()));
                            logger.debug("Ilosc dokumentow dodanych od ostatniej optymalizacji: "+String.valueOf(indexedFileCount));
                        }
                    }
                    logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow.###");
                } catch (Exception e) {
                    logger.debug("###Koniec sprawdzania potrzeby optymalizacji indeksow z BLEDEM.###");
                    logger.error(e.getMessage(), e);
                }
            }
        }, lIndexOptimizeDelay, lIndexOptimizePeriod);
    }
    
    private static void createNotificationsTimer() {
        Timer timerProcessDeadLine = new Timer();
        timers.add(timerProcessDeadLine);
        // First run after 3 minutes, then every 1,200,000 ms, that is every 20 minutes.
        long lProcessDeadLineDelay = 180000;
        long lProcessDeadLinePeriod = 1200000;
        timerProcessDeadLine.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    Notifications notifications = new Notifications();
                    notifications.processDeadline();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }, lProcessDeadLineDelay, lProcessDeadLinePeriod);
    }
    
    private static void createLicenseTimer() {
        Timer timerLicense = new Timer();
        timers.add(timerLicense);
        TrialTimerTask trialTimerTask = new TrialTimerTask();
        long lIndexOptimizeDelay = 0;
        // 14,400,000 ms is 4 hours, with the first check run at once.
        long lIndexOptimizePeriod = 14400000;
        timerLicense.scheduleAtFixedRate(trialTimerTask, lIndexOptimizeDelay, lIndexOptimizePeriod);
    }
    
    private static void createMailSenderTimer() {        
        Timer timerMailSender = new Timer();
        // The timer is registered before the properties are parsed, so shutdown cancels it even
        // when a bad value makes this method return without scheduling it.
        timers.add(timerMailSender);        
        long lMailSenderDelay;
        long lMailSenderPeriod;
        try{
            // Both values are in milliseconds; the defaults of 30,000 give a first attempt after
            // 30 seconds and one attempt every 30 seconds after that.
            lMailSenderDelay = Long.parseLong(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.CheckMailToSendDelay", "30000"));
            lMailSenderPeriod = Long.parseLong(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.CheckMailToSendPeriod", "30000"));
        }
        catch(NumberFormatException e){
            logger.error(e.getMessage(), e);
            return;
        }
        
        // A fixed-rate Timer runs tasks on one thread, so a slow send delays later runs rather
        // than overlapping them. As in the other timers, an exception is logged so that the timer
        // thread goes on with later sends.
        timerMailSender.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                logger.debug("Proba wysłania maila");
                try {
                    // A new sender for each run reads the SourceAddress property again, so a
                    // changed display name applies from the next run on.
                    MailClientBufferedSender mailSender = new MailClientBufferedSender();
                    mailSender.tryToSendMail();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }, lMailSenderDelay, lMailSenderPeriod);
    }
    
}
