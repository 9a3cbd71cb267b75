/*
 * Holds shared constants for moving repository content to and from XML: path prefixes under
 * /tibco/public and /tibco/private, element, file and grouping names, node-name lists, and
 * path-pattern tables pairing a wildcard path with an element name or namespace. As interface
 * fields, every value is implicitly public static final. Several are built from others, so
 * changing a base such as PRE_MBINSTANCES or PRE_AEASSOCIATION shifts every string derived from
 * it. The pattern tables use '*' as a wildcard, and some pair a path with null instead of a name.
 */
package com.tibco.infra.repository.importexport;

public interface ImportExportPolicy {

    String UNAUTH_NODE = "NodeUnAuthorizedTosee";

    // namespace/dir
    String PRE_PUBLIC = "/tibco/public/";
    String RRE_PRIVATE = "/tibco/private/";
    String PRE_ADAPTER = "/tibco/private/adapter/";
    /**
     * PRE_ADAPTER, PRE_MB and PRE_IM each extend RRE_PRIVATE by one segment, so any path starting
     * with one of them also starts with RRE_PRIVATE.
     */
    String PRE_MB = "/tibco/private/mb/";
    String PRE_IM = "/tibco/private/im/";

    // namespace/dir under /tibco/public
    String PRE_SESSION = "/tibco/public/session/";
    /**
     * The session, endpoint, channel and class prefixes sit directly under PRE_PUBLIC, alongside
     * the schema prefixes below.
     */
    String PRE_ENDPOINT = "/tibco/public/endpoint/";
    String PRE_CHANNEL = "/tibco/public/channel/";
    String PRE_CLASS = "/tibco/public/class/";

    // Schema dirs under /tibco/public
    String PRE_SEQUENCE = "/tibco/public/sequence/";
    String PRE_SCALAR = "/tibco/public/scalar/";
    String PRE_UNION = "/tibco/public/union/";
    String PRE_ASSOCIATION = "/tibco/public/association/";

    // Schema dirs in AE Schema, extension to REP Schema
    String PRE_AECLASS = "/tibco/public/class/ae/";
    String PRE_AESEQUENCE = "/tibco/public/sequence/ae/";
    String PRE_AESCALAR = "/tibco/public/scalar/ae/";
    String PRE_AEUNION = "/tibco/public/union/ae/";
    String PRE_AEASSOCIATION = "/tibco/public/association/ae/";

    // namespace/dir under /tibco/private/mb
    String PRE_MBINSTANCES = "/tibco/private/mb/instances/";
    String PRE_MBCONFIG = "/tibco/private/mb/config/";
    String PRE_MBTEMPLATES = "/tibco/private/mb/templates/";
    String PRE_MBFUNCTION = "/tibco/private/mb/templates/function/";
    String PRE_MBPLUGIN = "/tibco/private/mb/templates/plugin/";
    /**
     * Unlike the neighbouring prefixes, this one and PRE_MBSEARCHPATH have no trailing slash and
     * name one exact node path. In GNAME_TO_ELEM_MAPPING they are used as they stand, while the
     * directory prefixes get '*' appended.
     */
    String PRE_MBENGINE = "/tibco/private/mb/config/engine";
    String PRE_MBSEARCHPATH = "/tibco/private/mb/config/searchPath";
    String PRE_MBSESSION = "/tibco/private/mb/session/";
    /**
     * The jdbc, rv and rvcm session prefixes each extend PRE_MBSESSION with one more segment.
     */
    String PRE_MBJDBCSESSION = "/tibco/private/mb/session/jdbc/";
    String PRE_MBRVSESSION = "/tibco/private/mb/session/rv/";
    String PRE_MBRVCMSESSION = "/tibco/private/mb/session/rvcm/";

    // Element name
    String AMLNS_REPOSITORY = "Repository";
    String AMLNS_ADAPTER = "AESDK";
    String AMLNS_AESERVICE = "AEService";
    String AMLNS_AESCHEMA = "AESchema";
    String AMLNS_GENERICADAPTER = "genericAdapter";

    // Filename
    String FILE_REPOSITORY = AMLNS_REPOSITORY + ".xsd";
    String FILE_ADAPTER = AMLNS_ADAPTER + ".xsd";
    String FILE_AESERVICE = AMLNS_AESERVICE + ".xsd";
    String FILE_AESCHEMA = AMLNS_AESCHEMA + ".xsd";
    String FILE_GENERICADAPTER = AMLNS_GENERICADAPTER + ".xsd";

    // Grouping name
    String GROUPING_REPOSITORY = "repository";
    String GROUPING_AESERVICE = "aeService";
    String GROUPING_AESCHEMA = "aeSchema";
    String GROUPING_GLOBALVALS = "globalVariables";
    String GROUPING_PLUGINS = "repoImportExportPlugins";

