/*
 * Turns one PDF attachment from an incoming e-mail into archive index values, driven by an XML
 * template chosen for the sender address and the monitored mailbox. runEngine extracts the PDF
 * text and lets the sender's attachment rules divert the file by throwing
 * AttachmentServiceException. It then picks the first template whose phrase criteria match and
 * validates each Index definition into a TagElement, kept in an IndexElement under the index name.
 * findIndexValueFromTemplate resolves each stored definition: by row and column (Fixed), relative
 * to a marker (Movable), from a constant (Value) or through PDF text strippers (TableIndex,
 * RecordIndex). Each raw value is cleaned by processString, passed through an optional regex and
 * one format action in useRegexAndFormatForOne, and joined with ';' by verifyDuplication. Results
 * return as "indexId;value" strings inside an EngineResult, while status codes and unmapped index
 * names are written into the caller's AddResult.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.attachment.Attachment;
import com.talrarex.PlusEFaktura.util.attachment.AttachmentManager;
import com.talrarex.PlusEFaktura.util.attachment.DetectionTypes;
import com.talrarex.PlusEFaktura.util.exceptions.AttachmentServiceException;
import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.recordindex.RecordIndexResolverPDFTextStripper;
import com.talrarex.PlusEFaktura.util.tableindex.TableIndexResolverPDFTextStripper;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state, only two static loggers, so each runEngine call works purely on its
 * arguments and locals. Problems are reported through those loggers and through the AddResult the
 * caller passes in.
 */
public class PlusEFakturaEngine {
    /**
     * Technical log: trace and progress messages, warnings, and the stack traces of unexpected
     * exceptions.
     */
    public static Logger log = Logger.getLogger(PlusEFakturaEngine.class);
    /**
     * Second, named logger. Validation and mapping warnings are written here as well as to log,
     * while unexpected exceptions with their stack traces go only to log.
     */
    public static Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
    
