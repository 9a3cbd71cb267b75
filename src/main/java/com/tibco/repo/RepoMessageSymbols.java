/*
 * Gives each repository server message a fixed symbol whose value is a code of the form "AEREPO-"
 * plus six digits. The first digit after the dash follows the constant's prefix: 1 for ERR_, 2 for
 * WRN_ and 3 for INF_. No two constants share a value. One informational value also carries a
 * dot-separated leading part. RepoMsgNode in the same package can split such dotted codes into
 * role, category, subsystem and error code.
 */
package com.tibco.repo;

/**
 * All members are public static final String constants set to literals, so Java treats them as
 * compile-time constants and copies their values into every class that uses them; changing a value
 * only takes effect in those classes once they are recompiled too.
 */
public class RepoMessageSymbols {

    // error symbols
    public static final String ERR_SYSTEM_NT_SERIVCE = "AEREPO-100001";

    /**
     * Traced through RepoMsgNode with a full code of "AEREPO-100002": there is no '.', so
     * getErrorCode returns the whole string, getRole and getCategory return "", and getSubsystem
     * returns "AEREPO", the text before the last '-'.
     */
    public static final String ERR_SYSTEM_SERVER_MAIN_METHOD = "AEREPO-100002";

    public static final String ERR_CAN_NOT_RUN_INSTANCE = "AEREPO-100003";

    public static final String ERR_SENDING_SERVER_DISC_RESPONSE = "AEREPO-100004";

    public static final String ERR_SERVER_MEETS_EXCEPTION = "AEREPO-100005";

    public static final String ERR_PROCESSING_LB_STATE_CHANGE = "AEREPO-100006";

    public static final String ERR_INSTANCES_NOT_INITIALIZED_FOR_INSTNACE_DISCOVERY = "AEREPO-100007";

    public static final String ERR_SENDING_INSTANCE_DISC_RESPONSE = "AEREPO-100008";

    public static final String ERR_GETTING_CONNECTED_CLIENTS_FOUND_INCONSITENT_SIZE_OF_LIST = "AEREPO-100009";

    public static final String ERR_BAD_INIT_PARAMS_FOR_SERVLET = "AEREPO-100010";

    public static final String ERR_INIT_SERVLET_FOR_REPOSITORY = "AEREPO-100011";

    public static final String ERR_RUNNING_REPOSITORY_SERVLET = "AEREPO-100012";

    public static final String ERR_CREATING_THREAD_FOR_CHECKING_DB_CONNECTION = "AEREPO-100013";

    public static final String ERR_REPOCONFIGURE_COULD_NOT_READ_INSTANCEINFO_FILE = "AEREPO-100014";

    public static final String ERR_REPOCONFIGURE_COULD_NOT_READ_SERVER_PROPERTY_FILE = "AEREPO-100015";

    public static final String ERR_CREATING_INSTANCE_WITH_REPOCONFIGURE = "AEREPO-100016";

    public static final String ERR_RV_MESSAGE_ERROR_IN_CLIENTBRIDGE = "AEREPO-100017";

    public static final String ERR_FATAL_ERROR_DURING_REINITIALIZATION_OF_SECURITY_RULES = "AEREPO-100018";

    public static final String ERR_CAN_NOT_START_SECURITY_ENABLED_SERVER_WITH_NON_REPO_ADMIN = "AEREPO-100019";

    public static final String ERR_CAN_NOT_START_COMMIT_HISTORY = "AEREPO-100020";

    public static final String ERR_CAN_NOT_START_UDDI_REGISTRATION = "AEREPO-100021";

    public static final String ERR_IN_UDDI_REGISTRATION = "AEREPO-100022";

    /**
     * The error numbers jump from 100022 to 100024, so no constant here holds "AEREPO-100023" and
     * a value cannot be worked out by counting lines from the first error.
     */
    public static final String ERR_INVALID_DATABASE_TYPE = "AEREPO-100024";

    public static final String ERR_CAN_NOT_FIND_PARENT_NODE_IN_CACHE_FOR_ACL_UPDATE = "AEREPO-100025";

    public static final String ERR_FOUND_DUPLICATE_INSTANCES_OF_VC_AND_DAT_FILE = "AEREPO-100026";

