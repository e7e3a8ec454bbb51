/*
 * Holds the server's shared names and defaults in one interface of constants. These cover
 * system-property and environment names, directory and file names, default settings, configuration
 * keys, database table and dialect names, scheduler job names and element names, plus two
 * per-thread date formatters. Apart from those two ThreadLocal formatters, every field is a String
 * or numeric constant, so other classes read the values with no state to share and no setup order.
 * Several groups of keys share a dotted prefix, and many Defaults values match a Configuration key
 * by name.
 */
package com.braterio.logfaces.server.conf;

import java.text.SimpleDateFormat;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written below
 * add nothing, and a class that implements Constants can use these names unqualified. The String
 * and number fields are compile-time constants, so a class that uses one keeps its own copy of the
 * value and has to be rebuilt when the value changes here.
 */
public interface Constants {

    public static final String COPYRIGHT = "Copyright 2009-2025 Example Vendor Inc. All Rights Reserved.";

    // System properties & environment variables
    public static final String ENV_LFS_HOME = "LFS_HOME";
    /**
     * Dotted, lower-case property name, set apart from the upper-case environment-variable name
     * just above; the two are separate strings, so each has to be looked up on its own.
     */
    public static final String LFS_HOME = "lfs.home";
    public static final String LFS_INST = "lfs.inst";

    // Well known names
    public static final String INTERNAL_DOMAIN = "lfs";
    public static final String SYSLOG_DOMAIN = "appliances";
    public static final String UNKNOWN = "unknown";
    /**
     * JDBC driver class for embedded Apache Derby, the same database that DIALECT_DERBY names for
     * Hibernate.
     */
    public static final String EMBEDDED_DB_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String JUNK_APPENDER = "MF";
    
    // Directory & file names
    public static final String DIR_ADMIN = "admin";
    /**
     * Plain directory names with no separator or parent part, so each one has to be joined to a
     * base directory before use.
     */
    public static final String DIR_DB = "db";
    public static final String DIR_CONF = "conf";
    public static final String DIR_LOG = "log";
    public static final String DIR_OVERFLOW = "overflow";
    public static final String DIR_TEMP = "temp";
    public static final String DIR_BIN = "bin";
    public static final String DIR_LIB = "lib";
    public static final String DIR_DOC = "doc";
    public static final String DIR_JRE = "jre";
    public static final String DIR_UPDATE = "update";
    public static final String DIR_INSTALLER = "installer";
    public static final String DIR_WORKSPACES = "workspaces";
    public static final String DIR_PINS = "pins";
    public static final String DIR_DROPZONE = "dropzone";
    public static final String DIR_PLUGINS = "plugins";
    
    /**
     * Bare file names, like the directory names above; this interface does not fix which directory
     * holds each one.
     */
    public static final String FILE_ENVIRONMENT = "environment.properties";
    public static final String FILE_SERVER = "lfs.xml";
    public static final String FILE_LOG4J_PROPS = "log4j.properties";
    /**
     * The logging setup has two names: a properties file and an XML file, each kept as its own
     * constant.
     */
    public static final String FILE_LOG4J2_CONFIG = "log4j2.xml";
    public static final String FILE_CACHE_CONFIG = "lfs-cache.xml";
    public static final String FILE_MONGO_CONFIG = "mongodb.properties";
    public static final String FILE_HUB_CONFIG = "hub.properties";
    public static final String FILE_JOBS_CONFIG = "jobs.xml";
    public static final String FILE_KEY_STORE = "lfs-key-store";
    public static final String FILE_TRUST_STORE = "lfs-trust-store";
    public static final String FILE_SEQ = "sequence";
    public static final String FILE_REALM_PROPS = "realm.properties";
    public static final String FILE_PATTERNS = "patterns.properties";
    public static final String FILE_HOSTS = "hosts.properties";
    public static final String FILE_LIC = "lfs.lic";    
    public static final String FILE_LOG = "lfs_server.log";
    public static final String FILE_BQ_CONFIG = "bq.properties";
    public static final String FILE_BQ_CREDENTIALS = "bq.credentials.json"; 
    public static final String FILE_INSTALLER = "lfsinstaller.jar";
    /**
     * The update pack differs by platform: a ZIP archive for Windows and a gzip-compressed tar
     * archive for Linux.
     */
    public static final String FILE_UPDATE_PACK_WINDOWS = "lfs-update-windows.zip";
    public static final String FILE_UPDATE_PACK_LINUX = "lfs-update-linux.tar.gz";
    public static final String FILE_WRAPPER_CONF = "lfs.conf";
    public static final String FILE_WRAPPER_UPDATE = "lfs-updates.conf";
    public static final String FILE_DEPRICATED = "depricated";

