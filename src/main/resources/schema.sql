-- The application's database: the platform's tables (schema public) and the workflow engine's tables
-- (schema dbo, on the search path, so that both activities and dbo.Activities name them).
CREATE SCHEMA dbo;

-- System parameters (SystemProperties); a missing row means the parameter's default.
CREATE TABLE pm_systemparameters (
    name varchar(255) PRIMARY KEY,
    value varchar(4000)
);

-- The workflow engine's tables (the engine stand-in keeps its state here; the files' SQL reads them).
-- Times are bigint milliseconds. State object ids: 1000000.. open, 1000006.. closed.
CREATE TABLE dbo.processstates (
    oid bigint PRIMARY KEY,
    keyvalue varchar(100) NOT NULL,
    name varchar(100) NOT NULL
);
INSERT INTO dbo.processstates VALUES
    (1000001, 'open.running', 'open.running'),
    (1000003, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 'closed.completed', 'closed.completed'),
    (1000009, 'closed.terminated', 'closed.terminated'),
    (1000011, 'closed.aborted', 'closed.aborted');

CREATE TABLE dbo.activitystates (
    oid bigint PRIMARY KEY,
    keyvalue varchar(100) NOT NULL,
    name varchar(100) NOT NULL
);
INSERT INTO dbo.activitystates SELECT * FROM dbo.processstates;

CREATE TABLE dbo.processdefinitions (
    oid bigserial PRIMARY KEY,
    name varchar(254),
    packageid varchar(90) NOT NULL,
    processdefinitionid varchar(90) NOT NULL,
    processdefinitioncreated bigint,
    processdefinitionversion varchar(20),
    state integer DEFAULT 0
);

CREATE TABLE dbo.processes (
    oid bigserial PRIMARY KEY,
    id varchar(100) NOT NULL UNIQUE,
    processdefinition bigint REFERENCES dbo.processdefinitions (oid),
    pdefname varchar(200),
    resourcerequesterid varchar(100),
    state bigint REFERENCES dbo.processstates (oid),
    name varchar(254),
    description varchar(4000),
    priority integer DEFAULT 3,
    created bigint,
    started bigint,
    laststatetime bigint,
    limittime bigint
);

CREATE TABLE dbo.activities (
    oid bigserial PRIMARY KEY,
    id varchar(100) NOT NULL UNIQUE,
    activitysetdefinitionid varchar(90),
    activitydefinitionid varchar(90) NOT NULL,
    process bigint REFERENCES dbo.processes (oid),
    processid varchar(100) NOT NULL,
    theresource varchar(100),
    resourceid varchar(100),
    state bigint REFERENCES dbo.activitystates (oid),
    name varchar(254),
    description varchar(4000),
    priority integer DEFAULT 3,
    activated bigint,
    accepted bigint,
    laststatetime bigint,
    limittime bigint
);

CREATE TABLE dbo.deadlines (
    oid bigserial PRIMARY KEY,
    process bigint REFERENCES dbo.processes (oid),
    activity bigint REFERENCES dbo.activities (oid),
    timelimit bigint,
    exceptionname varchar(100),
    issynchronous boolean DEFAULT false,
    isexecuted boolean DEFAULT false
);

CREATE TABLE dbo.usertable (
    oid bigserial PRIMARY KEY,
    userid varchar(100) NOT NULL UNIQUE,
    firstname varchar(50),
    lastname varchar(50),
    passwd varchar(50),
    active boolean NOT NULL DEFAULT true,
    email varchar(254)
);

CREATE TABLE dbo.assignmentstable (
    oid bigserial PRIMARY KEY,
    activity bigint REFERENCES dbo.activities (oid),
    activityid varchar(100) NOT NULL,
    activityprocessid varchar(100),
    resourceid varchar(100) NOT NULL,
    isvalid boolean DEFAULT true,
    isaccepted boolean DEFAULT false
);

