package com.lantelio.jintegra;

class ErrorMessages{

    static Class resourceClass;

    public static String IDISPATCH_INVOKE_FOR_AN_EVENT = decode("");

    public static String IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER = decode("");

    public static String IDISPATCH_INVOKE_MEMBER_NOT_FOUND = decode("");

    public static String IDISPATCH_INVOKE_NO_MEMBER_WITH_ID = decode("");

    public static String IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED = decode("");

    public static String IF_JAVA_VER_1_4_PUT_JRE_BIN_ON_SYS_PATH = decode("");

    public static String IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED = decode("");

    public static String IOXID_RESOLVER_NO_DUAL_STRING_ARRAY = decode("");

    public static String IREM_UNKNOWN_IID_NOT_SUPPORTED = decode("");

    public static String IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID = decode("");

    public static String IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID = decode("");

    public static String ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED = decode("");

    public static String ITYPE_INFO_METHOD_NOT_IMPLEMENTED = decode("");

    public static String INCOMPATIBLE_VERSIONS_FOR_DISPATCH = decode("");

    public static String INITIALIZE_FAILED = decode("");

    public static String INITIALIZING_AUTH_EXCEPTION = decode("");

    public static String INSTANCIATE_CLASS_IN_UNREGISTERED_JVM = decode("");

    public static String INTERFACE_DESC_EXCEPTION = decode("");

    public static String INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS = decode("");

    public static String INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS = decode("");

    public static String INTERFACE_DESC_INTERNAL_ERROR = decode("");

    public static String INTERFACE_IS_NULL = decode("");

    public static String INTERFACE_NOT_SUPPORTED = decode("");

    public static String INTERNAL_ERROR_ON = decode("");

    public static String INTERNAL_VERSION = decode("");

    public static String INVALID_LICENSE = decode("");

    public static String INVALID_NAME = decode("");

    public static String INVALID_RESPONSE_TO_NEGOTIATE_REQUEST = decode("");

    public static String INVALID_USE_OF_NULL_AUTH = decode("");

    public static String INVOKE = decode("");

    public static String INVOKING_METHOD_ON_OBJECT_OF_TYPE = decode("");

    public static String IO_EXCEPTION_READING_FROM_SOCKET = decode("");

    public static String IS = decode("");

    public static String JAVA_CLASS_NOT_SPECIFIED = decode("");

    public static String KEY_CANNOT_BE_SPECIFIED = decode("");

    public static String LICENSE = decode("");

    public static String LOG_IMMEDIATELY_INVALID_LOG_LEVEL = decode("");

    public static String MARSHALLER_CANNOT_GET_FIELD = decode("");

    public static String MARSHALLER_CANNOT_SET_FIELD = decode("");

    public static String MARSHALLER_CANNOT_SET_VALUE = decode("");

    public static String METHOD_CANNOT_USE_IN_DCOM_MODE = decode("");

    public static String MISMATCH_GETTING_VT = decode("");

    public static String MISMATCH_GETTING_VT_VARIANT = decode("");

    public static String MULTI_DIMENSIONAL_ARRAYS_NOT_SUPPORTED = decode("");

    public static String NATIVE_OBJECT_REF_VIA_IID = decode("");

    public static String NBT_SESSION_REQUEST_FAILED = decode("");

    public static String NEGOTIATE_REQUEST_FAILED = decode("");

    public static String NO_AUTHENTICATION = decode("");

    public static String NON_DISPATCH_METHOD_INVOKED = decode("");

    public static String NON_REQUEST_PDU_RECEIVED_IN_CONNECTION_SERVER = decode("");

    public static String NO_PPCP_IN_RESPONSE = decode("");

    public static String NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS = decode("");

    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT = decode("");

    public static String NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT = decode("");

    public static String NO_QI_RESULT = decode("");

    public static String NO_QI_RESULTS_IN_RESPONSE = decode("");

    public static String NO_SUCH_METHOD = decode("");

    public static String NO_SUCH_PROPERTY = decode("");

    public static String NOT_ENOUGH_DATA_IN_PDU = decode("");

    public static String OBJECT_EXPORTER_IPID_IS = decode("");

    public static String OBJECT_IS_NOT_REMOTE_OBJECT = decode("");

    public static String OBJECT_NOT_FOUND = decode("");

    public static String OBJECT_TO_RELEASE_IS_NOT_REMOTE_OBJECT = decode("");

    public static String OBJ_REF_MEOW_NOT_FOUND = decode("");

    public static String OBJREF_SIG_NOT_FOUND = decode("");

    public static String PARAMETER_IS_NULL = decode("");

    public static String PARAMETER_MUST_BE_ONE_ELEMENT_ARRAY = decode("");

    public static String PARAMETER_MUST_BE_SINGLE_ELEMENT_ARRAY = decode("");

    public static String PARAMETER_NOT_A_NUMBER = decode("");

    public static String PARAMETER_SHOULD_NOT_BE_NULL = decode("");

    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED = decode("");

    public static String PASSING_VARIANTS_BY_REF_NOT_SUPPORTED_WITH_VT = decode("");

    public static String PDU_FRAGMENT_SMALLER_THAN_STANDARD_RPC_HEADER = decode("");

    public static String PDU_HEADER_LARGER_THAN_BODY = decode("");

    public static String PING_CHECKER_HAS_DIED = decode("");

    public static String PRODUCT_NAME = decode("");

    public static String PRODUCT_VERSION_IS = decode("");

    public static String PROXY_NOT_FOUND_OR_NOT_CREATED = decode("");

    public static String RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID = decode("");

    public static String RECEIVED_A_REQUEST_WITH_NO_IPID = decode("");

    public static String RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD = decode("");

}