    // Networking 
    public static final String ANYADDR = "any-address";
    public static final String LOCALHOST = "localhost";
    /**
     * Its name matches the REMOTING_PORT key (remotingPort) in the Configuration section.
     */
    public static final int DEFAULT_REMOTING_PORT = 8050;
    /**
     * Held as a long, with no unit stated here; its name matches SESSION_TIMEOUT
     * (lfsSessionTimeout).
     */
    public static final long DEFAULT_LFS_SESSION_TIMEOUT = 2;
    
    // Defaults 
    public static final int DEFAULT_DATABASE_CAPACITY = 7;
    public static final int DEFAULT_DATABASE_COMMIT_BUFFER = 50;
    public static final int DEFAULT_DATABASE_MAX_FAILURES = 3;
    public static final int DEFAULT_DATABASE_RECOVERY_RATE = 1;
    public static final int DEFAULT_DATABASE_NOF_RECOVERY_ATTEMPTS = 3; // 3 times
    /**
     * REPO_CAP (300000) and MSG_CAP (128) match DB_REPO_CAP and DB_MSG_CAP by name; no unit is
     * given for either.
     */
    public static final int DEFAULT_DATABASE_REPO_CAP = 300000;
    public static final int DEFAULT_DATABASE_MSG_CAP = 128; 
    /**
     * A relative path that points to the parent of the process's working directory, so the home it
     * names depends on where the server is started.
     */
    public static final String DEFAULT_HOME = "..";
    /**
     * Bare resource names, like the FILE_ entries, with no directory part.
     */
    public static final String DEFAULT_HIBERNATE_FILE = "hibernate.properties";
    public static final String DEFAULT_SCHEMA_FILE = "lfs.sql";
    public static final String DEFAULT_SQL_MAINT_FILE = "maintenance.sql";
    public static final String DEFAULT_SQL_DROP_FILE = "lfs-drop.sql";    
    public static final String DEFAULT_EMAIL_SERVER = "smtp.gmail.com";
    public static final String DEFAULT_EMAIL_ACC = "myaccount@gmail.com";
    public static final String DEFAULT_EMAIL_FROM = "no-reply@me.com";
    public static final String DEFAULT_EMAIL_SECURITY = "STARTTLS";
    /**
     * Port 587 is the standard mail submission port, the one normally used with STARTTLS as set
     * just above; these defaults match the EMAIL_ keys below by name.
     */
    public static final int DEFAULT_EMAIL_PORT = 587;
    /**
     * Log4j pattern: %-5p is the level left-aligned and padded to 5 characters, %d prints the date
     * in the braced format, %X{hostname} and %X{application} print those MDC entries padded to 10
     * and 15, %-30C{1} is the last part of the class name padded to 30, then the message and a
     * line break.
     */
    public static final String DEFAULT_LAYOUT = "%-5p | %d{dd-MMM-yyyy HH:mm:ss} | %-10X{hostname} | %-15X{application} | %-30C{1} | %m%n"; 
    public static final String DEFAULT_URL_SUPPORT = "https://helpdesk.example/servicedesk/customer/portals";
    public static final String DEFAULT_URL_NOTES   = "http://www.vendor.example/logfaces/downloads/release-notes.txt";
    /**
     * DEFAULT_OVERFLOW_SIZE has no unit given. DEFAULT_OVERFLOW_DISK_MB works out to 10 * 1024 =
     * 10240 MB, which is 10 GiB. Their names match MON_MAX_OVERFLOW and MON_MAX_OVERFLOW_DISK.
     */
    public static final int DEFAULT_OVERFLOW_SIZE  = 500000;
    public static final int DEFAULT_OVERFLOW_DISK_MB  = 10 * 1024; // disk size in MB
    