CREATE TABLE dbo.processdata (
    oid bigserial PRIMARY KEY,
    process bigint REFERENCES dbo.processes (oid),
    variabledefinitionid varchar(100) NOT NULL,
    variabletype integer,
    variablevaluevchar varchar(4000),
    variablevaluelong bigint,
    variablevaluedbl double precision,
    variablevaluebool boolean,
    variablevaluexml text
);

CREATE TABLE dbo.activitydata (
    oid bigserial PRIMARY KEY,
    activity bigint REFERENCES dbo.activities (oid),
    variabledefinitionid varchar(100) NOT NULL,
    variabletype integer,
    variablevaluevchar varchar(4000),
    variablevaluelong bigint,
    variablevaluedbl double precision,
    variablevaluebool boolean,
    variablevaluexml text,
    isresult boolean DEFAULT false
);

-- Scheduled tasks (ScheduledTasksManager): while active, a task's static method (class_name, method_name) runs at
-- next_run, then every period (milliseconds; once when empty), with its String parameters in parameter_position order
-- (0 first); each run records last_run and next_run. A null next_run goes with an inactive task.
CREATE TABLE pm_scheduled_task_categories (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE
);

CREATE TABLE pm_scheduled_tasks (
    id bigserial PRIMARY KEY,
    name varchar(255),
    description varchar(1000),
    active boolean NOT NULL DEFAULT false,
    class_name varchar(255) NOT NULL,
    method_name varchar(255) NOT NULL,
    first_start timestamp,
    next_run timestamp,
    last_run timestamp,
    period bigint,
    cancelable boolean NOT NULL DEFAULT false,
    category_id bigint REFERENCES pm_scheduled_task_categories (id)
);

CREATE TABLE pm_scheduled_tasks_parameters (
    id bigserial PRIMARY KEY,
    scheduled_task_id bigint NOT NULL REFERENCES pm_scheduled_tasks (id) ON DELETE CASCADE,
    parameter_type varchar(255),
    parameter_value varchar(4000),
    parameter_position integer NOT NULL
);

-- Deadline notifications (the notification timer, edited on the EditNotification screen): definitions, the
-- process definition activities they watch, their recipients, and the notifications already mailed for an
-- activity (so that each activity is mailed once).
CREATE TABLE pm_notificationdef (
    id bigserial PRIMARY KEY,
    name varchar(254),
    subject varchar(1000),
    templatepath varchar(1000),
    conditiontype varchar(20),
    conditionvarname varchar(100),
    conditionval varchar(4000),
    recipientperformer boolean
);

CREATE TABLE pm_notificationprocact (
    id bigserial PRIMARY KEY,
    notificationdefid bigint NOT NULL REFERENCES pm_notificationdef (id) ON DELETE CASCADE,
    processdefid varchar(90) NOT NULL,
    activitydefid varchar(90) NOT NULL
);

CREATE TABLE pm_notificationrecipient (
    id bigserial PRIMARY KEY,
    notificationdefid bigint NOT NULL REFERENCES pm_notificationdef (id) ON DELETE CASCADE,
    recipienttype varchar(50) NOT NULL,
    recipientval varchar(254),
    recipientexcluded varchar(10)
);

CREATE TABLE pm_notificationsent (
    notificationdefid bigint NOT NULL REFERENCES pm_notificationdef (id) ON DELETE CASCADE,
    activityid varchar(100) NOT NULL,
    senttime bigint NOT NULL,
    PRIMARY KEY (notificationdefid, activityid)
);

-- Export dates of the XPDL package versions (ExportDateProvider): when the translations first met each
-- version of the engine's repository. Milliseconds.
CREATE TABLE pm_xpdlexportdates (
    packageid varchar(100) NOT NULL,
    packageversion bigint NOT NULL,
    exportdate bigint NOT NULL,
    PRIMARY KEY (packageid, packageversion)
);