    String[] NODE_ADAPTER = new String[]{"adapter"};
    String[] NODE_AESESSION = new String[]{"jmsSession", "rvCmSession",
            "rvCmqSession", "rvSession", "rvaSession", "rvtxSession"};
    /**
     * Like the other name lists here, these entries are in ASCII order, where upper case sorts
     * before lower, so rvCmSubscriber precedes rvCmqRpcClient.
     */
    String[] NODE_AEENDPOINT = new String[]{"client", "consumer", "endpoint",
            "jmsClient", "jmsConsumer", "jmsProducer", "jmsPublisher",
            "jmsRpcClient", "jmsRpcServer", "jmsServer", "jmsSubscriber",
            "producer", "rvCmPublisher", "rvCmRpcClient", "rvCmRpcServer",
            "rvCmSubscriber", "rvCmqRpcClient", "rvCmqRpcServer",
            "rvCmqSubscriber", "rvPublisher", "rvRpcClient", "rvRpcServer",
            "rvSubscriber", "rvtxPublisher", "rvtxSubscriber", "server"};
    String[] NODE_AESCHEMA = new String[]{"association", "class", "scalar",
            "sequence", "union"};

    // Names of direct children of endpoint/standard
    // that need to have object name to value conversion through XML attribute
    String[] NODE_ENDPOINT_STANDARD = new String[]{"class",
            "invocationtimeout", "listentimeout", "messagetimeout",
            "preregister", "replysubject", "session", "subject", "wireformat"};

    // SDK: All types that need to have object name to value conversion
    // through XML attribute
    String[] REF_SDK_TYPE = new String[]{"attributeType", "class",
            "elementType", "endpointClass", "memberType", "parameterType",
            "raisesType", "returnType", "superclass"};
    // SDK: All session types that need to have object name to value
    // conversion through XML attribute
    String[] REF_SDK_SESSION_TYPE = new String[]{"defaultSession", "session",
            "sessionName"};
    // SDK: All repository URLs that need to have object name to value
    // conversion through XML attribute
    String[] REF_SDK_LOADURL = new String[]{"loadUrl", "loadUrlRestoreInfo",
            "searchUrl"};

    String[] SCALAR_FAMILY = new String[]{"ae", "com", "corba", "java",
            "sql"};
    String[] SCALAR_AE = new String[]{"any", "assocList", "binary",
            "boolean", "byte", "char", "date", "dateTime", "dateTime.tz",
            "i1", "i2", "i4", "i8", "interval", "r4", "r8", "string",
            "time", "ui1", "ui2", "ui4", "ui8", "void"};
    // Ordinal pairs translating repository node name to element name
    String[][] GNAME_TO_ELEM_MAPPING = new String[][]{
            {PRE_MBFUNCTION + "*", "function"},
            {PRE_MBPLUGIN + "*", "plugin"},
            {PRE_MBENGINE, "engine"},
            {PRE_MBSEARCHPATH, "searchPath"},
            {PRE_MBJDBCSESSION + "*", "jdbcSession"},
            {PRE_MBRVSESSION + "*", "rvSession"},
            {PRE_MBRVCMSESSION + "*", "rvcmSession"},
            {PRE_ADAPTER + "SAPAdapter*/classInstances/", "instance"}};

    // Ordinal pairs translating association node name to element name
    String[][] ASSOCNAME_TO_ELEM_MAPPING = new String[][]{{PRE_AEASSOCIATION
            + "*/endpoint/class", "endpointClass"}};
    // Ordinal pairs translating association element name to node name
    String[][] ASSOCNAME_TO_ELEM_MAPPING_REVERT = new String[][]{
            {PRE_AEASSOCIATION + "*/endpoint/endpointClass", "class"},
            {PRE_ADAPTER + "*/txControls/tx*ControlPool/*", null},
            {PRE_ADAPTER + "*/txControls/tx*ControlPool", "txControlPool"}};
    // Ordinal pairs representing SDK application name and its corresponding
    // name space
    String[][] APP_NAMESPACE = new String[][]{
            {PRE_ADAPTER + "SAPAdapter", "SAPAdapter"},
            {PRE_ADAPTER + "PeopleSoft", "PSAdapter"},
            {PRE_ADAPTER + "Siebel", "SiebelAdapter"},
            {PRE_ADAPTER + "ClarifyAdapter", "myAdapter"},
            {PRE_ADAPTER + "ADB/*/rvsync", null},
            {PRE_ADAPTER + "ADB", "ADB"}};

    String AMLNS_MB = "MessageBroker";

    String TRANSFORMATION = "transformation";
    String SUBTRANSFORM = "_subTr";
    String CONNECTIONS = PRE_MBINSTANCES + "*/_connections";
    String CONNECTION = "connection";
    String DEST = "Dest";
    String SOURCE = "Source";
    String INSCHEMAS = PRE_MBINSTANCES + "*/_mapperSpec/inSchemas";
    String SCHEMAINSTANCE = "schemaInstance";
    String INSTANCENAME = "instanceName";
    String INSCHEMA = "inSchema";
    String CONFIG = "config";
    String TEMPLATES = "templates";
    String SESSIONS = "sessions";
    /**
     * One entry is the same string as INSCHEMA.
     */
    String[] MB_SCHEMA_REF = new String[]{"actualSchema", "inSchema",
            "outSchema"};

    // Default substitution variables
    String DEFAULT_VAR_DIRECTORY = "defaultVars";
    String SUBSTITUTION_VAR_TYPE = "substvar";
    /**
     * Concatenates to /defaultVars.substvar: a leading slash, the directory name as the base name,
     * and the substitution variable type as the extension.
     */
    String DEFAULT_VAR_FILE = "/" + DEFAULT_VAR_DIRECTORY + "." +
            SUBSTITUTION_VAR_TYPE;
}