    // Properties 
    public static final String PROP_DOMAIN = "application";
    public static final String PROP_DOMAIN_DNET = "log4japp";
    public static final String PROP_HOST = "hostname";
    public static final String PROP_HOST_DNET = "log4jmachinename";
    public static final String PROP_SOURCE = "log4j.remoteSourceInfo";
    public static final String PROP_SYSLOG_DATA = "syslog.data";
    /**
     * Every PROP_SSL_ key and PROP_SECRET share the "com.braterio.logfaces.security." prefix.
     */
    public static final String PROP_SSL_KEYSTORE = "com.braterio.logfaces.security.keyStore";
    public static final String PROP_SSL_TRUSTSTORE = "com.braterio.logfaces.security.trustStore";
    public static final String PROP_SSL_KEYPASS = "com.braterio.logfaces.security.keyPass";
    public static final String PROP_SSL_TRUSTPASS = "com.braterio.logfaces.security.trustPass";
    public static final String PROP_SSL_SNI = "com.braterio.logfaces.security.sni";
    public static final String PROP_SECRET = "com.braterio.logfaces.security.secret";
    /**
     * Another com.logfaces key, kept apart from the com.braterio.logfaces.config.mongodb keys
     * below.
     */
    public static final String PROP_MONGO_DATES = "com.logfaces.mongo.dates";
    /**
     * These keys share "com.braterio.logfaces.config.", and PROP_MONGO followed by a dot is the
     * exact prefix of every MONGO_ key further down; PROP_MONGO_CONFIG ends in "mongoprops" and
     * does not match that prefix.
     */
    public static final String PROP_JOBS = "com.braterio.logfaces.config.jobs";
    public static final String PROP_STORAGE = "com.braterio.logfaces.config.storage";
    public static final String PROP_MONGO = "com.braterio.logfaces.config.mongodb";
    public static final String PROP_MONGO_CONFIG = "com.braterio.logfaces.config.mongoprops";
    public static final String PROP_RO = "com.braterio.logfaces.config.ro";
    public static final String PROP_CRC_SIZE = "com.braterio.logfaces.dzone.crcCacheSize";
    public static final String PROP_DZ_POLLING = "com.braterio.logfaces.dzone.pollingRate";
    public static final String PROP_SO_RCVBUF = "com.braterio.logfaces.so.rcvbuf";
    public static final String PROP_SO_TIMEOUT = "com.braterio.logfaces.so.timeout";
    public static final String PROP_SO_MAX_EVENT_SIZE = "com.braterio.logfaces.so.maxSize";
    public static final String PROP_HIBERNATE = "com.braterio.logfaces.config.hibernate";
    /**
     * This is Hibernate's own property name, not one under the com.braterio prefix, so it has to
     * stay exactly this string.
     */
    public static final String PROP_HIBERNATE_PWD = "hibernate.connection.password";
    public static final String PROP_SCHEMA = "com.braterio.logfaces.config.schema";
    public static final String PROP_VM = "com.braterio.logfaces.vm";
    public static final String PROP_HTTP_HOST = "com.braterio.logfaces.http.host";
    /**
     * Uses the "com.logfaces." prefix, like PROP_MONGO_DATES, the LDAP_ keys and
     * AUTH_USER/AUTH_PASSWORD, rather than "com.braterio.logfaces.", so a search by either prefix
     * alone misses the other set.
     */
    public static final String PROP_TEST = "com.logfaces.test";

    // Database names
    public static final String DB_LFS_TABLE_MAIN = "lfs_log";
    public static final String DB_LFS_TABLE_REPO = "lfs_repo";
    public static final String DB_LFS_ACCOUNT_NAME = "lfsdb";