-- Archive (DBManagement.GetAllDocClasses, DocumentExpirationUtils, IndexFiles; the entity DocumentClass maps
-- pm_docclass). expiration_type is dayCnt, endDay or period and gives meaning to expiration. Each class has an
-- index table pm_idx000<id> (one row per file: fileid, expiretion_date, expired, and a column idx000<indexId>
-- per index of the class) and a sequence ssequencer_indexedfiles_<id> (files indexed since the last
-- optimization of its full-text index); the trigger below creates both with the class.
CREATE TABLE pm_docclass (
    id bigserial PRIMARY KEY,
    order_id bigint,
    directory_id bigint,
    name varchar(255) NOT NULL UNIQUE,
    description varchar(4000),
    expiration varchar(255),
    expiration_type varchar(20),
    encoding boolean DEFAULT false,
    compressing boolean DEFAULT false,
    indexing boolean DEFAULT false,
    cipher_algorithm varchar(50),
    key_length bigint
);

CREATE TABLE pm_files (
    id bigserial PRIMARY KEY,
    docclass_id bigint REFERENCES pm_docclass (id),
    file_name varchar(255),
    full_path varchar(4000),
    description varchar(4000),
    uploader varchar(100),
    create_date timestamp DEFAULT now()
);

CREATE FUNCTION pm_docclass_created() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('CREATE TABLE IF NOT EXISTS %I (id bigserial PRIMARY KEY, fileid bigint REFERENCES pm_files (id), '
        || 'expiretion_date timestamp, expired integer DEFAULT 0)', 'pm_idx000' || NEW.id);
    EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I', 'ssequencer_indexedfiles_' || NEW.id);
    RETURN NEW;
END $$;
CREATE TRIGGER pm_docclass_created AFTER INSERT ON pm_docclass FOR EACH ROW EXECUTE FUNCTION pm_docclass_created();

-- Task processing statuses (ActivityStatusManagerExtended): status_type 1 processing, 2 error; the newest row
-- of an activity has status_is_newest.
CREATE TABLE pm_activity_status (
    id bigserial PRIMARY KEY,
    process_id varchar(100) NOT NULL,
    activity_id varchar(100) NOT NULL,
    status_is_newest boolean DEFAULT true,
    status_type integer NOT NULL
);

-- The first user of the system (README: Logging in).
INSERT INTO dbo.usertable (userid, firstname, lastname, passwd, active) VALUES ('admin', 'Administrator', '', 'admin', true);

-- E-invoice module (PlusEFakturaHibernate.cfg.xml entities and the mailbox import).
CREATE TABLE pm_plusefaktura_templates (
    id bigserial PRIMARY KEY,
    email varchar(255),
    receivingEmail varchar(255),
    phrase varchar(1000),
    phraseLocation varchar(50),
    priority integer,
    fileId bigint
);
CREATE TABLE pm_plusefaktura_license (
    id bigserial PRIMARY KEY,
    path varchar(4000),
    dateOfAddition timestamp,
    checksum varchar(100),
    limitNotification boolean
);
CREATE TABLE pm_plusefaktura_seenmails (
    id bigserial PRIMARY KEY,
    email varchar(255),
    messageUid varchar(1000),
    dateOfRead timestamp,
    attachmentMessageId varchar(255)
);
CREATE TABLE pm_plusefaktura_attachments (
    id bigserial PRIMARY KEY,
    supplierEmail varchar(255),
    detectionType varchar(50),
    detectionValue varchar(1000)
);
CREATE TABLE pm_plusefaktura_editopdf (
    id bigserial PRIMARY KEY,
    supplierEmail varchar(255),
    name varchar(255),
    mapping text
);
CREATE TABLE pm_plusefaktura_report (
    id bigserial PRIMARY KEY,
    supplier varchar(255),
    emailId varchar(255),
    dateOfRead timestamp,
    status varchar(250),
    deleted varchar(10),
    forwarded varchar(10)
);