    public static final String ERR_FOUND_DUPLICATE_INSTANCES_OF_VC = "AEREPO-100027";

    public static final String ERR_CAN_NOT_GET_ENV_VAR_TIBCO_ADMIN_HOME = "AEREPO-100028";

    /**
     * A second jump, from 100028 to 100030, leaves "AEREPO-100029" unused by any constant in this
     * class.
     */
    public static final String ERR_EXPECTED_REPOSITORY_URL_AFTER_DASH_URL_TAG = "AEREPO-100030";

    public static final String ERR_EXPECTED_REPOSITORY_CONFIG_FILE_AFTER_DASH_CONFIG_FILE = "AEREPO-100031";

    public static final String ERR_UNKNOWN_ARGUMENT = "AEREPO-100032";

    public static final String ERR_DASH_URL_IS_EXPECTED_TO_SPECIFY_INSTANCE_TO_CREATE = "AEREPO-100033";

    public static final String ERR_CAN_NOT_GET_INSTANCE_NAME_FROM_THE_REPO_URL = "AEREPO-100034";

    public static final String ERR_SERVER_PARAM_MISSING_FROM_THE_REPO_URL = "AEREPO-100035";

    public static final String ERR_CAN_NOT_FIND_REPOSITORY_SERVER_SPECIFIED_IN_THE_REPO_URL = "AEREPO-100036";

    /**
     * This is the highest error value, 100037; a new error symbol needs a number not already taken
     * in the 1000xx range to keep every value distinct.
     */
    public static final String ERR_PASSOWRD_NEEDED_FOR_SECURITY_ENABLED_SERVER = "AEREPO-100037";

    // warning symbols
    public static final String WRN_SYSTEM_CAN_RESOLVE_MASTER_ADDRESS = "AEREPO-200001";

    /**
     * Warning values start their own run at 200001 and rise by one per constant with no gaps
     * through 200073.
     */
    public static final String WRN_NEED_JAR_FILE_FOR_HAWK = "AEREPO-200002";

    public static final String WRN_CAN_NOT_START_SPECIFIED_INSTANCE = "AEREPO-200003";

    public static final String WRN_NO_SPECIFIED_INSTANCE_STARTED = "AEREPO-200004";

    public static final String WRN_CONFLICTING_SAME_NAME_INSTANCE_ON_OTHER_SERVER = "AEREPO-200005";

    public static final String WRN_CONFLICTING_SAME_NAME_FILE_INSTANCE_AGAINST_DATABASE_INSTANCE = "AEREPO-200006";

    public static final String WRN_IGNORE_UNKWON_INSTANCE_OPERATION_ON_THE_SUBJECT = "AEREPO-200007";

    public static final String WRN_PROBLEM_IN_DELETING_POLICY_DOMAIN = "AEREPO-200008";

    public static final String WRN_DETECT_ANOTHER_SAME_NAME_SERVER_EXITING = "AEREPO-200009";

    public static final String WRN_DETECT_ANOTHER_SAME_NAME_MASTER_SERVER_CHANGING_TO_SLAVE = "AEREPO-200010";

    public static final String WRN_OUT_OF_LB_STATE_SYNC_CHANGING_STATE_TO = "AEREPO-200011";

    public static final String WRN_SERVER_IS_SHUT_DOWN_CLEANLY = "AEREPO-200012";

    public static final String WRN_SERVER_IS_SHUT_DOWN_IMMEDIATELY = "AEREPO-200013";

    public static final String WRN_CAN_NOT_SHUT_DOWN_INSTANCE_BECAUSE_OF_EXCEPTION = "AEREPO-200014";

    public static final String WRN_EXCEPTION_GET_QUEUE_STATS = "AEREPO-200015";

    public static final String WRN_HAWK_NOTIFY_CONTENT_CHANGE = "AEREPO-200016";

    public static final String WRN_HAWK_NOTIFY_CHANGE_OF_JDBC_CONNECTION = "AEREPO-200017";

    public static final String WRN_HAWK_NOTIFY_SERVER_SHUT_DOWN = "AEREPO-200018";