    // Hibernate dialects
    public static final String DIALECT_POSTGREE = "org.hibernate.dialect.PostgreSQLDialect";
    public static final String DIALECT_DERBY = "org.hibernate.dialect.DerbyDialect";
    public static final String DIALECT_HSQLDB = "org.hibernate.dialect.HSQLDialect";
    public static final String DIALECT_ORACLE = "org.hibernate.dialect.OracleDialect";
    public static final String DIALECT_MYSQL = "org.hibernate.dialect.MySQLDialect";
    public static final String DIALECT_SQLSERVER = "org.hibernate.dialect.SQLServerDialect";
    public static final String DIALECT_DB2 = "org.hibernate.dialect.DB2Dialect";
    /**
     * Unlike the entries above, these two are short tokens, not class names, even though they sit
     * in the same group of dialect values.
     */
    public static final String DIALECT_MONGO = "mongodb";
    public static final String DIALECT_BQ = "bq";

    // Resource Configuration
    public static final String RC_EVENT = "com.braterio.logfaces.resources.eventMapping";
    public static final String RC_REPO = "com.braterio.logfaces.resources.repoMapping";
    public static final String RC_MONGO_OIDG = "com.braterio.logfaces.resources.mongoIdGenerator";
    public static final String RC_EVENT_DEFAULT = "classpath:/com/braterio/logfaces/server/database/Event.hbm.xml";
    public static final String RC_REPO_DEFAULT = "classpath:/com/braterio/logfaces/server/database/Repository.hbm.xml";