-- Document archive (document classes and documents). Directories are folders on disk that hold the files of the
-- classes stored in them (a class's files lie in <path>/<class id>). Index definitions of a class: type is
-- string, integer, float, date or list; the trigger adds the column idx000<index id> to the class's index table
-- pm_idx000<class id>. Each file has a version row: version number, the newest file of its chain and the file it
-- was made from; state STATE_READY or STATE_EDIT (checked out). Files attached to a process or one of its
-- activities are rows of pm_process_documents. Actions of a class run on an archive event (action_source).
CREATE TABLE pm_directories (
    id bigserial PRIMARY KEY,
    name varchar(255),
    path varchar(4000) NOT NULL
);

CREATE TABLE pm_docclass_index (
    id bigserial PRIMARY KEY,
    docclass_id bigint NOT NULL REFERENCES pm_docclass (id),
    name varchar(255) NOT NULL,
    description varchar(4000),
    type varchar(20) NOT NULL
);

CREATE FUNCTION pm_docclass_index_created() RETURNS trigger LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('ALTER TABLE %I ADD COLUMN %I ' || CASE NEW.type WHEN 'integer' THEN 'bigint'
        WHEN 'float' THEN 'double precision' WHEN 'date' THEN 'date' ELSE 'varchar(4000)' END,
        'pm_idx000' || NEW.docclass_id, 'idx000' || NEW.id);
    RETURN NEW;
END $$;
CREATE TRIGGER pm_docclass_index_created AFTER INSERT ON pm_docclass_index FOR EACH ROW
    EXECUTE FUNCTION pm_docclass_index_created();

CREATE TABLE pm_docclass_actions (
    id bigserial PRIMARY KEY,
    docclass_id bigint NOT NULL REFERENCES pm_docclass (id),
    action_source varchar(100),
    action_type varchar(100),
    action_value varchar(4000),
    action_value2 varchar(4000)
);

CREATE TABLE pm_file_versions (
    id bigserial PRIMARY KEY,
    version integer NOT NULL,
    newest_fileid bigint,
    parent_fileid bigint,
    state varchar(20),
    checkout_date timestamp,
    checkout_username varchar(100),
    comment varchar(4000)
);

ALTER TABLE pm_files ADD COLUMN version_id bigint;

-- The key (Base64) of an encoding class's files.
ALTER TABLE pm_docclass ADD COLUMN cipher_key varchar(1000);

CREATE TABLE pm_process_documents (
    id bigserial PRIMARY KEY,
    process_id varchar(100) NOT NULL,
    activity_id varchar(100),
    fileid bigint NOT NULL,
    username varchar(100)
);

-- Users, roles, organisational units, groups and substitutions (user, role, substitution finders). A position in
-- a unit is held by one user (usertable.oid) and carries roles; a unit's director is the holder of its director
-- position, and a unit lies under its parent. A role is a participant of an XPDL package (roleid): of one
-- process (processdefid) or of the whole package (processdefid empty). Substitution dates are milliseconds; an
-- empty finishdate, role or process means open-ended, any role, any process.
ALTER TABLE dbo.usertable ADD COLUMN number varchar(50);

CREATE TABLE pm_organizational_units (
    id bigserial PRIMARY KEY,
    name varchar(255),
    symbol varchar(100),
    parent_id bigint REFERENCES pm_organizational_units (id),
    director_position_id bigint
);

CREATE TABLE pm_positions (
    id bigserial PRIMARY KEY,
    name varchar(255),
    user_id bigint REFERENCES dbo.usertable (oid),
    organizational_unit_id bigint REFERENCES pm_organizational_units (id)
);
ALTER TABLE pm_organizational_units ADD FOREIGN KEY (director_position_id) REFERENCES pm_positions (id);

CREATE TABLE pm_roles (
    id bigserial PRIMARY KEY,
    roleid varchar(100) NOT NULL,
    packageid varchar(90),
    processdefid varchar(90)
);

CREATE TABLE pm_position_roles (
    position_id bigint NOT NULL REFERENCES pm_positions (id) ON DELETE CASCADE,
    role_id bigint NOT NULL REFERENCES pm_roles (id) ON DELETE CASCADE,
    PRIMARY KEY (position_id, role_id)
);

CREATE TABLE pm_groups (
    id bigserial PRIMARY KEY,
    name varchar(255) NOT NULL UNIQUE
);

CREATE TABLE pm_user_groups (
    user_id bigint NOT NULL REFERENCES dbo.usertable (oid) ON DELETE CASCADE,
    group_id bigint NOT NULL REFERENCES pm_groups (id) ON DELETE CASCADE,
    PRIMARY KEY (user_id, group_id)
);

CREATE TABLE pm_substitutions (
    id bigserial PRIMARY KEY,
    substituted_id bigint NOT NULL REFERENCES dbo.usertable (oid),
    substitute_id bigint NOT NULL REFERENCES dbo.usertable (oid),
    role_id bigint REFERENCES pm_roles (id),
    processdefid varchar(90),
    startdate bigint NOT NULL,
    finishdate bigint
);

-- P0050 module: comments of activities (CheckChangesInComments; times are bigint milliseconds).
CREATE TABLE pm_activitycomments (
    id bigserial PRIMARY KEY,
    processid varchar(100) NOT NULL,
    timestamp bigint NOT NULL
);

-- Index tables of process types: one row per process (processid) with the process variables of that type as
-- text columns (DBManagement.SaveVariableValuesToDB creates the table of another type and adds missing columns).
-- Those of the P0050 cards: ko (card C), d (card D), kz.
CREATE TABLE pm_idx_ko (
    processid varchar(100) PRIMARY KEY,
    numer_zlecenia text, klient text, handlowiec text, handlowiec_login text, pelna_nazwa_produktu text,
    data_utworzenia text, status text, status_karty text, zaklad_produkcyjny text, marka_produktu text
);
CREATE TABLE pm_idx_d (
    processid varchar(100) PRIMARY KEY,
    numer_zlecenia text, aktualizacja text, klient text, handlowiec text, handlowiec_login text,
    pelna_nazwa_produktu text, data_utworzenia text, status text, status_karty text, zaklad_produkcyjny text,
    marka_produktu text
);
CREATE TABLE pm_idx_kz (
    processid varchar(100) PRIMARY KEY,
    numer_zlecenia text, nr_karty text, klient text, handlowiec text, handlowiec_login text,
    pelna_nazwa_produktu text, waga_jednostki text, indeks_opakowania_bazowego_jezeli_istnieje text,
    data_utworzenia text, status text
);

-- The current card D made from a card C (its "aktualizacja" names the card C).
CREATE FUNCTION find_doc_num(karta_c text) RETURNS text LANGUAGE plpgsql STABLE AS $$
BEGIN
    RETURN (SELECT max(numer_zlecenia) FROM pm_idx_d WHERE aktualizacja = karta_c AND status_karty = 'AKTUALNA');
END $$;

-- Named queries of ExecuteQueryDataChooser (custom key NameForQuery); ":name" binds the criterion of that name.
CREATE TABLE pm_cuf_queries (
    name varchar(100) PRIMARY KEY,
    query text NOT NULL
);
INSERT INTO pm_cuf_queries (name, query) VALUES
('q_pobierz_dane_KO', 'select coalesce(numer_zlecenia, '''') as numer_zlecenia, coalesce(klient, '''') as klient, '
    || 'coalesce(handlowiec, '''') as handlowiec, coalesce(handlowiec_login, '''') as handlowiec_login, '
    || 'coalesce(pelna_nazwa_produktu, '''') as pelna_nazwa_produktu, coalesce(zaklad_produkcyjny, '''') as zaklad_produkcyjny, '
    || 'coalesce(marka_produktu, '''') as marka_produktu from pm_idx_ko where numer_zlecenia = :numer_zlecenia'),
('q_pobierz_dane_C', 'select coalesce(numer_zlecenia, '''') as aktualizacja_karty_c, coalesce(klient, '''') as klient, '
    || 'coalesce(handlowiec, '''') as handlowiec, coalesce(handlowiec_login, '''') as handlowiec_login, '
    || 'coalesce(pelna_nazwa_produktu, '''') as pelna_nazwa_produktu, coalesce(zaklad_produkcyjny, '''') as zaklad_produkcyjny, '
    || 'coalesce(marka_produktu, '''') as marka_produktu from pm_idx_ko where numer_zlecenia = :numer_zlecenia'),
('q_pobierz_dane_KW', 'select coalesce(numer_zlecenia, '''') as numer_zlecenia, coalesce(klient, '''') as klient, '
    || 'coalesce(handlowiec, '''') as handlowiec, coalesce(pelna_nazwa_produktu, '''') as pelna_nazwa_produktu '
    || 'from pm_idx_kz where numer_zlecenia = :numer_zlecenia order by nr_karty desc'),
('q_pobierz_dane_KG', 'select coalesce(numer_zlecenia, '''') as numer_zlecenia, coalesce(aktualizacja, '''') as aktualizacja, '
    || 'coalesce(klient, '''') as klient, coalesce(handlowiec, '''') as handlowiec, '
    || 'coalesce(handlowiec_login, '''') as handlowiec_login, coalesce(pelna_nazwa_produktu, '''') as pelna_nazwa_produktu, '
    || 'coalesce(zaklad_produkcyjny, '''') as zaklad_produkcyjny, coalesce(marka_produktu, '''') as marka_produktu '
    || 'from pm_idx_d where numer_zlecenia = :numer_zlecenia'),
('q_pobierz_dane_CD', 'select coalesce(numer_zlecenia, '''') as aktualizacja_karty_d, coalesce(aktualizacja, '''') as aktualizacja_karty_c, '
    || 'coalesce(klient, '''') as klient, coalesce(handlowiec, '''') as handlowiec, '
    || 'coalesce(handlowiec_login, '''') as handlowiec_login, coalesce(pelna_nazwa_produktu, '''') as pelna_nazwa_produktu, '
    || 'coalesce(zaklad_produkcyjny, '''') as zaklad_produkcyjny, coalesce(marka_produktu, '''') as marka_produktu '
    || 'from pm_idx_d where numer_zlecenia = :numer_zlecenia and status_karty = ''AKTUALNA'''),
('q_pobierz_nr_karty', 'select coalesce(max(nr_karty::integer)::text, '''') as nr_karty from pm_idx_kz '
    || 'where numer_zlecenia = :numer_zlecenia and nr_karty ~ ''^[0-9]+$''');

-- The document (row id in its class's index table pm_idx000<class id>) of a file.
CREATE FUNCTION pm_document_id(file_id bigint) RETURNS bigint LANGUAGE plpgsql STABLE AS $$
DECLARE result bigint;
BEGIN
    EXECUTE format('SELECT id FROM %I WHERE fileid = $1', 'pm_idx000' || (SELECT docclass_id FROM pm_files WHERE id = file_id))
        INTO result USING file_id;
    RETURN result;
END $$;
-- The attachments of a card C (D): documents of the class "C - załączniki" ("D - załączniki") attached to the
-- card's process; "fileid" holds the document's id in that class.
INSERT INTO pm_cuf_queries (name, query) VALUES
('q_fileid_C_all', 'select distinct pm_document_id(pd.fileid)::text as fileid from pm_process_documents pd '
    || 'join pm_idx_ko ko on ko.processid = pd.process_id join pm_files f on f.id = pd.fileid '
    || 'join pm_docclass dc on dc.id = f.docclass_id where ko.numer_zlecenia = :numer_zlecenia and dc.name = ''C - załączniki'''),
('q_fileid_D_all', 'select distinct pm_document_id(pd.fileid)::text as fileid from pm_process_documents pd '
    || 'join pm_idx_d d on d.processid = pd.process_id join pm_files f on f.id = pd.fileid '
    || 'join pm_docclass dc on dc.id = f.docclass_id where d.numer_zlecenia = :numer_zlecenia and dc.name = ''D - załączniki''');

-- P0050 tool agents: the next value of a sequence created at its first use
-- (DBManagement.getNextSequenceValue, e.g. the yearly order numbers seq_<yyyy>_).
CREATE FUNCTION pm_nextval(sequence_name text) RETURNS bigint LANGUAGE plpgsql AS $$
BEGIN
    EXECUTE format('CREATE SEQUENCE IF NOT EXISTS %I', sequence_name);
    RETURN nextval(format('%I', sequence_name)::regclass);
END $$;

-- An index table pm_idx_<process definition id> with a text column per variable (DBManagement.SaveVariableValuesToDB).
CREATE FUNCTION pm_idx_prepare(table_name text, columns text[]) RETURNS void LANGUAGE plpgsql AS $$
DECLARE c text;
BEGIN
    EXECUTE format('CREATE TABLE IF NOT EXISTS %I (processid varchar(100) PRIMARY KEY)', table_name);
    FOREACH c IN ARRAY columns LOOP
        EXECUTE format('ALTER TABLE %I ADD COLUMN IF NOT EXISTS %I text', table_name, c);
    END LOOP;
END $$;

-- Document templates (DBManagement.getDocumentTemplateByName; PrepeareDoc fills them): KO, GW, GW_old, KZ, ZWWG.
CREATE TABLE pm_document_templates (
    name varchar(100) PRIMARY KEY,
    template_path varchar(4000) NOT NULL
);
-- The shipped card template, its path relative to the folder the application starts in (mvn jetty:run).
INSERT INTO pm_document_templates (name, template_path)
    SELECT name, 'src/main/webapp/WEB-INF/conf/templates/karta.html' FROM unnest(ARRAY['KO', 'GW', 'GW_old', 'KZ', 'ZWWG']) AS name;

-- Process API rights (Authorization): a holder (user, or group with is_group) holds a right (a dot-separated
-- path, covering the paths below it) at a level (0 full); and the users' search views (CheckView), each over the
-- processes of one process definition.
CREATE TABLE pm_rights (
    id bigserial PRIMARY KEY,
    holder varchar(100) NOT NULL,
    is_group boolean NOT NULL DEFAULT false,
    right_name varchar(500) NOT NULL,
    level integer NOT NULL DEFAULT 0
);

CREATE TABLE pm_usersearchviews (
    id bigserial PRIMARY KEY,
    name varchar(255),
    type varchar(20) NOT NULL,
    username varchar(100),
    processdefinitionid varchar(90)
);

-- Clients of the P0050 client-data steps (P0050ZapisDanychKlienta): a name is stored once.
CREATE TABLE pm_cust_klient (
    id bigserial PRIMARY KEY,
    nazwa_klienta varchar(500) NOT NULL UNIQUE
);

-- Assignment of activities: activities given to another user than the one they were assigned to (a substitute, or with
-- inactive a redirection of an inactive user), and the redirections of inactive users' activities (empty process
-- or activity definition: all).
CREATE TABLE pm_delegated_activities (
    id bigserial PRIMARY KEY,
    activityid varchar(100) NOT NULL,
    userid varchar(100) NOT NULL,
    delegateduser varchar(100) NOT NULL,
    inactive boolean DEFAULT false
);

CREATE TABLE pm_activity_redirections (
    id bigserial PRIMARY KEY,
    username varchar(100) NOT NULL,
    target_username varchar(100) NOT NULL,
    processdefid varchar(90),
    activitydefid varchar(90)
);

-- E-invoice module: settings of a process type and task type (ProcessDataService).
CREATE TABLE pm_process_type_data (
    process_type varchar(255),
    task_type varchar(255),
    field varchar(255),
    value varchar(4000)
);