    public static final String WRN_HAWK_NOTIFY_STOP_INSTANCE = "AEREPO-200019";

    public static final String WRN_HAWK_NOTIFY_START_INSTANCE = "AEREPO-200020";

    public static final String WRN_HAWK_NOTIFY_DELETE_INSTANCE = "AEREPO-200021";

    public static final String WRN_HAWK_NOTIFY_CREATE_INSTANCE = "AEREPO-200022";

    public static final String WRN_HAWK_NOTIFY_MODIFY_INSTANCE = "AEREPO-200023";

    public static final String WRN_HAWK_NOTIFY_COPY_INSTANCE = "AEREPO-200024";

    public static final String WRN_HAWK_NOTIFY_CHANGE_OF_GLOBAL_LB_STATE = "AEREPO-200025";

    public static final String WRN_HAWK_SEND_WARNING_UNSOLICIT_MSG = "AEREPO-200026";

    public static final String WRN_HAWK_SEND_ERROR_UNSOLICIT_MSG = "AEREPO-200027";

    public static final String WRN_HAWK_SEND_INFO_UNSOLICIT_MSG = "AEREPO-200028";

    public static final String WRN_SERVER_WILL_SHUT_DOWN_AFTER_10_BY_HAWK_REQUEST = "AEREPO-200029";

    public static final String WRN_DOING_ROLLBACK_FOR_USER_NULL = "AEREPO-200030";

    public static final String WRN_READING_GLOBAL_VARIABLE_SUBSTITUTION = "AEREPO-200031";

    public static final String WRN_CLOSING_RV_IN_CLIENTBRIDGE = "AEREPO-200032";

    public static final String WRN_MIGRATING_GSV_FROM_OLD_SCHEMA = "AEREPO-200033";

    public static final String WRN_CLOSING_RESULT_SET_DURING_PROCESSING_BLOB = "AEREPO-200034";

    public static final String WRN_CREATING_STATEMENT_FROM_BUFFER = "AEREPO-200035";

    public static final String WRN_INVALID_CUSTOM_RULE_ON_NODE = "AEREPO-200036";

    public static final String WRN_INCOSISTENT_NAME_OF_RULE_ON_NODE = "AEREPO-200037";

    public static final String WRN_CHECKING_WHETER_USER_IS_ADMIN_OR_NOT = "AEREPO-200038";

    public static final String WRN_NODE_DOES_NOT_EXIST_FOR_SECURITY_RULE = "AEREPO-200039";

    public static final String WRN_CAN_NOT_FIND_CREATED_RULE_IN_THE_ROLLBACK_INFORMATION = "AEREPO-200040";

    public static final String WRN_DELETING_RULE_ON_INSTANCE = "AEREPO-200041";

    public static final String WRN_SETTING_RULE_ON_INSTANCE = "AEREPO-200042";

    public static final String WRN_CAN_NOT_FIND_DELETED_RULE_IN_THE_ROLLBACK_INFORMATION = "AEREPO-200043";

    public static final String WRN_TRY_TO_CACHE_NULL_USER_FOR_THE_SECURITY_RULE = "AEREPO-200044";

    public static final String WRN_CAN_NOT_READ_SECURITY_POLICY_DOMAIN = "AEREPO-200045";

    public static final String WRN_INVALID_TYPE_OF_PARENT_RULE = "AEREPO-200046";

    public static final String WRN_INVALID_RULE_TYPE_OF_READ_RULE = "AEREPO-200047";

    public static final String WRN_DUPLICATED_COMMIT_QUESTION_SECURITY_RULE_WAS_NOT_LOCK_BY_COMMIT_USER = "AEREPO-200048";

    public static final String WRN_CAN_NOT_FIND_ANY_RULES_FOR_INSTANCE = "AEREPO-200049";

    public static final String WRN_ROLLBACK_REMOVING_CREATED_BUT_NOT_COMMITTED_RULE = "AEREPO-200050";

    public static final String WRN_ROLLBACK_FOUND_UNEXPECTED_IS_UNDER_DELETION_FLAG = "AEREPO-200051";

    public static final String WRN_ROLLBACK_FOUND_UNEXPECTED_IS_UNDER_CREATION_FLAG = "AEREPO-200052";