    /**
     * Day first, then the numeric month, with a 24-hour clock. SimpleDateFormat is not
     * thread-safe, so each thread gets its own instance.
     */
    public static final ThreadLocal<SimpleDateFormat> dtf = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));
    /**
     * Time of day only, 24-hour, with no date part. Like dtf, one instance per thread.
     */
    public static final ThreadLocal<SimpleDateFormat> tf = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    /**
     * The name suggests a logging MDC key, like hostname and application, which DEFAULT_LAYOUT
     * reads with %X; "sid" is not part of that layout.
     */
    public static final String MDC_SID = "sid";
    
    // Schedulers
    public final static String JOB_GROUP_LFS = "lfs";
    public final static String JOB_GROUP_REPORTS = "reports";
    public final static String JOB_NAME_DBMAINT = "DatabaseMaintenance";
    public final static String JOB_NAME_MEM_MON = "MemoryMonitor";
    public final static String JOB_NAME_SES_MON = "SessionMonitor";
    public final static String JOB_NAME_DB_COMMIT = "DatabaseCommit";
    public final static String JOB_NAME_DB_RECOVERY = "DatabaseRecovery";
    public final static String JOB_NAME_DELETE_FILE = "DeleteFile";
    public final static String JOB_NAME_NOTIFICATION_MAIL = "NotificationMail";
    public final static String JOB_NAME_PARTITION_REFRESH = "PartitionsRefresh";
    public final static String JOB_NAME_OVERFLOW_MON = "OverflowMonitor";
    public final static String JOB_HEART_BEAT = "HeartBeat";
    
    // Authentication/Authorization
    public final static String LDAP_SERVER_HOST = "com.logfaces.ldap.serverHost";
    public final static String LDAP_ENCRYPTION = "com.logfaces.ldap.encryption";
    public final static String LDAP_PROTOCOL = "com.logfaces.ldap.protocol";
    public final static String LDAP_SERVER_PORT = "com.logfaces.ldap.serverPort";
    public final static String LDAP_SERVER_MANAGERDN = "com.logfaces.ldap.managerDn";
    public final static String LDAP_SERVER_MANAGERPW = "com.logfaces.ldap.managerPw";
    public final static String LDAP_USER_SEARCH_BASE = "com.logfaces.ldap.userSearchBase";
    public final static String LDAP_USER_SEARCH_FILTER = "com.logfaces.ldap.userSearchFilter";
    public final static String LDAP_GROUP_SEARCH_BASE = "com.logfaces.ldap.groupSearchBase";
    public final static String LDAP_GROUP_SEARCH_FILTER = "com.logfaces.ldap.groupSearchFilter";
    public final static String LDAP_GROUP_ROLE_ATTR = "com.logfaces.ldap.groupRoleAttribute";

    // MongoDB
    public static final String MONGO_CONNECTION = "com.braterio.logfaces.config.mongodb.connection";    
    public static final String MONGO_HOST = "com.braterio.logfaces.config.mongodb.host";
    public static final String MONGO_PORT = "com.braterio.logfaces.config.mongodb.port";
    public static final String MONGO_NAME = "com.braterio.logfaces.config.mongodb.dbname";
    public static final String MONGO_INDEXES = "com.braterio.logfaces.config.mongodb.indexes";
    public static final String MONGO_MAINT_INDEXES = "com.braterio.logfaces.config.mongodb.maint.indexes";
    public static final String MONGO_MAINT_REPAIR = "com.braterio.logfaces.config.mongodb.maint.repair";
    public static final String MONGO_WRITE_CONCERN = "com.braterio.logfaces.config.mongodb.writeConcern";
    public static final String MONGO_READ_CONCERN = "com.braterio.logfaces.config.mongodb.readConcern";
    public static final String MONGO_READ_PREF = "com.braterio.logfaces.config.mongodb.readPref";
    public static final String MONGO_LAST_ERROR_RATE = "com.braterio.logfaces.config.mongodb.getLastErrorRate";
    public static final String MONGO_SLAVE_OK = "com.braterio.logfaces.config.mongodb.slaveOK";
    public static final String MONGO_CAPPED = "com.braterio.logfaces.config.mongodb.capped";
    public static final String MONGO_CAPPED_SIZE = "com.braterio.logfaces.config.mongodb.cappedSize";
    public static final String MONGO_TTL = "com.braterio.logfaces.config.mongodb.ttl";
    public static final String MONGO_TTL_DAYS = "com.braterio.logfaces.config.mongodb.ttlDays";
    public static final String MONGO_PARTS = "com.braterio.logfaces.config.mongodb.partitioned";
    public static final String MONGO_PARTS_DAYS = "com.braterio.logfaces.config.mongodb.pdays";
    public static final String MONGO_USER = "com.braterio.logfaces.config.mongodb.user";
    public static final String MONGO_USERDB = "com.braterio.logfaces.config.mongodb.userdb";
    public static final String MONGO_PWD = "com.braterio.logfaces.config.mongodb.password";
    public static final String MONGO_SSL = "com.braterio.logfaces.config.mongodb.ssl";
    public static final String MONGO_INVALID_HOST = "com.braterio.logfaces.config.mongodb.invalidHostAllowed";
    public static final String MONGO_MANAGE_INDEXES = "com.braterio.logfaces.config.mongodb.manageIndexes";
    public static final String MONGO_FORCE_SORTIGN = "com.braterio.logfaces.config.mongodb.forceSorting";

    // BQ
    public static final String BQ_PROJECT = "com.braterio.logfaces.config.bq.project";
    public static final String BQ_DS = "com.braterio.logfaces.config.bq.dataset";
    public static final String BQ_LOCATION  = "com.braterio.logfaces.config.bq.location";
    public static final String BQ_CREDENTIALS = "com.braterio.logfaces.config.bq.credentials";
    public static final String BQ_WRITER = "com.braterio.logfaces.config.bq.writer";
    public static final String BQ_POOL = "com.braterio.logfaces.config.bq.threadPool";
    public static final String BQ_MAX_REQ_SIZE = "com.braterio.logfaces.config.bq.maxRequestSize";
    
    // Monitoring System Health
    public final static String MON_LOWMEM = "com.braterio.logfaces.monitoring.lowMemoryThreshold";
    public final static String MON_LOWMEM_COUNT = "com.braterio.logfaces.monitoring.lowMemoryCount";
    public final static String MON_THREADS = "com.braterio.logfaces.monitoring.highThreadCount";
    public final static String MON_OVERLOAD = "com.braterio.logfaces.monitoring.overloadThreshold";
    public final static String MON_MAX_OVERFLOW = "com.braterio.logfaces.monitoring.overflowSize";
    public final static String MON_MAX_OVERFLOW_DISK = "com.braterio.logfaces.monitoring.overflowDisk";
    public final static String MON_OVERFLOW_IDLE_TIMEOUT = "com.braterio.logfaces.monitoring.overflowIdleTimeout";

    // URL
    public static final String URL_DOWNLOADS = "com.braterio.logfaces.url.downloads"; 
    public static final String URL_UPDATES = "com.braterio.logfaces.url.updates"; 
    public static final String URL_NOTES = "com.braterio.logfaces.url.notes"; 
    public static final String URL_SUPPORT = "com.braterio.logfaces.url.support";

    // Configuration
    public static final String REMOTING_PORT = "remotingPort";
    public static final String BINDING_EXT = "externalBinding";
    public static final String BINDING_SSL = "externalSsl";
    public static final String SESSION_TIMEOUT = "lfsSessionTimeout";
    public static final String DB_CAPACITY = "dbCapacity";
    public static final String DB_BUFFER = "dbCommitBuffer";
    public static final String DB_MAX_FAILURES = "dbMaxNofFailures"; 
    public static final String DB_RECOVERY_RATE = "dbRecoveryRate";
    public static final String DB_RECOVERY_ATTEMPTS = "dbNofRecoveryAttempts";
    public static final String DB_MCRON = "dbMaintCron";
    public static final String DB_COUNT = "dbCount";
    public static final String DB_MANAGE_SCHEMA = "dbSchemaManaged";
    public static final String DB_REPO_HOSTS = "dbRepoHosts";
    public static final String DB_REPO_CAP = "dbRepoCap";
    public static final String DB_MSG_CAP = "dbMessageCap";
    /**
     * Its name refers to INTERNAL_DOMAIN, whose value is "lfs".
     */
    public static final String HIDE_INTERNAL_DOMAIN = "hideInternalDomain";
    /**
     * Each EMAIL_ key except EMAIL_PWD has a DEFAULT_EMAIL_ value with a matching name.
     */
    public static final String EMAIL_SERVER = "emailServer";
    public static final String EMAIL_ACC = "emailAccount";
    public static final String EMAIL_FROM = "emailFrom";
    public static final String EMAIL_PWD = "emailPassword";
    public static final String EMAIL_SECURITY = "emailSecurity";
    public static final String EMAIL_PORT = "emailPort";
    public static final String LDAP_PROPS = "ldapSettings";
    /**
     * AUTH_TYPE, LDAP_AUTHORIZATION and LDAP_ADMIN are short names like the rest of this section,
     * while AUTH_USER and AUTH_PASSWORD are dotted "com.logfaces.auth." keys.
     */
    public final static String AUTH_TYPE = "authentication";
    public final static String AUTH_USER = "com.logfaces.auth.user";
    public final static String AUTH_PASSWORD = "com.logfaces.auth.pwd";
    public final static String LDAP_AUTHORIZATION = "authorization";
    public final static String LDAP_ADMIN = "adminDelegate";
	
	// Elements
	public static final String CLASS = "class";
	public static final String ENABLED = "enabled";
	public static final String LOCATION = "location";
	public static final String PATH = "path";
	public static final String DESCRIPTION = "description";
	public static final String HOST = "host";
	public static final String LOOKUP = "lookup";
	public static final String PORT = "port";    
	public static final String PROTOCOL = "protocol";
	public static final String SSL = "ssl";
    public static final String TYPE = "type";	
    public static final String FILE = "file";
    public static final String FORMAT = "format";
    public static final String PATTERN = "pattern";
    public static final String TIME = "time";
    public static final String XPATTERN = "xpattern"; 
    /**
     * The same letters as the dtf field above, but this one is only a name string, while the field
     * is the per-thread date formatter.
     */
    public static final String DTF = "dtf"; 
    public static final String DEBUG = "debug";
    public static final String CRCLEN = "crcLen";
}