    /**
     * Metoda parsuje zawartosc szablonu monitorowanej skrzynki w celu mapowania
     * wartosci indeksow.
     * W parametrze pdf file znajduje sie plik pdf.
     * W parametrze eInvoiceIndexId znajduje sie wartosc identyfikatora indeksu
     * "Fatura elektroniczna"
     */
    public EngineResult runEngine(
            Message message,
            Set<String> indecies, 
            File pdfFile, 
            String archiveClass,
            String eInvoiceIndexId,
            String emailAddress,
            String mailboxEmail,
            String emailSubject,
            String emailContent, 
            AdditionalOptions ao,
            AddResult result) throws IndexesMappingException, AttachmentServiceException{
    	
    	
        // Returns an EngineResult on every path that does not throw. A PlusEFakturaException
        // raised below reaches the outer catch, and the MsgStatus set just before the throw stays
        // in result. Unless a template-mismatch rule redirects the attachment,
        // PlusEFakturaTools.handleException(ao) is called, and once it returns the method still
        // adds the e-invoice flag and returns. AttachmentServiceException and
        // IndexesMappingException reach the caller unchanged.
        log.trace("************** runEngine( message, indecies, file, archiveClass="+archiveClass+", eInvoiceIndexId="+eInvoiceIndexId+", emailAddress="+emailAddress+", mailboxEmail="+mailboxEmail+", emailSubject="+emailSubject+", emailContent, AdditionalOptions, AddResult ) **************");
                
        // Each index that maps switches its electronic-invoice flag on, and each index that fails
        // switches it off. After the loop it reflects the last index that either mapped or failed.
        // Indexes missing from the archive class leave it as it is.
        EngineResult engResult = new EngineResult();
        // Collects "indexId;value" entries. As a HashSet it collapses identical entries and does
        // not keep insertion order, so two indexes with the same id and value give one entry.
        Set<String> EFakturaIndecies = new HashSet<String>();
        String sTemplatePath = "";
        String xmlFileContent = "";
        String pdfFileContent = "";
        Document xmlTemplate = null;
        // Receives one validated TagElement per index name. Only the names stored here are
        // attempted in the mapping phase.
        IndexElement indexMap = new IndexElement();
        // The variables from here to format3 are per-index scratch values, reset at the start of
        // every Index iteration. All of them are copied into the TagElement whatever the type, so
        // fields a type does not use carry these defaults.
        String indexElementName = "";
        String type = "";
        String value = "";
        String location = "";
        // -1 for Lines and Spaces means "not read". Only Movable indexes set them, and then only
        // to values of 0 or more. Words stays 0 unless a Movable index gives it.
        int lines = -1;
        int spaces = -1;
        int words = 0;
        String lastvalue = "";
        boolean repeat = false;
        boolean eliminateDuplication = false;
        
        // Fixed row and column bounds, counted from 1. They stay -1 for every other type.
        int startRow = -1;
        int startColumn = -1;
        int endRow = -1;
        int endColumn = -1;
        
        // The regex stays empty when the template gives none. matchingNo stays 0 and is checked
        // only when a regex is present.
        String regex = "";
		int matchingNo = 0;
        String fixedValue = "";
        
        // Horizontal window for TableIndex and RecordIndex. The template text may use a comma as
        // the decimal separator.
        float xStartPos = new Float(0.0);
        float xStopPos = new Float(0.0);
        int mergedLines = 0;
        String tableEnd = "";
        String recordFormatAction = "";
        
        // Name of the FormatAction and up to three attributes whose meaning depends on the action.
        // For Date format they are the fromDate and toDate patterns. For Add days they are the
        // index to add to, the input pattern and an optional output pattern. For the remaining
        // actions format1 holds chars, prefix or postfix.
        String formatAction = "";
        String format1 = "";
        String format2 = "";
        String format3 = "";
        
        // Becomes true once at least one index definition survives template validation, before any
        // value is extracted. It decides whether the flag written at the end is TAK or NIE.
        boolean isEInvoice = false;
        // Both flags are assigned in the Movable branch before they are read, and nothing else
        // reads them, so these initial values never affect a check.
        boolean wordsUsed = true;
        boolean lastvalueUsed = true;
        
        List<Attachment> attachmentServices = null;
        // The remembered TEMPLATEMISMATCH rule. Once it is set, every later template, parsing or
        // mapping failure becomes an AttachmentServiceException carrying this rule instead of
        // being handled here. Failures before it is set, such as a blank sender address, are
        // handled normally.
        Attachment templateMismatchAttService = null;
        List<Templates> templates = null;
        Templates template = null;
        String attachmentName = "";

        try{
                     
            //dotychczasowe indeksy przekazujemy z powrotem
            if (indecies != null && indecies.size() > 0){
                // Index entries supplied by the caller are kept, and the mapped values and the
                // e-invoice flag are added next to them.
                EFakturaIndecies.addAll(indecies);
            }
                
            // Both the attachment rules and the template lookup need a sender address, so without
            // one processing stops before the PDF is read.
            if (StringUtils.isBlank(emailAddress)){
                result.setMsgStatus(MsgStatus.NO_SUPPLIER_ADDRESS);
                throw new PlusEFakturaException("Brak adresata wiadomosci");
            }
                       
            // This text, from the newer PDFBox-based reader, is what the attachment rules and
            // template criteria are checked against. That holds even if the chosen template later
            // asks for the older reader.
            pdfFileContent = PDFAnalyzer.readPDFWithPdfBox_1_7_1(pdfFile);
            
            // Text that is blank, a lone "\n", Constants.ENTER, a single space, or Constants.ENTER
            // followed by a space counts as unreadable. It is logged and replaced by an empty
            // string, so the searches below simply find nothing.
            if (StringUtils.isBlank(pdfFileContent) || pdfFileContent.equals("\n")
            	|| pdfFileContent.equalsIgnoreCase(Constants.ENTER) || pdfFileContent.equalsIgnoreCase(" ") || pdfFileContent.equalsIgnoreCase(Constants.ENTER + " ")){
                log.warn("Nie udalo sie uzyskac zawartosci faktury");
                clientLog.warn("Nie udalo sie uzyskac zawartosci faktury");
                pdfFileContent = "";
            }
            
            //nazwa zalacznika
            attachmentName = pdfFile.getName();

            //obsluga zalacznika
            attachmentServices = AttachmentManager.getAllForSupplier(emailAddress);

            // Attachment rules configured for this sender. The file name taken just above feeds
            // the PHRASEINFILENAME rules and, later, the filename template criterion. The first
            // phrase rule that matches throws AttachmentServiceException, handing the attachment
            // to the caller's diversion handling.
            if (attachmentServices != null && attachmentServices.size() > 0){
                // The content rules compare against a lowercase copy in which each Constants.ENTER
                // is replaced with a space. Both sides are lowercased, so the test ignores case,
                // and a phrase broken across two text lines still matches. For example, "credit
                // note" matches text that has "Credit" at the end of one line and "note" at the
                // start of the next.
                log.info("Ilosc znalezionych obslug zalacznikow dla dostawcy i monitorowanej skrzynki: " + attachmentServices.size());
                
                //z zawartosci zalacznika (malymi literami) usuwamy lamania wiersza
                String reducedContent = pdfFileContent.toLowerCase().replaceAll(Constants.ENTER, " "); 

                //obsluga niedopasowanego szablonu jest zapamietywana i wykorzystywana w razie bledu mapowania
                for (Attachment attachmentService : attachmentServices){
                    // Rules are examined in list order. A matching phrase rule throws at once, so
                    // later rules are never looked at. If several TEMPLATEMISMATCH rules come
                    // before it, the last one seen is the one remembered. valueOf throws
                    // IllegalArgumentException for a detection type name that is not an enum
                    // constant, and the outer generic catch handles that.
                    switch (DetectionTypes.valueOf(attachmentService.getDetectionType())){
                        case TEMPLATEMISMATCH: 
                            templateMismatchAttService = attachmentService;
                            break;

                        case PHRASEINFILENAME:
                            // Substring test on the lowercase file name. For example, detection
                            // value "Copy" matches an attachment named "invoice_copy.PDF".
                            if (attachmentName.toLowerCase().contains(attachmentService.getDetectionValue().toLowerCase())){
                                throw new AttachmentServiceException(attachmentService, message, pdfFile, ao);
                            }
                            break;

                        case PHRASEINCONTENT:
                            // Same test against the flattened content. A match diverts the
                            // attachment exactly like a file-name match.
                            if (reducedContent.contains(attachmentService.getDetectionValue().toLowerCase())){
                                throw new AttachmentServiceException(attachmentService, message, pdfFile, ao);
                            }
                            break;
                    }
                } 
            }
            
            //szukanie szablonu przypisanego do dostawcy
            templates = TemplatesManager.getTemplates(emailAddress, mailboxEmail);
            
            // Candidate templates for this sender and monitored mailbox. Their list order decides
            // which one is used.
            if (templates != null && templates.size() > 0){
                log.info("Ilosc znalezionych szablonow dla dostawcy i monitorowanej skrzynki: " + templates.size());
                
                //wykorzystanie szablonu nadrzednego, jesli brak kryteriow (template.phraseLocation); jesli jest wiele szablonow, pierwszy bez kryteriow zostanie wykorzystany
                boolean criteriaFound;
                String phraseLocation;
                String phrase;

                // Selection rules, in list order. Null entries are skipped. A template with no
                // phrase location is used immediately. One with a location but a blank phrase is
                // skipped. Otherwise the phrase is looked for in the place named (subject,
                // content, filename or attachment, in any case), and the first match wins. A
                // location with any other name is passed over, so if nothing matches, template is
                // still null after the loop.
                for (Templates oneTemplate : templates){
                    if (oneTemplate == null){
                        continue;
                    }

                    criteriaFound = false;
                    phraseLocation = oneTemplate.getPhraseLocation();
                    phrase = oneTemplate.getPhrase();

                    // Because the loop stops at the first template without criteria, templates
                    // listed after such a parent template are never checked.
                    if (StringUtils.isBlank(phraseLocation)){
                        log.info("Wykorzystanie szablonu nadrzednego");
                        template = oneTemplate;
                        break;
                    }
                    else if (StringUtils.isBlank(phrase)){
                        // A location with no phrase cannot be tested, so the template is skipped
                        // rather than chosen.
                        continue;
                    }

                    log.info("Weryfikowanie kryteriow szablonu. Poszukiwana fraza: " + phrase);
                    if (phraseLocation.equalsIgnoreCase("subject")){ //temat wiadomosci
                        log.info("Sprawdzanie tematu wiadomosci");
                        // isPhraseInContent treats the phrase as a case-insensitive regular
                        // expression and falls back to a plain substring test if the phrase does
                        // not compile.
                        criteriaFound = isPhraseInContent(emailSubject, phrase);

                        if (criteriaFound){
                            log.info("Znaleziono fraze " + phrase + " w temacie wiadomosci");
                            template = oneTemplate;
                            break;
                        }
                    } 
                    else if (phraseLocation.equalsIgnoreCase("content")){ //zawartosc wiadomosci
                        log.info("Sprawdzanie zawartosci wiadomosci");
                        // The e-mail body is searched as the caller passed it, with the same
                        // regex-or-substring rules.
                        criteriaFound = isPhraseInContent(emailContent, phrase);

                        if (criteriaFound){
                            log.info("Znaleziono fraze " + phrase + " w zawartosci wiadomosci");
                            template = oneTemplate;
                            break;
                        }
                    } 
                    else if (phraseLocation.equalsIgnoreCase("filename")){ //nazwa zalacznika
                        log.info("Sprawdzanie nazwy zalacznika");
                        // Lets templates be told apart by attachment name. For example, the phrase
                        // "^corr" picks files whose names begin with "Corr" in any case.
                        criteriaFound = isPhraseInContent(attachmentName, phrase);

                        if (criteriaFound){
                            log.info("Znaleziono fraze " + phrase + " w nazwie zalacznika");
                            template = oneTemplate;
                            break;
                        }
                    }
                    else if (phraseLocation.equalsIgnoreCase("attachment")){ // zawartosc zalacznika
                        log.info("Sprawdzanie zawartosci zalacznika");
                        // Uses the unflattened PDF text, so line breaks are still present. A regex
                        // phrase spanning two lines has to allow for them.
                        criteriaFound = isPhraseInContent(pdfFileContent, phrase);

                        if (criteriaFound){
                            log.info("Znaleziono fraze " + phrase + " w zawartosci zalacznika");
                            template = oneTemplate;
                            break;
                        }
                    }

                } //kilka szablonow
            } //jest jakis szablon przypisany do dostawcy

                
            // Reached when the sender has no templates or none met its criteria. The status is
            // recorded before the outer catch handles the exception.
            if (template == null){
                result.setMsgStatus(MsgStatus.NO_TEMPLATE_FOUND);
                throw new PlusEFakturaException("Nie istnieje szablon dla dostawcy o adresie " + emailAddress + " spelniajacy kryteria");
            } 
            
            log.info("Wykorzystanie szablonu o identyfikatorze " + template.getId());
            
            // The template XML is stored as an archive file, and the template record holds only
            // its id. The path comes from the archive's file service.
            long fileId = template.getFileId();
            FileService fileService = ServiceFactory.getFileService();
            WfFile wfFile = fileService.getFile(fileId);
            
            // A missing file record or an empty path gets its own status, distinct from a template
            // that exists but fails to parse.
            if (wfFile == null || StringUtils.isBlank(wfFile.getFullPath())){
                result.setMsgStatus(MsgStatus.NO_TEMPLATE_PATH_FOUND);
                throw new PlusEFakturaException("Brak sciezki do szablonu o identyfikatorze " + template.getId() + " dla dostawcy o adresie e-mail " + emailAddress);
            }
            
            sTemplatePath = wfFile.getFullPath();
                        
            // The template text is read into a string and parsed separately. A null document from
            // the parser means the XML could not be built, and it is reported as TEMPLATE_ERROR.
            xmlFileContent = XMLAnalyzer.convertXMLFileToStringFromFilePath(sTemplatePath);
                        
            xmlTemplate = XMLAnalyzer.convertStringToXMLFile(xmlFileContent);
            if(xmlTemplate == null){
                result.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
                throw new PlusEFakturaException("Nie udalo sie pobrac szablonu XML faktur dla dostawcy o adresie e-mail" + emailAddress);
            }
            // normalize() merges adjacent text nodes and drops empty ones. This matters because
            // every element value below is read from its first child node only.
            xmlTemplate.getDocumentElement().normalize();
            
            Element root = xmlTemplate.getDocumentElement();
            // The root element must be PlusEFakturaTemplate. Any other XML is rejected before a
            // single index is read.
            String rootName = root.getNodeName();
            // sprawdzenie, czy szablon nalezy do modulu PlusEFaktura
            if(!rootName.equals("PlusEFakturaTemplate")){
                result.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
                throw new PlusEFakturaException("Szablon nie jest szablonem modulu Plus E-faktura. Wstrzymano mapowanie indeksow z zawartosci pliku pdf");
            }
            //weryfikacja wersji szablonu
            String version = root.getAttribute("version");
            //weryfikacja, czy pole nie jest puste
            if (StringUtils.isBlank(version)){
                // getAttribute returns an empty string for a missing attribute, so this branch
                // covers both a missing and an empty version.
                result.setMsgStatus(MsgStatus.NO_TEMPLATE_VERSION);
                throw new PlusEFakturaException("Brak wersji szablonu. Wstrzymano mapowanie indeksow z zawartosci pliku pdf");
            }
            // The version decides which text the Fixed and Movable mappings run on. Their row,
            // column, line and space counts are taken from this text, so templates are evaluated
            // against the output of the reader they name.
            switch(TemplateVersion.getTemplateVersionByName(version)){
                case PDFBOX_0_7_3:
                    log.info("Szablon w wersji 1.0");
                    // Replaces the text used for attachment rules and template selection. Only the
                    // mapping phase below sees the older reader's output.
                    pdfFileContent = PDFAnalyzer.readPDFWithPdfBox_0_7_3(pdfFile);
                    break;
                case PDFBOX_1_7_1:
                    log.info("Szablon w wersji 2.0");
                    //zawartosc pdf odczytana jest wczesniej
                    break;
                // Any other TemplateVersion constant stops mapping with UNKNOWN_TEMPLATE_VERSION.
                default:
                    result.setMsgStatus(MsgStatus.UNKNOWN_TEMPLATE_VERSION);
                    throw new PlusEFakturaException("Nieznana wersja szablonu. Wstrzymano mapowanie indeksow z zawartosci pliku pdf");
            }

            // Wraps the whole definition phase. AttachmentServiceException passes through, and
            // anything else escaping the per-index handling becomes a TEMPLATE_ERROR.
            try{
                //pobranie wszystkich tagow zawierajacych definicje indeksow
                NodeList indexList = xmlTemplate.getElementsByTagName("Index");
                Node oneIndex;

                // The loop runs once per Index element, found at any depth in document order. A
                // validation problem leaves that index out of indexMap, and the loop continues
                // with the next one. The exception is when a template-mismatch rule exists: then
                // the failure becomes AttachmentServiceException and ends the run.
                for (int i=0; i<indexList.getLength(); i++) {
                    indexElementName = "";
                    type = "";
                    value = "";
                    location = "";
                    lines = -1;
                    spaces = -1;
                    words = 0;
                    lastvalue = "";
                    repeat = false;
                    eliminateDuplication = false;
                    
                    startRow = -1;
                    startColumn = -1;
                    endRow = -1;
                    endColumn = -1;
                    
                    regex = "";
            		matchingNo = 0;
                    fixedValue = "";
                    
                    xStartPos = new Float(0.0);
                    xStopPos = new Float(0.0);
                    mergedLines = 0;
                    tableEnd = "";
                    recordFormatAction = "";
                                       
                    formatAction = "";
                    format1 = "";
                    format2 = "";
                    format3 = "";
                     
                    try{
                        // Created for every index but stored only when all checks for it pass.
                        TagElement oneTag = new TagElement();
                        oneIndex = indexList.item(i);
                        if (oneIndex.getNodeType() == Node.ELEMENT_NODE) {
                            Element indexElem = (Element)oneIndex;
                            //jesli indeks nie posiada atrybutu name, komunikat i przejscie do nastepnego indeksu
                            indexElementName = indexElem.getAttribute("name");
                            // A missing name attribute reads as an empty string and is rejected.
                            // The message gives the index position counted from 1. The name also
                            // has to match an index of the archive class for its value to be
                            // stored later.
                            if (StringUtils.isBlank(indexElementName)){
                                throw new PlusEFakturaException("Brak nazwy dla indeksu numer " + (i+1));
                            }
                            
                            //jesli indeks nie posiada tagu Tag, komunikat i przejscie do nastepnego indeksu
                            Element tagElem = null;
                            // Only the first Tag inside the index is used. When there is none,
                            // item(0) returns null and the getAttribute call below throws. The
                            // generic per-index catch logs that failure and handles it.
                            try{
                                NodeList tagList = indexElem.getElementsByTagName("Tag");
                                tagElem = (Element)tagList.item(0);
                            }
                            catch (Exception e){
                                throw new PlusEFakturaException("Brak tagu <Tag> w definicji szablonu dla indeksu o nazwie " + indexElementName);
                            }
                            //jesli indeks nie posiada atrybutu type, komunikat i przejscie do nastepnego indeksu; dozwolone: Fixed,Movable,Value,TableIndex,RecordIndex
                            type = tagElem.getAttribute("type");
                            if (StringUtils.isBlank(type)){
                                throw new PlusEFakturaException("Brak okreslonego typu tagu <Tag> dla indeksu o nazwie " + indexElementName);
                            }
                            // Type names are compared without regard to case here and in every
                            // later branch, so "fixed" and "FIXED" both select Fixed. This check
                            // runs before any type-specific element is read.
                            if (!type.equalsIgnoreCase("Fixed") && !type.equalsIgnoreCase("Movable") && !type.equalsIgnoreCase("Value") && !type.equalsIgnoreCase("TableIndex") && !type.equalsIgnoreCase("RecordIndex")){
                                throw new PlusEFakturaException("W szablonie dla indeksu " + indexElementName + " w atrybucie type dozwolone sa tylko wartosci Fixed, Movable, Value, TableIndex i RecordIndex");
                            }
                                                        
                            //dla typu Value musi istniec element FixedValue
                            if (type.equalsIgnoreCase("Value")){
                                // A FixedValue element that exists but has no text leaves
                                // fixedValue empty. That is accepted here and rejected only at
                                // mapping time, when the blank result fails the final check in
                                // findIndexValueFromTemplate.
                                try{
                                    NodeList fixedValueList = tagElem.getElementsByTagName("FixedValue");
                                    // If the element is missing, item(0) is null and getChildNodes
                                    // throws, which the catch below reports as "does not exist".
                                    Element fixedValueElem = (Element)fixedValueList.item(0);
                                    NodeList fixedValueValue = fixedValueElem.getChildNodes();
                                    if (fixedValueValue != null && fixedValueValue.getLength() > 0){
                                        fixedValue = fixedValueValue.item(0).getNodeValue();
                                        if (fixedValue == null){
                                            fixedValue = "";
                                        }
                                    }
                                }
                                catch (Exception e){
                                    throw new PlusEFakturaException("Element FixedValue dla indeksu " + indexElementName + " nie istnieje");
                                }    
                            }
                            else{
                                // Fixed needs all four bounds. The two rows and StartColumn are
                                // counted from 1 and must be at least 1. EndColumn may be 0,
                                // meaning the value stops right where EndRow begins. For example,
                                // StartRow 2, StartColumn 5, EndRow 2, EndColumn 9 is accepted.
                                if (type.equalsIgnoreCase("Fixed")){
                                    //element StartRow musi istniec i posiadac wartosc liczbowa, dodatnia wieksza niz 0
                                    try{
                                        NodeList startRowList = tagElem.getElementsByTagName("StartRow");
                                    	Element startRowElem = (Element)startRowList.item(0);
                                    	NodeList startRowValue = startRowElem.getChildNodes();
                                        // Integer.parseInt does not trim, so text such as " 3"
                                        // with a leading space is reported as non-numeric. The
                                        // NumberFormatException handler must precede the general
                                        // one because it is a subclass of Exception.
                                        startRow = Integer.parseInt(startRowValue.item(0).getNodeValue());
                                    }
                                    catch (NumberFormatException e){
                                        throw new PlusEFakturaException("Element StartRow dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                    }
                                    catch (Exception e){
                                        throw new PlusEFakturaException("Element StartRow dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                    }
                                    
                                    // Rows counted from 1 cannot be zero or negative, so such
                                    // values are rejected as soon as they are parsed.
                                    if (startRow <= 0){
                                        throw new PlusEFakturaException("Element StartRow dla indeksu " + indexElementName + " posiada zabroniona wartosc niedodatnia");
                                    }
                                    
                                    //element StartColumn musi istniec i posiadac wartosc liczbowa, dodatnia wieksza niz 0
                                    try{
                                        NodeList startColumnList = tagElem.getElementsByTagName("StartColumn");
                                    	Element startColumnElem = (Element)startColumnList.item(0);
                                    	NodeList startColumnValue = startColumnElem.getChildNodes();
                                        startColumn = Integer.parseInt(startColumnValue.item(0).getNodeValue());
                                    }
                                    catch (NumberFormatException e){
                                        throw new PlusEFakturaException("Element StartColumn dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                    }
                                    catch (Exception e){
                                        throw new PlusEFakturaException("Element StartColumn dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                    }
                                    
                                    if (startColumn <= 0){
                                        throw new PlusEFakturaException("Element StartColumn dla indeksu " + indexElementName + " posiada zabroniona wartosc niedodatnia");
                                    }
                                    
                                    //element EndRow musi istniec i posiadac wartosc liczbowa, dodatnia wieksza niz 0
                                    try{
                                        NodeList endRowList = tagElem.getElementsByTagName("EndRow");
                                    	Element endRowElem = (Element)endRowList.item(0);
                                    	NodeList endRowValue = endRowElem.getChildNodes();
                                        endRow = Integer.parseInt(endRowValue.item(0).getNodeValue());
                                    }
                                    catch (NumberFormatException e){
                                        throw new PlusEFakturaException("Element EndRow dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                    }
                                    catch (Exception e){
                                        throw new PlusEFakturaException("Element EndRow dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                    }
                                    
                                    if (endRow <= 0){
                                        throw new PlusEFakturaException("Element EndRow dla indeksu " + indexElementName + " posiada zabroniona wartosc niedodatnia");
                                    }
                                    
                                    //element EndColumn musi istniec i posiadac wartosc liczbowa, nieujemna
                                    try{
                                        NodeList endColumnList = tagElem.getElementsByTagName("EndColumn");
                                    	Element endColumnElem = (Element)endColumnList.item(0);
                                    	NodeList endColumnValue = endColumnElem.getChildNodes();
                                        endColumn = Integer.parseInt(endColumnValue.item(0).getNodeValue());
                                    }
                                    catch (NumberFormatException e){
                                        throw new PlusEFakturaException("Element EndColumn dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                    }
                                    catch (Exception e){
                                        throw new PlusEFakturaException("Element EndColumn dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                    }
                                    
                                    // Zero is accepted only for EndColumn.
                                    if (endColumn < 0){
                                        throw new PlusEFakturaException("Element EndColumn dla indeksu " + indexElementName + " posiada zabroniona wartosc ujemna");
                                    }
                                    
                                    //startRow nie moze byc wieksze niz EndRow
                                    if (startRow > endRow){
                                        throw new PlusEFakturaException("Element StartRow posiada wieksza wartosc od elementu EndRow dla indeksu " + indexElementName);
                                    }
                                    
                                    //jesli startRow i EndRow sa rowne, EndColumn nie moze byc mniejszy lub rowny StartColumn
                                    if (startRow == endRow && startColumn >= endColumn){
                                        throw new PlusEFakturaException("Element StartColumn posiada wartosc niemniejsza od elementu EndColumn (niedozwolone w przypadku identycznych wartosci elementow StartRow i EndRow) dla indeksu " + indexElementName);
                                    }        
                                }
                                else{
                                    // Movable reads a marker text (Value) and a direction
                                    // (Location After or Before). Lines and Spaces, both 0 or
                                    // more, say how many rows and space runs to skip. The value
                                    // ends either after a word count (Words, at least 1) or at an
                                    // end marker (LastValue), and exactly one of the two must be
                                    // given. Repeat and EliminateDuplication are optional and
                                    // default to False.
                                    if (type.equalsIgnoreCase("Movable")){
                                    	
                                            //wartosc elementu nie bedzie atrybutem, a jego wartoscia
                                            //jesli nie istnieje element value lub nie posiada wartosci
                                            try{
                                                NodeList valueList = tagElem.getElementsByTagName("Value");
                                            	Element valueElem = (Element)valueList.item(0);
                                            	NodeList valueValue = valueElem.getChildNodes();
                                                // Besides ordinary text, findIndexValueFromTemplate
                                                // treats @SOF@ and @EOF@ as anchors at the start and
                                                // the end of the PDF text.
                                                value = valueValue.item(0).getNodeValue();
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }                                        
                                        
                                        //jesli nie posiada wartosci
                                        if (StringUtils.isBlank(value)){
                                            throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie posiada wartosci");
                                        }

                                        //jesli indeks nie posiada elementu Location, komunikat i przejscie do nastepnego indeksu - dozwolone: After lub Before
                                        //location jest elementem
                                        try{
                                            NodeList locationList = tagElem.getElementsByTagName("Location");
                                        	Element locationElem = (Element)locationList.item(0);
                                        	NodeList locationValue = locationElem.getChildNodes();
                                            location = locationValue.item(0).getNodeValue();
                                        }
                                        catch (Exception e){
                                            throw new PlusEFakturaException("Element Location dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                        }
                                        // Compared without regard to case, so "after" and "BEFORE"
                                        // are both accepted.
                                        if (location == null || (!location.equalsIgnoreCase("After") && !location.equalsIgnoreCase("Before"))){
                                            throw new PlusEFakturaException("W szablonie w elemencie Location dla indeksu " + indexElementName + " dozwolone sa tylko wartosci After i Before");
                                        }

                                        //jesli nie istnieje element lines lub nie posiada wartosci lub jego wartosc nie jest liczba
                                        try{
                                            // Lines and Spaces are both required. A value of 0
                                            // means no movement in that step.
                                            NodeList linesList = tagElem.getElementsByTagName("Lines");
                                        	Element linesElem = (Element)linesList.item(0);
                                        	NodeList linesValue = linesElem.getChildNodes();
                                            lines = Integer.parseInt(linesValue.item(0).getNodeValue());
                                        }
                                        catch (NumberFormatException e){
                                            throw new PlusEFakturaException("Element Lines dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                        }
                                        catch (Exception e){
                                            throw new PlusEFakturaException("Element Lines dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                        }
                                        try{
                                            NodeList spacesList = tagElem.getElementsByTagName("Spaces");
                                        	Element spacesElem = (Element)spacesList.item(0);
                                        	NodeList spacesValue = spacesElem.getChildNodes();
                                            spaces = Integer.parseInt(spacesValue.item(0).getNodeValue());
                                        }
                                        catch (NumberFormatException e){
                                            throw new PlusEFakturaException("Element Spaces dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                        }
                                        catch (Exception e){
                                            throw new PlusEFakturaException("Element Spaces dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                        }

                                        //wartosci nieujemne
                                        if (lines < 0 || spaces < 0){
                                            throw new PlusEFakturaException("Wartosci elementow Lines i Words dla indeksu " + indexElementName + " nie maja oczekiwanych wartosci nieujemnych");
                                        }

                                        //element Words jest opcjonalny
                                        try{
                                            NodeList wordsList = tagElem.getElementsByTagName("Words");
                                            Element wordsElem = (Element)wordsList.item(0);
                                            NodeList wordsValue = wordsElem.getChildNodes();
                                            words = Integer.parseInt(wordsValue.item(0).getNodeValue());
                                            // A Words element that is missing, empty or
                                            // non-numeric counts as not given. So a non-numeric
                                            // Words with no LastValue is reported as neither being
                                            // specified.
                                            wordsUsed = true;
                                        }
                                        catch (Exception e){
                                            //w tym przypadku nie ma znaczenia, czy nie uda sie znalezc wartosci, czy wartosc nie jest liczba
                                            wordsUsed = false;
                                        }
                                        // Words 0 would select no text, so when given it must be
                                        // at least 1.
                                        if (wordsUsed && words < 1){
                                            throw new PlusEFakturaException("Wartosc elementu Words dla indeksu " + indexElementName + " ma zabroniona wartosc mniejsza od 1");
                                        }
                                        
                                        //jesli nie ma lastvalue, to MUSI byc argument word i vice versa
                                        try{
                                            NodeList lastvalueList = tagElem.getElementsByTagName("LastValue");
                                            Element lastvalueElem = (Element)lastvalueList.item(0);
                                            NodeList lastvalueValue = lastvalueElem.getChildNodes();
                                            lastvalue = lastvalueValue.item(0).getNodeValue();
                                            // A whitespace-only LastValue counts as absent, so it
                                            // can sit beside a valid Words without triggering the
                                            // both-given error.
                                            if (StringUtils.isBlank(lastvalue)){
                                                lastvalueUsed = false;
                                            }
                                            else{
                                                lastvalueUsed = true;
                                            }
                                        }
                                        catch (Exception e){
                                            //brak elementu LastValue lub jego wartosci
                                            lastvalueUsed = false;
                                        }
                                        if (lastvalueUsed && wordsUsed){
                                            throw new PlusEFakturaException("W szablonie dla indeksu " + indexElementName + " okreslono jednoczesnie elementy Words i LastValue. Wymagane jest okreslenie tylko jednego z nich");
                                        }                      	
                                        if (!lastvalueUsed && !wordsUsed){
                                            throw new PlusEFakturaException("W szablonie dla indeksu " + indexElementName + " nie okreslono ani elementu Words ani LastValue. Wymagane jest okreslenie tylko jednego z nich");
                                        }    

                                        // Repeat is optional. A missing element, or one without
                                        // text, falls back to False.
                                        String repeatStringValue = "";
                                        try{
                                            NodeList repeatList = tagElem.getElementsByTagName("Repeat");
                                        	Element repeatElem = (Element)repeatList.item(0);
                                        	NodeList repeatValue = repeatElem.getChildNodes();
                                            repeatStringValue = repeatValue.item(0).getNodeValue();
                                        }
                                        catch (Exception e){
                                            repeatStringValue = "False";
                                        }

                                        //jesli wartosc jest nieprawidlowa, konczymy mapowanie z logiem i wyjatkiem
                                        if (repeatStringValue == null || (!repeatStringValue.equalsIgnoreCase("True") && !repeatStringValue.equalsIgnoreCase("False"))){
                                            throw new PlusEFakturaException("W szablonie w elemencie Repeat dla indeksu " + indexElementName + " dozwolone sa tylko wartosci True i False.");
                                        }
                                        // parseBoolean ignores case, so the already validated
                                        // "TRUE" gives true.
                                        repeat = Boolean.parseBoolean(repeatStringValue); 

                                        String eliminateDuplicationStringValue = "";
                                        try{
                                            NodeList eliminateDuplicationList = tagElem.getElementsByTagName("EliminateDuplication");
                                        	Element eliminateDuplicationElem = (Element)eliminateDuplicationList.item(0);
                                        	NodeList eliminateDuplicationValue = eliminateDuplicationElem.getChildNodes();
                                            eliminateDuplicationStringValue = eliminateDuplicationValue.item(0).getNodeValue();
                                        }
                                        catch (Exception e){
                                            eliminateDuplicationStringValue = "False";
                                        }

                                        //jesli wartosc jest nieprawidlowa, konczymy mapowanie z logiem i wyjatkiem
                                        if (eliminateDuplicationStringValue == null || (!eliminateDuplicationStringValue.equalsIgnoreCase("True") && !eliminateDuplicationStringValue.equalsIgnoreCase("False"))){
                                            throw new PlusEFakturaException("W szablonie w elemencie EliminateDuplication dla indeksu " + indexElementName + " dozwolone sa tylko wartosci True i False.");
                                        }
                                        eliminateDuplication = Boolean.parseBoolean(eliminateDuplicationStringValue); 
                                    }
                                    else{
                                        // TableIndex needs a start marker (Value) and an end
                                        // marker (LastValue). It also needs a column window from
                                        // XStartPos to XStopPos, both at least 0 with the stop
                                        // strictly greater, and a MergedLines count of 0 or more.
                                        // EliminateDuplication is optional. The values are only
                                        // checked here and reach TableIndexResolverPDFTextStripper
                                        // through the TagElement.
                                        if (type.equalsIgnoreCase("TableIndex")) {
                                            //wartosc elementu nie bedzie atrybutem, a jego wartoscia
                                            //jesli nie istnieje element value lub nie posiada wartosci
                                            try{
                                                NodeList valueList = tagElem.getElementsByTagName("Value");
                                                Element valueElem = (Element)valueList.item(0);
                                                NodeList valueValue = valueElem.getChildNodes();
                                                value = valueValue.item(0).getNodeValue();
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }                                        
                                        
                                            //jesli nie posiada wartosci
                                            if (StringUtils.isBlank(value)){
                                                throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie posiada wartosci");
                                            }

                                            //jesli LastValue nie posiada wartosci
                                            try{
                                                NodeList lastValueList = tagElem.getElementsByTagName("LastValue");
                                                Element lastValueElem = (Element)lastValueList.item(0);
                                                NodeList lastValueValue = lastValueElem.getChildNodes();
                                                lastvalue = lastValueValue.item(0).getNodeValue();
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element LastValue dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }                                        
                                            //jesli nie posiada wartosci
                                            if (StringUtils.isBlank(lastvalue)){
                                                throw new PlusEFakturaException("Element LastValue dla indeksu " + indexElementName + " nie posiada wartosci");
                                            }

                                            //jesli nie istnieje element XStartPos  
                                            //lub nie posiada wartosci lub jego wartosc nie jest liczba
                                            try{
                                                NodeList xStartPosList = tagElem.getElementsByTagName("XStartPos");
                                                Element xStartPosElem = (Element)xStartPosList.item(0);
                                                NodeList xStartPosValue = xStartPosElem.getChildNodes();
                                                // A comma is accepted as the decimal separator:
                                                // "12,5" becomes 12.5. "1,234,5" becomes "1.234.5"
                                                // and is reported as non-numeric.
                                                xStartPos = Float.parseFloat(xStartPosValue.item(0).getNodeValue().replaceAll(",", "."));
                                            }
                                            catch (NumberFormatException e){
                                                throw new PlusEFakturaException("Element XStartPos dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element XStartPos dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }
                                            //jesli nie istnieje element XStopPos  
                                            //lub nie posiada wartosci lub jego wartosc nie jest liczba
                                            try{
                                                NodeList xStopPosList = tagElem.getElementsByTagName("XStopPos");
                                                Element xStopPosElem = (Element)xStopPosList.item(0);
                                                NodeList xStopPosValue = xStopPosElem.getChildNodes();
                                                xStopPos = Float.parseFloat(xStopPosValue.item(0).getNodeValue().replaceAll(",", "."));
                                            }
                                            catch (NumberFormatException e){
                                                throw new PlusEFakturaException("Element XStopPos dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element XStopPos dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }

                                            //wartosci nieujemne
                                            if (xStartPos < 0 || xStopPos < 0){
                                                throw new PlusEFakturaException("Wartosci elementow XStartPos i XStopPos dla indeksu o nazwie " + indexElementName + " nie maja oczekiwanych wartosci nieujemnych");
                                            }
                                            // Equal positions are rejected too, e.g. XStartPos 100
                                            // with XStopPos 100.
                                            if (xStopPos <= xStartPos){
                                                throw new PlusEFakturaException("Element XStartPo_ posiada wieksza wartosc od elementu XStopPos dla indeksu o nazwie " + indexElementName);
                                            }
                                            //MergedLines - element wymagany, wartosc nieujemna
                                            try{
                                                NodeList mergedLinesList = tagElem.getElementsByTagName("MergedLines");
                                                Element mergedLinesElem = (Element)mergedLinesList.item(0);
                                                NodeList mergedLinesValue = mergedLinesElem.getChildNodes();
                                                mergedLines = Integer.parseInt(mergedLinesValue.item(0).getNodeValue());
                                            }
                                            catch (NumberFormatException e){
                                                throw new PlusEFakturaException("Element MergedLines dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                            }
                                            catch (Exception e){
                                                throw new PlusEFakturaException("Element MergedLines dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                            }

                                            // MergedLines 0 is allowed.
                                            if (mergedLines < 0){
                                                throw new PlusEFakturaException("Element MergedLines dla indeksu o nazwie " + indexElementName + " posiada zabroniona wartosc ujemna");
                                            }

                                            String eliminateDuplicationStringValue = "";
                                            try{
                                                NodeList eliminateDuplicationList = tagElem.getElementsByTagName("EliminateDuplication");
                                                Element eliminateDuplicationElem = (Element)eliminateDuplicationList.item(0);
                                                NodeList eliminateDuplicationValue = eliminateDuplicationElem.getChildNodes();
                                                eliminateDuplicationStringValue = eliminateDuplicationValue.item(0).getNodeValue();
                                            }
                                            catch (Exception e){
                                                eliminateDuplicationStringValue = "False";
                                            }

                                            //jesli wartosc jest nieprawidlowa, konczymy mapowanie z logiem i wyjatkiem
                                            if (eliminateDuplicationStringValue == null || (!eliminateDuplicationStringValue.equalsIgnoreCase("True") && !eliminateDuplicationStringValue.equalsIgnoreCase("False"))){
                                                throw new PlusEFakturaException("W szablonie w elemencie EliminateDuplication dla indeksu " + indexElementName + " dozwolone sa tylko wartosci True i False.");
                                            }

                                            eliminateDuplication = Boolean.parseBoolean(eliminateDuplicationStringValue); 
                                        }
                                        else{
                                            // RecordIndex needs Value, LastValue, a TableEnd text,
                                            // the same column window as TableIndex and a non-blank
                                            // RecordFormatAction. It reads neither MergedLines nor
                                            // EliminateDuplication, so those keep their reset
                                            // values 0 and false.
                                            if (type.equalsIgnoreCase("RecordIndex")) {
                                                //wartosc elementu nie bedzie atrybutem, a jego wartoscia
                                                //jesli nie istnieje element value lub nie posiada wartosci
                                                try{
                                                    NodeList valueList = tagElem.getElementsByTagName("Value");
                                                    Element valueElem = (Element)valueList.item(0);
                                                    NodeList valueValue = valueElem.getChildNodes();
                                                    value = valueValue.item(0).getNodeValue();
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }                                        
                                        
                                                //jesli nie posiada wartosci
                                                if (StringUtils.isBlank(value)){
                                                    throw new PlusEFakturaException("Element Value dla indeksu " + indexElementName + " nie posiada wartosci");
                                                }

                                                //jesli LastValue nie posiada wartosci
                                                try{
                                                    NodeList lastValueList = tagElem.getElementsByTagName("LastValue");
                                                    Element lastValueElem = (Element)lastValueList.item(0);
                                                    NodeList lastValueValue = lastValueElem.getChildNodes();
                                                    lastvalue = lastValueValue.item(0).getNodeValue();
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element LastValue dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }                                        
                                                //jesli nie posiada wartosci
                                                if (StringUtils.isBlank(lastvalue)){
                                                    throw new PlusEFakturaException("Element LastValue dla indeksu " + indexElementName + " nie posiada wartosci");
                                                }

                                                //element TableEnd
                                                try{
                                                    NodeList tableEndList = tagElem.getElementsByTagName("TableEnd");
                                                    Element tableEndElem = (Element)tableEndList.item(0);
                                                    NodeList tableEndValue = tableEndElem.getChildNodes();
                                                    tableEnd = tableEndValue.item(0).getNodeValue();
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element TableEnd dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }                                        
                                                //jesli nie posiada wartosci
                                                if (StringUtils.isBlank(tableEnd)){
                                                    throw new PlusEFakturaException("Element TableEnd dla indeksu " + indexElementName + " nie posiada wartosci");
                                                }

                                                //jesli nie istnieje element XStartPos  
                                                //lub nie posiada wartosci lub jego wartosc nie jest liczba
                                                try{
                                                    NodeList xStartPosList = tagElem.getElementsByTagName("XStartPos");
                                                    Element xStartPosElem = (Element)xStartPosList.item(0);
                                                    NodeList xStartPosValue = xStartPosElem.getChildNodes();
                                                    xStartPos = Float.parseFloat(xStartPosValue.item(0).getNodeValue().replaceAll(",", "."));
                                                }
                                                catch (NumberFormatException e){
                                                    throw new PlusEFakturaException("Element XStartPos dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element XStartPos dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }
                                                //jesli nie istnieje element XStopPos  
                                                //lub nie posiada wartosci lub jego wartosc nie jest liczba
                                                try{
                                                    NodeList xStopPosList = tagElem.getElementsByTagName("XStopPos");
                                                    Element xStopPosElem = (Element)xStopPosList.item(0);
                                                    NodeList xStopPosValue = xStopPosElem.getChildNodes();
                                                    xStopPos = Float.parseFloat(xStopPosValue.item(0).getNodeValue().replaceAll(",", "."));
                                                }
                                                catch (NumberFormatException e){
                                                    throw new PlusEFakturaException("Element XStopPos dla indeksu " + indexElementName + " musi byc wartoscia liczbowa");
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element XStopPos dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }

                                                //wartosci nieujemne
                                                if (xStartPos < 0 || xStopPos < 0){
                                                    throw new PlusEFakturaException("Wartosci elementow XStartPos i XStopPos dla indeksu o nazwie " + indexElementName + " nie maja oczekiwanych wartosci nieujemnych");
                                                }
                                                if (xStopPos <= xStartPos){
                                                    throw new PlusEFakturaException("Element XStartPo_ posiada wieksza wartosc od elementu XStopPos dla indeksu o nazwie " + indexElementName);
                                                }

                                                try{
                                                    NodeList recordFormatActionList = tagElem.getElementsByTagName("RecordFormatAction");
                                                    Element recordFormatActionElem = (Element)recordFormatActionList.item(0);
                                                    NodeList recordFormatActionValue = recordFormatActionElem.getChildNodes();
                                                    recordFormatAction = recordFormatActionValue.item(0).getNodeValue();
                                                }
                                                catch (Exception e){
                                                    throw new PlusEFakturaException("Element RecordFormatAction dla indeksu " + indexElementName + " nie istnieje lub nie posiada wartosci");
                                                }              
                                                //jesli nie posiada wartosci
                                                if (StringUtils.isBlank(recordFormatAction)){
                                                    throw new PlusEFakturaException("Element RecordFormatAction dla indeksu " + indexElementName + " nie posiada wartosci");
                                                }
                                            }
                                        }
                                    }
                                }        

                            //regex dziala dla wszystkich typow poza Value
                            try{
                                // Regex is optional and is read for every type. For Value indexes
                                // it is validated and stored, but findIndexValueFromTemplate
                                // returns the FixedValue without applying it.
                                NodeList regexList = tagElem.getElementsByTagName("Regex");
                                Element regexElem = (Element)regexList.item(0);
                                NodeList regexValue = regexElem.getChildNodes();
                                regex = regexValue.item(0).getNodeValue();
                            }
                            catch (Exception e){
                                regex = "";
                            }
		                    
		                    //obsluga podanego regexa
		                    if (StringUtils.isNotBlank(regex)){
		                    	//sprawdzenie, czy regex jest poprawny
		                    	try{
		                    		// Compiled only to prove the expression is valid. The pattern
		                    		// is discarded, and the regex is applied later through
		                    		// PlusEFakturaTools.useRegexForIndexValue.
		                    		Pattern.compile(regex);
                                
		                    		//jesli podany jest regex, wymagany jest takze MatchingNo
		                    		String sMatchingNo = "";
		                    		try{
		                    			NodeList matchingNoList = tagElem.getElementsByTagName("MatchingNo");
	                            	    Element matchingNoElem = (Element)matchingNoList.item(0);
	                            		NodeList matchingNoValue = matchingNoElem.getChildNodes();
		                    			sMatchingNo = matchingNoValue.item(0).getNodeValue();
		                    		}
		                    		catch (Exception e){
		                    			sMatchingNo = "";
		                    		}
		                    		
		                			// Giving a regex without MatchingNo rejects the index.
		                			if (StringUtils.isBlank(sMatchingNo)){
		                				throw new PlusEFakturaException("W szablonie dla indeksu " + indexElementName + " nie okreslono pola MatchingNo, ktore jest obowiazkowe w przypadku podania pola Regex");
		                			}
		                			// A non-numeric MatchingNo such as "first" raises
		                			// NumberFormatException, which the handler below catches. The
		                			// PlusEFakturaExceptions thrown in this block are not caught
		                			// by these two handlers and leave the index as usual.
		                			matchingNo = Integer.valueOf(sMatchingNo);
		                			if (matchingNo < 1){
		                				throw new PlusEFakturaException("Wartosc elementu MatchingNo dla indeksu " + indexElementName + " ma zabroniona wartosc mniejsza od 1");
		                			}
		                    	}
			                    catch (PatternSyntaxException e){
			                    	//nieprawidlowa konstrukcja regexa
			                    	throw new PlusEFakturaException("W szablonie dla indeksu " + indexElementName + " niepoprawnie okreslono wyrazenie regularne w polu Regex");
			                    }
			                    catch (NumberFormatException e){
			                    	throw new PlusEFakturaException("Element MantchingNo dla indeksu o nazwie  " + indexElementName + " musi byc wartoscia liczbowa");
			                    }
		                    }


                            //formatowanie
                            NodeList formatActionList = null;
                            Element formatActionElem = null;
                            // FormatAction is optional, and a missing or blank one means no
                            // formatting. Text as amount needs no attributes. Every other action
                            // needs the attributes checked below, and an unknown action name
                            // rejects the index.
                            try{
                                formatActionList = tagElem.getElementsByTagName("FormatAction");
                            	formatActionElem = (Element)formatActionList.item(0);
                            	NodeList formatActionValue = formatActionElem.getChildNodes();
                                formatAction = formatActionValue.item(0).getNodeValue();
                            }
                            catch (Exception e){
                                formatAction = "";
                            }

                            // The element is needed again to read the action's attributes, so both
                            // the text and the element must be present.
                            if (StringUtils.isNotBlank(formatAction) && formatActionElem != null){
                                if (!formatAction.equalsIgnoreCase("Text as amount")){
                                    // Both patterns must be non-blank and acceptable to
                                    // SimpleDateFormat. fromDate parses the extracted text and
                                    // toDate prints the result.
                                    if (formatAction.equalsIgnoreCase("Date format")){
                                	format1 = formatActionElem.getAttribute("fromDate");
                                        format2 = formatActionElem.getAttribute("toDate");
                                        if (StringUtils.isBlank(format1)){
                                            throw new PlusEFakturaException("Brak atrybutu fromDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                        }
                                        //jesli atrybut zawiera błędny format
                                        try{
                                            // The SimpleDateFormat constructor throws
                                            // IllegalArgumentException for an illegal pattern
                                            // letter, as in "dd.QQ.yyyy". The instance itself is
                                            // not kept.
                                            SimpleDateFormat tempSDF = new SimpleDateFormat(format1);
                                        }
                                        catch (IllegalArgumentException e){
                                            throw new PlusEFakturaException("Niedozwolony format daty w atrybucie fromDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                        }
                                        if (StringUtils.isBlank(format2)){
                                            throw new PlusEFakturaException("Brak atrybutu toDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                        }
                                        //jesli atrybut zawiera błędny format
                                        try{
                                            SimpleDateFormat tempSDF = new SimpleDateFormat(format2);
                                        }
                                        catch (IllegalArgumentException e){
                                            throw new PlusEFakturaException("Niedozwolony format daty w atrybucie toDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                        }
                                    }
                                    else{
                                    	if (formatAction.equalsIgnoreCase("Add days")){
                                    	// addDaysTo names another index of the same template,
                                    	// whose value supplies the base date. fromDate is the
                                    	// pattern that value is parsed with, and toDate, when
                                    	// given, is the output pattern.
                                    	format1 = formatActionElem.getAttribute("addDaysTo");
                                            format2 = formatActionElem.getAttribute("fromDate");
                                            format3 = formatActionElem.getAttribute("toDate");
                                            if (StringUtils.isBlank(format1)){
                                                throw new PlusEFakturaException("Brak atrybutu addDaysTo dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                            }
                                            if (StringUtils.isBlank(format2)){
                                                throw new PlusEFakturaException("Brak atrybutu fromDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                            }
                                            //jesli atrybut zawiera błędny format
                                            try{
                                                SimpleDateFormat tempSDF = new SimpleDateFormat(format2);
                                            }
                                            catch (IllegalArgumentException e){
                                                throw new PlusEFakturaException("Niedozwolony format daty w atrybucie dateFormat dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                            }
                                            // toDate is optional here. When it is empty the result
                                            // keeps the fromDate pattern.
                                            if (StringUtils.isNotBlank(format3)){
                                                //jesli atrybut zawiera błędny format
                                                try{
                                                    SimpleDateFormat tempSDF = new SimpleDateFormat(format3);
                                                }
                                                catch (IllegalArgumentException e){
                                                    throw new PlusEFakturaException("Niedozwolony format daty w atrybucie toDate dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                                }
                                            }
                                    	}
                                        else{
                                            if (formatAction.equalsIgnoreCase("Remove chars")){
                                                format1 = formatActionElem.getAttribute("chars");
                                                // Uses isEmpty rather than isBlank, so a single
                                                // space is a valid chars, prefix or postfix value.
                                                // For example, chars=" " strips every space from the
                                                // value.
                                                if (StringUtils.isEmpty(format1)){
                                                    throw new PlusEFakturaException("Brak atrybutu chars dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                                }
                                            }
                                            else{
                                                if (formatAction.equalsIgnoreCase("Add prefix") || formatAction.equalsIgnoreCase("Remove prefix")){
                                                format1 = formatActionElem.getAttribute("prefix");
                                                    if (StringUtils.isEmpty(format1)){
                                                        throw new PlusEFakturaException("Brak atrybutu prefix dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                                    }                                		
                                                }
                                                else{
                                                    if (formatAction.equalsIgnoreCase("Add postfix") || formatAction.equalsIgnoreCase("Remove postfix")){
                                                        format1 = formatActionElem.getAttribute("postfix");
                                                        if (StringUtils.isEmpty(format1)){
                                                            throw new PlusEFakturaException("Brak atrybutu postfix dla wybranego formatowania dla indeksu o nazwie " + indexElementName);
                                                        }                                		
                                                    }
                                                    else{
                                                        // Any action name not listed, e.g. "Uppercase",
                                                        // rejects the index rather than being ignored.
                                                        throw new PlusEFakturaException("Nieznane formatowanie w tagu FormatAction dla indeksu o nazwie " + indexElementName);

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            }

                            // Every field is copied whatever the type. Fields the type does not
                            // use carry the defaults set at the top of this iteration.
                            oneTag.setType(type);
                            oneTag.setValue(value);
                            oneTag.setLocation(location);
                            oneTag.setLines(lines);
                            oneTag.setSpaces(spaces);
                            oneTag.setWords(words);
                            oneTag.setLastvalue(lastvalue);        
                            oneTag.setRepeat(repeat);
                            oneTag.setEliminateDuplication(eliminateDuplication);

                            oneTag.setStartRow(startRow);
                            oneTag.setStartColumn(startColumn);
                            oneTag.setEndRow(endRow);
                            oneTag.setEndColumn(endColumn);
                            
                            oneTag.setRegex(regex);
                            oneTag.setMatchingNo(matchingNo);
                            oneTag.setFixedValue(fixedValue);
                            
                            oneTag.setXStartPos(xStartPos);
                            oneTag.setXStopPos(xStopPos);
                            oneTag.setMergedLines(mergedLines);
                            oneTag.setTableEnd(tableEnd);
                            oneTag.setRecordFormatAction(recordFormatAction);
                            
                            oneTag.setFormatAction(formatAction);
                            oneTag.setFormat1(format1);
                            oneTag.setFormat2(format2);
                            oneTag.setFormat3(format3);

                            // Stored under the index name. Only indexes that reach this line are
                            // mapped later.
                            indexMap.setOneTag(indexElementName, oneTag);
                        }
                    }
                    catch (PlusEFakturaException e){
                        log.warn(e.getMessage());
                        clientLog.warn(e.getMessage());
                        if (templateMismatchAttService != null){
                            throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
                        }
                        PlusEFakturaTools.handleException(ao);
                    }
                    catch (Exception e){
                        log.error(e.getMessage(), e);
                        if (templateMismatchAttService != null){
                            throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
                        }
                        PlusEFakturaTools.handleException(ao);
                    }
                }
                
            }
            catch (AttachmentServiceException e){
                // Rethrown unchanged so the generic catch below does not turn a diversion into a
                // TEMPLATE_ERROR.
                throw e;
            }
            catch (Exception e){
                // Anything else escaping the definition loop is recorded as a template error. The
                // new exception then goes to the outer catch of runEngine.
                result.setMsgStatus(MsgStatus.TEMPLATE_ERROR);
                log.error(e.getMessage());
                throw new PlusEFakturaException("Blad podczas parsowania szablonu faktury dla dostawcy o adresie " + emailAddress);
            }

            // The map is empty when the template has no Index elements or every one was rejected
            // above.
            if (indexMap.getAll() == null || indexMap.getAll().size() <= 0){
                result.setMsgStatus(MsgStatus.NO_MAPPING_FOUND);
                throw new PlusEFakturaException("Nie wykryto zadnego mapowania indeksow z faktury pdf. Sprawdz szablon");
            }
            
            // Set before any value is extracted. TAK is therefore written once the template yields
            // at least one valid definition, even if every mapping below fails and handleException
            // lets the method continue.
            isEInvoice = true;
                        
            log.info("Proba mapowania indeksow z zawartosci pliku pdf");
            // Each stored index is mapped on its own. A failure does not stop the others unless a
            // template-mismatch rule diverts the attachment.
            Iterator<String> iter = indexMap.getAll().keySet().iterator();
            while(iter.hasNext()){
                try{
                    String thisIndexValue = "";
                    indexElementName = iter.next();
                    // Several values joined with ';' may come back for repeated, table or record
                    // indexes, so the entry becomes e.g. "17;A;B".
                    thisIndexValue = findIndexValueFromTemplate(indexMap, pdfFile, pdfFileContent, indexElementName);
                    // Looks up the archive index id by name within the document class. "-1" means
                    // the class has no such index, and the value is dropped with a warning.
                    String thisIndexId = PlusEFakturaTools.GetIndexIdForDocClass(archiveClass, indexElementName);
                    if(!thisIndexId.equalsIgnoreCase("-1")){
                        // Entries have the form "id;value", e.g. "17;INV-001".
                        EFakturaIndecies.add(thisIndexId + ";" + thisIndexValue);
                        log.info("Mapowanie indeksu " + indexElementName + " na podstawie szablonu z zawartosci pliku pdf zakonczone powodzeniem");
                        engResult.setElectronicInvoice(true);
                    }
                    else{
                        log.warn("Indeks o nazwie " + indexElementName + " nie istnieje w klasie dokumentow " + archiveClass + ". Brak mozliwosci przypisania wartosci");
                    }
                }
                catch(PlusEFakturaException e){
                    // Mapping failure of one index. The status and the index name go into result,
                    // so the caller can see which indexes stayed empty. Unless the
                    // template-mismatch rule diverts the attachment, handleException is called and
                    // the loop continues.
                    log.warn(e.getMessage());
                    clientLog.warn(e.getMessage());
                    result.setMsgStatus(MsgStatus.INDEX_MAPPING_EXCEPTION);
                    result.addUnmappedIndex(indexElementName);
                    if (templateMismatchAttService != null){
                        throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
                    }
                    PlusEFakturaTools.handleException(ao);
                    // Switches the flag off. A later index that maps switches it on again.
                    engResult.setElectronicInvoice(false);
                }
                catch(Exception e){
                    log.error(e.getMessage(), e);
                    result.setMsgStatus(MsgStatus.INDEX_MAPPING_EXCEPTION);
                    result.addUnmappedIndex(indexElementName);
                    if (templateMismatchAttService != null){
                        throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
                    }
                    PlusEFakturaTools.handleException(ao);
                    engResult.setElectronicInvoice(false);
                }
            }
        }
        catch (PlusEFakturaException e){
            // Handles the exceptions thrown for a missing sender, a missing or broken template, or
            // no usable mapping. The matching MsgStatus was already set where each was thrown.
            log.warn(e.getMessage());
            clientLog.warn(e.getMessage());
            if (templateMismatchAttService != null){
                throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
            }
            PlusEFakturaTools.handleException(ao);
        }
        catch (AttachmentServiceException e){
            // Rethrown so the generic catch below cannot swallow it.
            throw e;
        }
        catch (IndexesMappingException e){
            throw e;
        }
        catch (Exception e){
            // Unexpected failures, such as an unknown detection type name, are logged with their
            // stack trace and otherwise treated like the cases above.
            log.error(e.getMessage(), e);
            if (templateMismatchAttService != null){
                throw new AttachmentServiceException(templateMismatchAttService, message, pdfFile, ao);
            }
            PlusEFakturaTools.handleException(ao);
        }
        // Runs after both success and a handled failure, so whenever the method gets this far, the
        // e-invoice index receives TAK or NIE if the class has one. A null eInvoiceIndexId throws
        // inside this try and is only logged, and no flag entry is added.
        try{
            if(!eInvoiceIndexId.equalsIgnoreCase("-1")){
                if(isEInvoice){
                    EFakturaIndecies.add(eInvoiceIndexId + ";" + "TAK");
                }
                else{
                    EFakturaIndecies.add(eInvoiceIndexId + ";" + "NIE");
                }
            }
            else{
                log.warn("Indeks o nazwie Faktura elektroniczna nie istnieje w klasie dokumentow " + archiveClass + ". Brak mozliwosci przypisania wartosci");
            }
        }
        catch (Exception e){
            log.error(e.getMessage()); 
        }
        
        // The set handed back holds the caller's earlier entries, the mapped values and the flag
        // together.
        engResult.setIndexes(EFakturaIndecies);
        return engResult;
    } 
    
    /*
     * Metoda znajduje wartosc indeksu i ewentualne parsuje i formatuje ja zgodnie z szablonem
     */
    private String findIndexValueFromTemplate(IndexElement indexMap, File pdfFile, String pdfFileContent, String indexElementName) throws PlusEFakturaException{
        // Resolves one index to its final string. Value returns FixedValue as it is. The other
        // four types first collect one or more raw strings into storage; each is then cleaned and
        // passed through the regex and format action, blanks left by an ignored regex are dropped,
        // and the rest are joined by verifyDuplication. A blank final result throws
        // PlusEFakturaException. The Add days format action also calls this method recursively to
        // resolve the index holding its base date.
        String thisIndexValue = "";
        
        //mapa szablony
        TagElement oneTag = indexMap.getOneTag(indexElementName);
        // Null when the name was never stored, for example when an Add days action's addDaysTo
        // names an index that does not exist or was rejected during template validation.
        if (oneTag == null){
            throw new PlusEFakturaException("Brak definicji mapowania indeksu o nazwie " + indexElementName + " w szablonie");
        }
        String type = oneTag.getType();
        String value = oneTag.getValue();
        String location = oneTag.getLocation();
        String lastvalue = oneTag.getLastvalue();
        boolean repeat = oneTag.isRepeat();
        boolean eliminateDuplication = oneTag.isEliminateDuplication();

        int startRow = oneTag.getStartRow();
        int startColumn = oneTag.getStartColumn();
        int endRow = oneTag.getEndRow();
        int endColumn = oneTag.getEndColumn();

        String fixedValue = oneTag.getFixedValue();
        
        // PDF resources are used only by TableIndex and RecordIndex. They are opened on each call
        // and closed in the finally blocks below.
        FileInputStream fis = null;
        PDFParser parser = null;
        COSDocument cosDoc = null;
        PDDocument pdDoc = null;

        //jesli typ Value, zwracamy wartosc elementu <FixedValue>
        if (type.equalsIgnoreCase("Value")){
            // No trimming, regex or format is applied to a constant. An empty FixedValue ends in
            // the blank check at the end of this method.
            log.info("Proba mapowania stalej wartosci " + fixedValue + " dla indeksu " + indexElementName);
            thisIndexValue = fixedValue;
        }
        else{
            // Raw extracted strings. Fixed adds one, Movable adds one per marker occurrence
            // visited, and the two strippers return their own lists.
            List<String> storage = new ArrayList<String>();
            //jesli index typu Fixed, mapowanie i ewentualne formatowanie i wyrazenie regularne
            if (type.equalsIgnoreCase("Fixed")){
                // Fixed takes the text from column StartColumn of row StartRow up to and including
                // column EndColumn of row EndRow. Both are counted from 1, and rows are separated
                // by Constants.ENTER. Example: with row 2 reading "No: 12345" and StartRow 2,
                // StartColumn 5, EndRow 2, EndColumn 9, fromPos lands on '1', toPos just after
                // '5', and the value is "12345".
                int fromPos = 0;
                int toPos = 0;
                int enterPos = 0;
                
                //okreslenie pozycji, od ktorej bedzie rozpoczete wczytywanie wartosci
                //znalezienie wiersza, od ktorego rozpoczyna sie wyrazenie
                while (startRow > 1){
                    // Skips StartRow-1 separators to reach the first character of row StartRow.
                    // The counters are local copies, so the stored TagElement keeps its values.
                    enterPos = pdfFileContent.indexOf(Constants.ENTER, fromPos);
                    if (enterPos == -1){
                        throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole StartRow dla indeksu " + indexElementName + " w definicji szablonu");
                    }
                    //nowa pozycja poszukiwania
                    fromPos = enterPos + Constants.ENTER.length();
                    startRow--;
                }
                //sprawdzenie, czy jest wystarczajaco kolumn,
                enterPos = pdfFileContent.indexOf(Constants.ENTER, fromPos);
                // Row length is the distance to the next separator, or to the end of the text on
                // the last row. StartColumn may equal that length, which selects the row's last
                // character, but a 3-character row with StartColumn 4 is rejected.
                if (enterPos == -1){
                	enterPos = pdfFileContent.length();
                }
                if ((enterPos - fromPos) < startColumn){
                	throw new PlusEFakturaException("Przekroczono zakres linii wyznaczonej za pomoca StartRow. Sprawdz wartosc pola StartColumn dla indeksu " + indexElementName);
                }
                //przesuniecie o startColumn (kolumny liczone od 1)
                fromPos = fromPos + startColumn - 1;
                
                //znalezienie wiersza, do ktorego trwa wyrazenie
                enterPos = 0;
                // Same walk from the start of the text for EndRow. It leaves toPos on the first
                // character of that row.
                while (endRow > 1){
                    enterPos = pdfFileContent.indexOf(Constants.ENTER, toPos);
                    if (enterPos == -1){
                        throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole EndRow dla indeksu " + indexElementName + " w definicji szablonu");
                    }
                    //nowa pozycja poszukiwania
                    toPos = enterPos + Constants.ENTER.length();
                    endRow--;
                }
                //sprawdzenie, czy jest wystarczajaco kolumn,
                enterPos = pdfFileContent.indexOf(Constants.ENTER, toPos);
                // On the last row there is no following separator, so the text length is the
                // limit. On other rows the row must hold at least EndColumn characters.
                if (enterPos == -1){
                	enterPos = pdfFileContent.length();
                	if ((toPos + endColumn) > enterPos){
                		throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz wartosc pola EndColumn dla indeksu " + indexElementName);
                	}
                }
                else{
                	if ((enterPos - toPos) < endColumn){
                    	throw new PlusEFakturaException("Przekroczono zakres linii wyznaczonej za pomoca EndRow. Sprawdz wartosc pola EndColumn dla indeksu " + indexElementName);
                    }
                }
                // Adding EndColumn without subtracting one makes toPos an exclusive end, so column
                // EndColumn is included. EndColumn 0 ends the value just before row EndRow.
                toPos = toPos + endColumn;

                //wartosc pomiedzy
                if (fromPos < 0 || toPos < 0 || fromPos >= toPos){
                		// Guarantees a non-empty, forward range before the substring is taken.
                		throw new PlusEFakturaException("Blad podczas wyznaczania wartosci indeksu, nie mozna poprawnie okreslic miejsc rozpoczecia i zakonczenia pobierania wartosci. Sprawdz w szablonie definicje mapowania dla indeksu " + indexElementName);
                }

                // The span may cross row separators. useRegexAndFormatForOne later turns \n and \r
                // into spaces.
                storage.add(pdfFileContent.substring(fromPos, toPos));
            }
            else{
                //jesli indeks typu Movable, mapowanie i ewentualne formatowanie - mapowanie zalezne od pozycji
                if (type.equalsIgnoreCase("Movable")){
                    // Movable finds a marker and walks from it, forward for After or backward for
                    // Before. It moves by Lines rows and Spaces space runs, then takes text up to
                    // Words words or up to LastValue.
                    String tempValue = "";
                    int tagPos = -1;
                    int valueLength = 0;
                    // @SOF@ anchors at position 0 and @EOF@ at the end of the text, both with
                    // marker length 0.
                    if (value.compareTo("@SOF@") == 0){
                        tagPos = 0;
                    } 
                    else{
                        if (value.compareTo("@EOF@") == 0){
                            tagPos = pdfFileContent.length();
                        }
                        else{
                            // Any other Value is searched with case, so "Total" does not match
                            // "TOTAL". Its first occurrence is used.
                            tagPos = pdfFileContent.indexOf(value);
                            valueLength = value.length();
                        }
                    }

                    // Only an ordinary marker can be missing.
                    if (tagPos == -1){
                        throw new PlusEFakturaException("Faktura pdf nie zawiera tagu o wartosci " + value + ". Indeks o nazwie " + indexElementName + " nie bedzie mapowany");
                    }

                    // One extraction per pass. With Repeat, the next pass searches from one
                    // character after the previous marker, so every occurrence of the marker text
                    // is visited, overlapping ones included.
                    do{ 
                        tempValue = "";
                        // Re-read on every pass because the walks below count these copies down to
                        // zero.
                        int lines = oneTag.getLines();
                        int spaces = oneTag.getSpaces();
                        int words = oneTag.getWords();
                        int securityPos = 0;
     
                        // After starts just past the marker text, e.g. on the space that follows
                        // "Total:".
                        if (location.equalsIgnoreCase("After")){
                            //aktualna pozycja zaczyna sie od pozycji tagu i doliczenia jego dlugosci
                            int valuePos = tagPos + valueLength;

                            //przejscie o zadana liczbe linii
                            while (lines > 0){
                                //wyszukaj najblizszy enter
                                int enterPos = pdfFileContent.indexOf(Constants.ENTER, valuePos);
                                if (enterPos == -1){
                                    throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole Lines dla indeksu " + indexElementName + " w definicji szablonu");
                                }
                                //nowa pozycja poszukiwania
                                valuePos = enterPos + Constants.ENTER.length();
                                lines--;
                            }

                            //pozniej dodanie wartosci spaces, jesli istnieja
                            //wyznaczenie najblizszego enter (granica biezacej linii)
                            securityPos = pdfFileContent.indexOf(Constants.ENTER, valuePos);
                            // The end of the current row limits the space skipping.
                            if (securityPos == -1){
                                securityPos = pdfFileContent.length();
                            }
                            // Each Spaces step jumps past the next run of spaces on the row. With
                            // "Total:  12 PLN" and Spaces 1, the two spaces after the colon count
                            // as one run and valuePos lands on "12". With "Total:12 PLN" the same
                            // setting skips "12" and lands on "PLN".
                            while (spaces > 0){
                                //kolejne spacje pod rzad traktowane sa jako jedna
                                do{
                                    int spacePos = pdfFileContent.indexOf(" ", valuePos);
                                    // A space beyond the row end would take the step onto another
                                    // row, which is not allowed.
                                    if (spacePos == -1 || spacePos > securityPos){
                                        throw new PlusEFakturaException("Ilosc spacji powoduje przejscie do kolejnej linii. Sprawdz pole Spaces indeksu " + indexElementName + " w definicji szablonu");
                                    }
                                    valuePos = spacePos + " ".length();
                                }
                                while (valuePos < securityPos && pdfFileContent.substring(valuePos, valuePos + 1).equalsIgnoreCase(" "));
                                spaces--;
                            }

                            //nowa wartosc (koniec indeksu, przed word lub lastvalue)
                            int endValuePos = valuePos;
                            // In Words mode each step moves the end bound just past the next
                            // space. If that space lies beyond the current row, the bound moves to
                            // the start of the next row instead, and the row limit follows.
                            // Running out of spaces once lets the end of the text act as the last
                            // boundary, and a further step throws. Example: from "12 PLN" with
                            // Words 1 the span is "12 ", trimmed later to "12".
                            if (StringUtils.isBlank(lastvalue)){
                                securityPos = pdfFileContent.indexOf(Constants.ENTER, valuePos);
                                if (securityPos == -1){
                                    securityPos = pdfFileContent.length();
                                }
                                boolean reachedEOF = false;
                                while (words > 0){
                                    int nextWordPos = pdfFileContent.indexOf(" ", endValuePos);
                                    if (nextWordPos == -1 && reachedEOF){
                                        throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole Words indeksu " + indexElementName + " w definicji szablonu");
                                    }
                                    if (nextWordPos == -1 && !reachedEOF){
                                        reachedEOF = true;
                                        nextWordPos = pdfFileContent.length();
                                    }

                                    // Crossing the row limit counts as one word and moves the end
                                    // bound to the start of the next row.
                                    if (nextWordPos > securityPos){
                                        endValuePos = securityPos + Constants.ENTER.length();
                                        securityPos = pdfFileContent.indexOf(Constants.ENTER, endValuePos);
                                        if (securityPos == -1){
                                            securityPos = pdfFileContent.length();
                                        }
                                    }
                                    else{
                                        // Normally the following space is included in the span. At
                                        // the end of the text nothing follows to include.
                                        if (!reachedEOF){
                                            endValuePos = nextWordPos + " ".length();
                                        }
                                        else{
                                            endValuePos = nextWordPos;
                                        }
                                    }
                                    words--;
                                }
                            }
                            else{
                                // In LastValue mode, @EOF@ takes everything to the end of the text
                                // and @EOL@ everything to the end of the current row. Any other
                                // text ends the value just before its first occurrence at or after
                                // valuePos, so LastValue itself is not included.
                                if (lastvalue.compareTo("@EOF@") == 0){
                                    endValuePos = pdfFileContent.length();
                                }
                                else{
                                    if (lastvalue.compareTo("@EOL@") == 0){
                                        //EOL wyznaczymy przechodzac od pozycji startowej do najblizszego ENTER
                                        endValuePos = pdfFileContent.indexOf(Constants.ENTER, valuePos);
                                        if (endValuePos == -1){
                                            endValuePos = pdfFileContent.length();
                                        }
                                    }
                                    else{
                                        endValuePos = pdfFileContent.indexOf(lastvalue, valuePos);
                                        if (endValuePos == -1){
                                            throw new PlusEFakturaException("Nie znaleziono tagu " + lastvalue + " od tagu " + value + " do konca pliku dla indeksu o nazwie " + indexElementName);
                                        }
                                    }
                                }
                            }

                            // An empty or inverted span leaves tempValue empty. It is still
                            // stored, and the blank check in useRegexAndFormatForOne then fails
                            // the whole index.
                            if (valuePos != -1 && endValuePos > valuePos){
                                tempValue = pdfFileContent.substring(valuePos, endValuePos);
                            }
                        }
                        else{
                            // Before mirrors After. The value lies to the left of valuePos, which
                            // starts on the marker's first character and acts as the exclusive
                            // right end, while endValuePos becomes the left bound.
                            if(location.equalsIgnoreCase("Before")){
                                //aktualna pozycja zaczyna sie od pozycji tagu
                                int valuePos = tagPos;

                                //przejscie o zadana liczbe linii wstecz
                                while (lines > 0){
                                    //wyszukaj najblizszy enter
                                    int enterPos = pdfFileContent.lastIndexOf(Constants.ENTER, valuePos - 1);
                                    // Each Lines step moves valuePos back to the separator that
                                    // ends the previous row, just after that row's last character.
                                    if (enterPos == -1){
                                        throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole Lines dla indeksu " + indexElementName + " w definicji szablonu");
                                    }
                                    //nowa pozycja poszukiwania
                                    valuePos = enterPos;
                                    lines--;
                                }
                                //pozniej dodanie wartosci spaces, jesli istnieja
                                //wyznaczenie najblizszego enter
                                securityPos = pdfFileContent.lastIndexOf(Constants.ENTER, valuePos - 1);
                                // The start limit of the current row is the separator before it,
                                // or 0 on the first row.
                                if (securityPos == -1){
                                    securityPos = 0;
                                }
                                // Each Spaces step moves valuePos to the leftmost space of the
                                // previous run. Because valuePos is the exclusive end, those
                                // spaces stay out of the value.
                                while (spaces > 0){
                                    //kolejne spacje pod rzad traktowane sa jako jedna
                                    do{
                                        int spacePos = pdfFileContent.lastIndexOf(" ", valuePos - 1);
                                        if (spacePos == -1 || spacePos < securityPos){
                                            throw new PlusEFakturaException("Ilosc spacji powoduje przejscie do kolejnej linii. Sprawdz pole Spaces indeksu " + indexElementName + " w definicji szablonu");
                                        }
                                        valuePos = spacePos;
                                    }
                                    while (valuePos > securityPos && pdfFileContent.substring(valuePos - 1, valuePos).equalsIgnoreCase(" "));
                                    spaces--;
                                }

                                //nowa wartosc (koniec indeksu, przed word lub lastvalue)
                                int endValuePos = valuePos;
                                // In backward Words mode each step moves the left bound onto the
                                // previous space, so the span starts with that space until it is
                                // trimmed. When the previous space lies on an earlier row, the
                                // bound becomes the start of the current row and the row limit
                                // moves up one row. At the start of the text, position 0 serves as
                                // the bound.
                                if (StringUtils.isBlank(lastvalue)){
                                    securityPos = pdfFileContent.lastIndexOf(Constants.ENTER, valuePos - 1);
                                    if (securityPos == -1){
                                        securityPos = 0;
                                    }
                                    while (words > 0){
                                        boolean reachedSOF = false;
                                        int nextWordPos = pdfFileContent.lastIndexOf(" ", endValuePos - 1);
                                        if (nextWordPos == -1 && reachedSOF){
                                            throw new PlusEFakturaException("Przekroczono zakres pliku. Sprawdz pole Words indeksu " + indexElementName + " w definicji szablonu");
                                        }
                                        if (nextWordPos == -1 && !reachedSOF){
                                            reachedSOF = true;
                                            nextWordPos = 0;
                                        }

                                        if (nextWordPos < securityPos){
                                            endValuePos = securityPos + Constants.ENTER.length();
                                            securityPos = pdfFileContent.lastIndexOf(Constants.ENTER, endValuePos - Constants.ENTER.length() - 1);
                                            if (securityPos == -1){
                                                securityPos = 0;
                                            }
                                        }
                                        else{
                                            endValuePos = nextWordPos;
                                        }
                                        words--;
                                    }
                                }
                                else{
                                    // In backward LastValue mode, @EOF@ takes everything from the
                                    // start of the text and @EOL@ everything from the separator
                                    // before the current row. Other text starts right after its
                                    // last occurrence at or before valuePos. Example: in "Amount
                                    // 250.00 EUR" with Value "EUR", Spaces 1 and LastValue
                                    // "Amount", valuePos stops on the space before "EUR". The left
                                    // bound is 6, and " 250.00" trims to "250.00".
                                    if (lastvalue.compareTo("@EOF@") == 0){
                                        endValuePos = 0;
                                    }
                                    else{
                                        if (lastvalue.compareTo("@EOL@") == 0){
                                            //EOL wyznaczymy przechodzac od pozycji startowej do najblizszego ENTER
                                            endValuePos = pdfFileContent.lastIndexOf(Constants.ENTER, valuePos - 1);
                                            if (endValuePos == -1){
                                                endValuePos = 0;
                                            }
                                        }
                                        else{
                                            endValuePos = pdfFileContent.lastIndexOf(lastvalue, valuePos);
                                            if (endValuePos == -1){
                                                throw new PlusEFakturaException("Nie znaleziono tagu " + lastvalue + " od tagu " + value + " do poczatku pliku dla indeksu o nazwie " + indexElementName);
                                            }
                                            // The left bound moves past LastValue so the marker
                                            // itself is not part of the value.
                                            endValuePos = endValuePos + lastvalue.length();
                                        }                                                                          
                                    }
                                }

                                if (valuePos != -1 && endValuePos != -1){
                                    tempValue = pdfFileContent.substring(endValuePos, valuePos);
                                }
                            } 
                        }
                        // Every pass stores its span, even an empty one.
                        storage.add(tempValue);
                    } while ( repeat && (tagPos = pdfFileContent.indexOf(value, tagPos + 1)) != -1 );   
                }
                else{
                    //indeks typu TableIndex
                    if (type.equalsIgnoreCase("TableIndex")){
                    	// Each TableIndex call parses the PDF again from the file. Any failure,
                    	// including a parse error, is reported as the value not being found.
                    	try{
                            if (pdDoc == null){
                                fis = new FileInputStream(pdfFile);
                                // parse the document
                                parser = new PDFParser( fis );
                                parser.parse();
                                cosDoc = parser.getDocument();
                                pdDoc = new PDDocument( cosDoc );
                            }

                            TableIndexResolverPDFTextStripper pdfStripper = new TableIndexResolverPDFTextStripper(oneTag);
                            // storage is replaced by the resolver's list, not appended to.
                            storage = pdfStripper.getTableIndexValues(pdDoc);
                    	}
                    	catch (Exception e) {
                            throw new PlusEFakturaException("Nie znaleziono wartosci indeksu " + indexElementName + ". Sprawdz definicje szablonu"); 
                    	}    
                    	finally {
                            // closeQuietly swallows close errors so they cannot replace the
                            // exception being thrown.
                            IOUtils.closeQuietly(pdDoc);
                            IOUtils.closeQuietly(fis);
                    	}
                    }
                    else{
                        //indeks typu RecordIndex
                        if (type.equalsIgnoreCase("RecordIndex")){
                            // Same pattern as TableIndex, using the RecordIndex resolver.
                            try{
                                if (pdDoc == null){
                                    fis = new FileInputStream(pdfFile);
                                    // parse the document
                                    parser = new PDFParser( fis );
                                    parser.parse();
                                    cosDoc = parser.getDocument();
                                    pdDoc = new PDDocument( cosDoc );
                                }

                                RecordIndexResolverPDFTextStripper pdfStripper = new RecordIndexResolverPDFTextStripper(oneTag);
                                storage = pdfStripper.getRecordIndexValues(pdDoc);
                            }
                            catch (Exception e) {
                                throw new PlusEFakturaException("Nie znaleziono wartosci indeksu " + indexElementName + ". Sprawdz definicje szablonu"); 
                            }  
                            finally {
                                IOUtils.closeQuietly(pdDoc);
                                IOUtils.closeQuietly(fis);
                            }
                        }
                    }
                }
            }
            
            // Every raw string is cleaned and passed through regex and format. Blanks left by an
            // ignored regex are dropped.
            storage = useRegexAndFormatForAll(storage, indexMap, indexElementName, pdfFile, pdfFileContent);
            
            // Joins what remains with ';' and drops repeats when EliminateDuplication is set. An
            // empty list yields an empty string.
            thisIndexValue = verifyDuplication(storage, eliminateDuplication);
        }
        
        // Catches an empty FixedValue and a list that ended up empty, e.g. a table whose every row
        // the regex emptied.
        if(StringUtils.isBlank(thisIndexValue)){
            throw new PlusEFakturaException("Nie znaleziono wartosci indeksu " + indexElementName + ". Sprawdz definicje szablonu"); 
        }

        return thisIndexValue;
    }

    /*
     * Laczy wartosci separatorem ';', opcjonalnie pomijajac powtorzenia
     */
    private String verifyDuplication(List<String> storage, boolean eliminateDuplication){
        // Appends each value followed by ';' and then cuts the final separator. Example:
        // ["A","B","A"] gives "A;B;A", or "A;B" when duplicates are eliminated. An empty list
        // returns "".
        String result = new String();
        //przetworzenie wartosci.
        for(String value:storage){
            // Prefixing ';' to the result makes the test match whole entries only. With "AB;"
            // already present, ";AB;" does not contain ";A;", so "A" is still added.
            if(eliminateDuplication && eliminateDuplication ? !(";" + result).contains(";" + value + ";") : true){
                result = result.concat(value).concat(";");
            }
        }
        if(result.endsWith(";")){
            result = result.substring(0, result.length()-";".length());
        }
        return result;
    }
    
    /*
     * Wykonuje Regex/Format dla kazdej wartosci danego tagu. Zwraca liste niepustych wynikow
     */
    private List<String> useRegexAndFormatForAll(List<String> storage, IndexElement indexMap, String indexElementName, File pdfFile, String pdfFileContent) throws PlusEFakturaException{
        // Trims each value before processing it. An exception from any one value fails the whole
        // index, while a blank result is simply left out.
        List<String> result = new ArrayList<String>();
        
        for(String oneIndexValue: storage){        
            // trim also removes line-break characters at the ends before processString sees the
            // value.
            String afterRegexUse = useRegexAndFormatForOne(oneIndexValue.trim(), indexMap, indexElementName, pdfFile, pdfFileContent);
            if(StringUtils.isNotBlank(afterRegexUse)){
                result.add(afterRegexUse);
            }
        }
        
        return result;
    }
    
    
    /*
     * Sprawdza czy jest Regex/Format dla danego tagu i wykonuje je
     */
    private String useRegexAndFormatForOne(String thisIndexValue, IndexElement indexMap, String indexElementName, File pdfFile, String pdfFileContent) throws PlusEFakturaException{
        // Works in a fixed order: clean with processString, reject a blank value, apply the regex,
        // then apply the single format action. Each step works on the output of the one before.
        TagElement oneTag = indexMap.getOneTag(indexElementName);
        String regex = oneTag.getRegex();
    	int matchingNo = oneTag.getMatchingNo();
    	String formatAction = oneTag.getFormatAction();
        String format1 = oneTag.getFormat1();
        String format2 = oneTag.getFormat2();
        String format3 = oneTag.getFormat3();
        
        thisIndexValue = processString(thisIndexValue);
        if(StringUtils.isBlank(thisIndexValue)){
                // This check runs before the regex, so a raw value that is empty after cleaning
                // fails the index even where an empty regex result would be tolerated.
                throw new PlusEFakturaException("Nie znaleziono wartosci indeksu " + indexElementName + ". Sprawdz definicje szablonu"); 
        }
        
        //zastosowanie regex
        if (StringUtils.isNotBlank(regex)){
            boolean ignoreEmpty = false;
            String type = oneTag.getType();
            // For TableIndex and repeated Movable indexes, one row whose regex finds nothing is
            // allowed. It is blank and is later dropped by useRegexAndFormatForAll instead of
            // failing the whole index.
            if(type.equalsIgnoreCase("TableIndex") || (type.equalsIgnoreCase("Movable") && oneTag.isRepeat())){
                ignoreEmpty = true;
            }
            // matchingNo, at least 1 whenever a regex is set, travels with the regex. Its
            // interpretation is left to PlusEFakturaTools.
            thisIndexValue = PlusEFakturaTools.useRegexForIndexValue(thisIndexValue, regex, matchingNo);

            if (!ignoreEmpty && (StringUtils.isBlank(thisIndexValue))){
            	throw new PlusEFakturaException("Po zastosowaniu wyrazenia regularnego nie uzyskano wartosci indeksu o nazwie " + indexElementName + ". Sprawdz definicje szablonu."); 
            }
        }
        // A blank value left by an ignored regex skips formatting. It is returned blank, and the
        // caller drops it.
        if (StringUtils.isNotBlank(formatAction) && StringUtils.isNotBlank(thisIndexValue)){
            // Amount cleanup removes backslashes and spaces, turns commas into dots, then removes
            // every dot but the last. "1 234,56" becomes "1234.56"; "1.234,56" becomes "1.234.56"
            // and then "1234.56". The float parse only validates, and the string is returned
            // rather than the number.
            if (formatAction.equalsIgnoreCase("Text as amount")){
                thisIndexValue = thisIndexValue.replaceAll("[\\\\]", "");
                thisIndexValue = thisIndexValue.replaceAll("[ ]", "");
                thisIndexValue = thisIndexValue.replaceAll("[,]", ".");
                
                //pozostawienie tylko ostatniej kropki jako separatora dziesietnego
                int lastDotPos = thisIndexValue.lastIndexOf(".");
                int dotPos = thisIndexValue.indexOf(".", 0);
                
                // Removes the first dot on each pass until the first and last dot coincide, so
                // only the last dot survives.
                while(dotPos != -1 && dotPos != lastDotPos){
                    thisIndexValue = thisIndexValue.replaceFirst("[.]", "");
                    dotPos = thisIndexValue.indexOf(".", dotPos);
                    lastDotPos = thisIndexValue.lastIndexOf(".");
                }

                try{
                    Float.parseFloat(thisIndexValue);
                }
                catch(NumberFormatException e){
                    throw new PlusEFakturaException("Błąd formatowania tekstu jako kwoty dla indeksu " + indexElementName + ". Uzyskany tekst nie jest wartością zmiennoprzecinkową. Sprawdź definicję szablonu."); 
                }
            }
            else{
                // Parses the value with the fromDate pattern and prints it with toDate. Any parse
                // or format error becomes a message about this index's template definition.
                if (formatAction.equalsIgnoreCase("Date format")){
                    try{
                        Date tempDate = convertStringToDate(thisIndexValue, format1);
                        SimpleDateFormat sdf = new SimpleDateFormat(format2);
                        thisIndexValue = sdf.format(tempDate);
                    }
                    catch (Exception e){
                              throw new PlusEFakturaException("Błąd formatowania daty dla indeksu o nazwie " + indexElementName + ". Sprawdź definicję szablonu."); 
                    }	
                }
                else{
                    if (formatAction.equalsIgnoreCase("Add days")){
                        try{
                            // The extracted text must be a whole number of days, e.g. "30", or
                            // "-5" to go back. "30 days" fails unless a regex has isolated the
                            // digits.
                            int iNoOfDays = Integer.parseInt(thisIndexValue);
                            // Resolves the base-date index through the full mapping path,
                            // including its own regex and format, so its output must fit the
                            // fromDate pattern.
                            String dateForAddDays = findIndexValueFromTemplate(indexMap, pdfFile, pdfFileContent, format1);
                            SimpleDateFormat sdf = new SimpleDateFormat(format2);
                            Date tempDate = sdf.parse(dateForAddDays);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(tempDate);
                            calendar.add(Calendar.DATE, iNoOfDays);
                            tempDate = calendar.getTime();
                            // Without toDate the result is printed in the fromDate pattern.
                            if(StringUtils.isNotBlank(format3)){
                                sdf = new SimpleDateFormat(format3);
                            }
                            thisIndexValue = sdf.format(tempDate);
                        }
                        catch(NumberFormatException e){
                              throw new PlusEFakturaException("Pobrana z faktury ilość dni nie jest wartością liczbową dla indeksu o nazwie " + indexElementName + ". Sprawdź definicję szablonu."); 
                        }
                        catch(Exception e){
                              // Other failures, including an exception while resolving the
                              // base-date index or an unparseable base date, are reported with a
                              // generic message.
                              throw new PlusEFakturaException("Błąd podczas dodawania dni dla indeksu o nazwie " + indexElementName + ". " + ". Sprawdź definicję szablonu."); 
                        }
                    }
                    else{
                        // Each character of the chars attribute is removed in its own pass. For
                        // example, chars "-/" turns "12-34/5" into "12345".
                        if (formatAction.equalsIgnoreCase("Remove chars")){
                            StringBuilder result = null;
                            StringCharacterIterator iterator = null;
                            for (int z = 0; z < format1.length(); z++){
                                char charToRemove = format1.charAt(z);
                                result = new StringBuilder();
                                iterator = new StringCharacterIterator(thisIndexValue);

                                //iterate over the string
                                for(char character = iterator.current(); character != CharacterIterator.DONE; character = iterator.next()){
                                    if (character == charToRemove){
                                        result.append("");
                                    }
                                    else{
                                        result.append(character);
                                    }
                                }
                                thisIndexValue = result.toString();
                            }
                        }
                        else{
                            if (formatAction.equalsIgnoreCase("Add prefix")){
                                thisIndexValue = format1 + thisIndexValue;
                            }
                            else{
                                // Prefix matching ignores case and removes one copy only. Prefix
                                // "FV" turns "fv123" into "123" and "FVFV1" into "FV1".
                                if (formatAction.equalsIgnoreCase("Remove prefix")){
                                    if (thisIndexValue.toLowerCase().startsWith(format1.toLowerCase())){
                                        thisIndexValue = thisIndexValue.substring(format1.length(), thisIndexValue.length());
                                    }	
                                }
                                else{
                                    if (formatAction.equalsIgnoreCase("Add postfix")){
                                        thisIndexValue = thisIndexValue + format1;
                                    }
                                    else{
                                        // The same rule applies at the end: postfix "PLN" turns
                                        // "100pln" into "100".
                                        if (formatAction.equalsIgnoreCase("Remove postfix")){
                                            if (thisIndexValue.toLowerCase().endsWith(format1.toLowerCase())){
                                                thisIndexValue = thisIndexValue.substring(0, thisIndexValue.length() - format1.length());
                                            }	
                                        }
                                    }
                                }
                            }
                        }
                    }	
                }
            }
            // Fails when the action left nothing, e.g. Remove prefix "FV" applied to exactly "FV".
            if (StringUtils.isBlank(thisIndexValue)){
                throw new PlusEFakturaException("Po zastosowaniu formatowania nie uzyskano wartości indeksu o nazwie " + indexElementName + ". " + ". Sprawdź definicję szablonu."); 
            }
        }
        
        return thisIndexValue;
    }
    

    /**
     * Cleans a raw extracted string. \n and \r become spaces, and each pair of adjacent spaces
     * becomes one in a single pass, so four spaces end up as two. The ends are trimmed, then one
     * trailing ',' or ';' and one leading ',', ';' or '.' are cut. ";123," gives "123", while ";
     * 123" gives " 123" because no trim follows. Blank or null input is returned unchanged.
     */
    private String processString(String string){
        try {
            if(StringUtils.isNotBlank(string)){                
                string = string.replaceAll("\n", " ");
                string = string.replaceAll("\r", " ");
                string = string.replaceAll("  ", " ");
                string = string.trim();
                if (string.endsWith(",") || string.endsWith(";")){
                    string = string.substring(0, string.length() - 1);
                }
                if (string.startsWith(",") || string.startsWith(";") || string.startsWith(".")){
                    string = string.substring(1, string.length());
                }
            }
        } catch (Exception ex) {
            // An unexpected error is logged, and the string as processed so far is returned.
            log.error(ex.getMessage(), ex);
        }
        return string;
    }
    
    
    /**
     * Four patterns with an abbreviated month name are parsed with Joda-Time in the US English
     * locale. Month names such as "Mar" are therefore read the same whatever the JVM default
     * locale. Every other pattern goes to SimpleDateFormat with the default locale.
     */
    private static Date convertStringToDate(String thisIndexValue, String format1) throws Exception{
        if(format1.compareTo("dd MMM yyyy") == 0 || format1.compareTo("dd-MMM-yyyy") == 0){
            //formaty ze skrotem nazwy miesiaca parsowane sa w locale US
            char literal = ' ';
            if(format1.compareTo("dd-MMM-yyyy") == 0){
                literal = '-';
            }
            DateTimeFormatterBuilder dtfb = new DateTimeFormatterBuilder();
            // Builds day of month, separator, short month name, separator and four year digits,
            // matching "dd MMM yyyy" or "dd-MMM-yyyy" depending on the literal chosen above.
            dtfb = dtfb.appendDayOfMonth(2);
            dtfb = dtfb.appendLiteral(literal);
            dtfb = dtfb.appendMonthOfYearShortText();
            dtfb = dtfb.appendLiteral(literal);
            dtfb = dtfb.appendYear(4,4);
            DateTimeFormatter dtf = dtfb.toFormatter().withLocale(new Locale("en", "US"));
            // The LocalDate becomes a Date at the start of that day in the default time zone.
            return dtf.parseLocalDate(thisIndexValue).toDateTimeAtStartOfDay().toDate();
        }
        else{
            if(format1.compareTo("dd MMM yy") == 0 || format1.compareTo("dd-MMM-yy") == 0){
                char literal = ' ';
                if(format1.compareTo("dd-MMM-yy") == 0){
                    literal = '-';
                }
                DateTimeFormatterBuilder dtfb = new DateTimeFormatterBuilder();
                dtfb = dtfb.appendDayOfMonth(2);
                dtfb = dtfb.appendLiteral(literal);
                dtfb = dtfb.appendMonthOfYearShortText();
                dtfb = dtfb.appendLiteral(literal);
                // Two-digit years are resolved into the hundred-year window around the pivot year
                // given here.
                dtfb = dtfb.appendTwoDigitYear(2025);
                DateTimeFormatter dtf = dtfb.toFormatter().withLocale(new Locale("en", "US"));
                return dtf.parseLocalDate(thisIndexValue).toDateTimeAtStartOfDay().toDate();
            }
            else{
                // SimpleDateFormat.parse reads from the start of the text and ignores anything
                // after the date. Its default lenient mode lets out-of-range fields roll over, so
                // day 32 moves into the following month.
                SimpleDateFormat sdf = new SimpleDateFormat(format1);
                return sdf.parse(thisIndexValue);
            }
        }
    }

    /*
     * Sprawdza, czy fraza (wyrazenie regularne lub zwykly tekst) wystepuje w zawartosci
     */
    private static boolean isPhraseInContent(String content, String phrase){
		
    	// The phrase is first used as a case-insensitive regular expression found anywhere in the
    	// content, so "credit|refund" matches either word and "1.5" also matches "105". If it does
    	// not compile, as with "Invoice (", a plain case-insensitive substring test is used
    	// instead.
    	try{
    		Pattern pattern = Pattern.compile(phrase, Pattern.CASE_INSENSITIVE);
    		Matcher matcher = pattern.matcher(content);
    		return matcher.find();
    	}
    	catch (PatternSyntaxException e){
    		return content.toLowerCase().contains(phrase.toLowerCase());
    	}
    }
}