    public static final String WRN_DURING_COMMIT_USER_OR_INSTANCE_IS_NULL = "AEREPO-200053";

    public static final String WRN_FINDING_MATCHED_RULE_FROM_CACHE_ON_INSTANCE = "AEREPO-200054";

    public static final String WRN_TRY_TO_CACHE_NULL_USER = "AEREPO-200055";

    public static final String WRN_FILE_IS_NOT_VALID_INSTANCE_FILE = "AEREPO-200056";

    public static final String WRN_CAN_NOT_CREATE_SECURITY_DOMAIN_AND_DEFAULT_RULES = "AEREPO-200057";

    /**
     * Shares its name stem with ERR_SERVER_MEETS_EXCEPTION but holds a different value, 200058
     * against 100005, so the two name separate messages of different severity.
     */
    public static final String WRN_SERVER_MEETS_EXCEPTION = "AEREPO-200058";

    /**
     * Its name stem matches INF_CAN_NOT_SHUT_DOWN_INSTANCE_BECAUSE_OF_UNCOMMITTED_DATA, yet the
     * values differ (200059 and 300035), so code picking one or the other chooses the severity
     * reported.
     */
    public static final String WRN_CAN_NOT_SHUT_DOWN_INSTANCE_BECAUSE_OF_UNCOMMITTED_DATA = "AEREPO-200059";

    public static final String WRN_CAN_NOT_PERSIST_COMMIT_HISTORY = "AEREPO-200060";

    public static final String WRN_NOT_DELETE_COMMIT_HISTORY_FOR_DELETED_INSTANCE = "AEREPO-200061";

    public static final String WRN_CAN_NOT_RETGISTER_UDDI = "AEREPO-200062";

    public static final String WRN_CAN_NOT_LOAD_DEPLOYMENT_VARS = "AEREPO-200063";

    public static final String WRN_GET_ACL_RETURN_SIZE_SHOULD_BE_MORE_THAN_TWO = "AEREPO-200064";

    public static final String WRN_READ_RULE_FOR_ROOT_BEING_DELETED = "AEREPO-200065";

    public static final String WRN_INCONSISTENT_COMMIT_NOTIFICATION_IN_RENAMING_AND_UPDATING = "AEREPO-200066";

    public static final String WRN_FAIL_IN_REPOCESSING_NULL_REF_HANLDING_RENAMED_REF = "AEREPO-200067";

    public static final String WRN_UPDATE_SECONDARY_SERVER_PERSISTENT_STORE_CAN_NOT_BE_TRUE_FOR_DB_BACKEND = "AEREPO-200068";

    public static final String WRN_ADMINISTRATOR_DOMAIN_IS_NOT_INSTALLED = "AEREPO-200069";

    public static final String WRN_AUTHORIZATION_MISMATCH_IN_RESOURCE_NUMBER_AND_STATUS_CODE = "AEREPO-200070";
    
    public static final String WRN_EXCEPTION_IN_FIND_ALL_THE_RULES = "AEREPO-200071";
    
    public static final String WRN_ASSOCKEY_HAS_REFERENCE_TO_EMPTY_OBJECT = "AEREPO-200072";

    /**
     * Last warning; the next unused number in the unbroken warning run is 200074.
     */
    public static final String WRN_CAN_NOT_SYNC_SECURITY_DATA_FROM_MASTER_SERVER = "AEREPO-200073";

    // informational symbols
    public static final String INF_SERVER_IN_LOAD_BALANCE_MODE = "AEREPO-300001";

    /**
     * Informational values run from 300001 upward, one per constant, ending at 300076.
     */
    public static final String INF_THIS_IS_MASTER_SERVER = "AEREPO-300002";

    public static final String INF_LB_GLOBAL_STATE = "AEREPO-300003";

    public static final String INF_LB_LOCAL_STATE = "AEREPO-300004";

    public static final String INF_REPOSITORY_SERVER_STARTING = "AEREPO-300005";

    public static final String INF_SERVER_STARTING_TIME = "AEREPO-300006";

    public static final String INF_RV_STRING_ENCODING = "AEREPO-300007";

    public static final String INF_NUM_OF_RUNNING_THREADS_IN_SERVER = "AEREPO-300008";

    public static final String INF_RV_JAVA_PACKAGE_VERSION = "AEREPO-300009";

    public static final String INF_SECURITY_CACHE_REFRESH_INTERVAL = "AEREPO-300010";

    public static final String INF_SERVER_IS_READY = "AEREPO-300011";

    public static final String INF_SERVER_DEBUG_TRACE_TYPES = "AEREPO-300012";

    public static final String INF_SLAVE_SERVER_DO_NOT_MAKE_LOG_FILE = "AEREPO-300013";

    public static final String INF_LOGGING_TO_DIRECTORY = "AEREPO-300014";

    public static final String INF_HAWK_IMPLANT_ENABLED_WITH_VERSION = "AEREPO-300015";

    public static final String INF_HAWK_IMPLANT_DISABLED = "AEREPO-300016";

    public static final String INF_STARTING_FILE_INSTANCE = "AEREPO-300017";

    public static final String INF_STARTING_DATABASE_INSTANCE = "AEREPO-300018";

    public static final String INF_DOING_SERVER_HAND_SHAKING = "AEREPO-300019";

    public static final String INF_SERVER_WILL_BREAK_EXISTING_INSTANCE_LOCK = "AEREPO-300020";

    public static final String INF_RVD_DAEON_AND_SERVICE = "AEREPO-300021";

    public static final String INF_CREATED_RV_CM_QUEUE_TRANSPORT = "AEREPO-300022";

    public static final String INF_INSTANCE_DISCOVERY_SUBJECT_IS = "AEREPO-300023";

    public static final String INF_INSTANCE_MANAGEMENT_SUBJECT_IS = "AEREPO-300024";

    public static final String INF_SERVER_DISCOVERY_SUBJECT_IS = "AEREPO-300025";

    public static final String INF_LB_STATE_CHANGE_SUBJECT_IS = "AEREPO-300026";

    public static final String INF_LB_GLOBAL_STATE_CHANGED_TO = "AEREPO-300027";

    public static final String INF_LB_LOCAL_STATE_CHANGED_TO = "AEREPO-300028";

    public static final String INF_SERVER_STOPPED_BY_REMOTE_REQUEST = "AEREPO-300029";

    public static final String INF_DETECT_AND_MAKE_ANOTHER_SAME_NAME_SERVER_EXITING = "AEREPO-300030";

    public static final String INF_DETECT_AND_MAKE_ANOTHER_SAME_NAME_MASTER_SERVER_AS_SLAVE = "AEREPO-300031";

    public static final String INF_GLOBAL_LB_STATE_AFTER_CHANGING_TO_SLAVE = "AEREPO-300032";

    public static final String INF_LOCAL_LB_STATE_AFTER_CHANGING_TO_SLAVE = "AEREPO-300033";

    public static final String INF_SHUTTING_DOWN_INSTANCE = "AEREPO-300034";

    public static final String INF_CAN_NOT_SHUT_DOWN_INSTANCE_BECAUSE_OF_UNCOMMITTED_DATA = "AEREPO-300035";

    public static final String INF_HAWK_LOGGING_TO_DIRECTORY = "AEREPO-300036";

    public static final String INF_SERVER_ROLE_IN_LB_CHANGED_TO_MASTER = "AEREPO-300037";

    public static final String INF_SERVER_ROLE_IN_LB_CHANGED_TO_SLAVE = "AEREPO-300038";

    public static final String INF_INSTANCE_STOPPED_BY_HAWK_REQUEST = "AEREPO-300039";

    public static final String INF_CLIENT_ON_A_INSTANCE_TERMINATED_BY_HAWK_REQUEST = "AEREPO-300040";

    public static final String INF_HAWK_RVD_DAEON_AND_SERVICE = "AEREPO-300041";

    public static final String INF_INSTANCE_CREATION_COMPLETE_BY_REPOCONFIGURE = "AEREPO-300042";

    public static final String INF_CREATING_REMOTE_DATABASE_INSTANCE_BY_REPOCONFIGURE = "AEREPO-300043";

    public static final String INF_CREATING_REMOTE_FILE_INSTANCE_BY_REPOCONFIGURE = "AEREPO-300044";

    public static final String INF_CREATING_LOCAL_FILE_INSTANCE_BY_REPOCONFIGURE = "AEREPO-300045";

    public static final String INF_INSTANCE_LISTENER_SUBJECT_PREFIX_IS = "AEREPO-300046";

    public static final String INF_INSTANCE_REDAY_AT_TIME = "AEREPO-300047";

    public static final String INF_AUTHORIZATION_CAN_NOT_FIND_MATCHED_RULE = "AEREPO-300048";

    public static final String INF_NO_CHILD_RULES_TO_UPDATE_FOR_RULE_ON_INSTANCE = "AEREPO-300049";

    public static final String INF_CREATING_SECURITY_RULE_ON_DOMAIN = "AEREPO-300050";

    public static final String INF_SECURE_GUEST_USER_ENABLED = "AEREPO-300051";

    public static final String INF_SECURE_GUEST_USER_DISABLED = "AEREPO-300052";

    public static final String INF_INSTANCE_CREATED_BY_USER = "AEREPO-300053";

    public static final String INF_INSTANCE_COPIED_BY_USER = "AEREPO-300054";

    public static final String INF_INSTANCE_DELETED_BY_USER = "AEREPO-300055";

    public static final String INF_INSTANCE_MODIFIED_BY_USER = "AEREPO-300056";

    public static final String INF_SECURITY_ENABLED = "AEREPO-300057";

    public static final String INF_SECURITY_DISABLED = "AEREPO-300058";

    public static final String INF_NO_DEPLOYMENT_DIRECTORY = "AEREPO-300059";

    public static final String INF_NO_DEPLOYMENT_FILE = "AEREPO-300060";

    public static final String INF_STARTING_VC_INSTANCE = "AEREPO-300061";

    public static final String INF_INSTANCE_CREATED_SUCCESFULLY = "AEREPO-300062";

    public static final String INF_NO_REGIONAL_READ_OPERATION_SUBJECT_PREFIX_USED = "AEREPO-300063";

    public static final String INF_REGIONAL_READ_OPERATION_SUBJECT_SUBJECT_WILL_BE_USED = "AEREPO-300064";

    public static final String INF_SECONDARY_SERVERS_PERSISTENCY_IS = "AEREPO-300065";

    public static final String INF_DROPPED_ASSOCKEY = "AEREPO-300066";

    public static final String INF_AUDIT_AUTHORIZATION_SUCCEED = "AEREPO-300067";

    public static final String INF_AUDIT_AUTHORIZATION_FAILURE_TIMOUT = "AEREPO-300068";

    public static final String INF_AUDIT_AUTHORIZATION_FAILURE_EXPIRED = "AEREPO-300069";

    public static final String INF_AUDIT_AUTHORIZATION_FAILURE_OTHER = "AEREPO-300070";

    public static final String INF_AUDIT_AUTHENTICATION_FAILURE = "AEREPO-300071";

    public static final String INF_AUDIT_AUTHENTICATION_FAILURE_INVALID_USER = "AEREPO-300072";

    public static final String INF_AUDIT_AUTHENTICATION_FAILURE_TIMOUT = "AEREPO-300073";

    /**
     * Unlike every other value here, this one has a leading part before a '.'. Traced through
     * RepoMsgNode's one-code constructor, "AUDIT.AEREPO-300074" yields error code "AEREPO-300074"
     * (text after the last '.'), role "AUDIT" (text before the first '.'), category "" (the first
     * and last '.' are the same one) and subsystem "AEREPO" (from just after the '.' up to the
     * '-').
     */
    public static final String INF_AUDIT_AUTHENTICATION_FAILURE_OTHER = "AUDIT.AEREPO-300074";

    /**
     * Back to the plain form without a dotted leading part, so RepoMsgNode would give this value
     * an empty role and category.
     */
    public static final String INF_AUDIT_AUENTICATION_SUCCEED = "AEREPO-300075";
    
    public static final String INF_AUDIT_INTERNAL_ERROR = "AEREPO-300076";

}
