package com.lantelio.jintegra;

class ErrorMessages
{
    static Class resourceClass;

    public static String ROOT_VERSION =
	decode("");

    public static String SB_VERSION =
	"";

    public static String CONFIG_VERSION =
	ROOT_VERSION  + " " + SB_VERSION;

    public static String EXCEPTION_REJECTING_CALL =
	decode("");

    public static String OBJECT_EXPORT_BANNED =
	decode("");

    public static String OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED =
	decode("");

    public static String NO_SPI_SOCKET_MANAGER =
	decode("");

    public static String NO_SPI_DES =
	decode("");

    public static String NO_SPI_LICENSE =
	decode("");

    public static String NO_SPI_THREAD_MANAGER =
	decode("");

    public static String NO_LICENSE =
	decode("");

    public static String BAD_LICENSE =
	decode("");

    public static String EXPIRED_LICENSE =
	decode("");

    public static String INTERNAL_ERROR_TRANSLATING =
	decode("");

    public static String RPC_LISTENER_STARTED =
	decode("");

    public static String REM_OR_TS =
	decode("");

    public static String LOGGER_THREAD_DESC =
	decode("");

    public static String NATIVE_INIT_THREAD_DESC =
	decode("");

    public static String PONG_THREAD_DESC =
	decode("");

    public static String CID_RH_THREAD_DESC =
	decode("");

    public static String RH_THREAD_DESC =
	decode("");


    public static String _5L =
	decode("");

    public static String _12L =
	decode("");

    public static String _14L =
	decode("");

    public static String _32L =
	decode("");

    public static String _33L =
	decode("");	

    public static String _58L =
	decode("");

    public static String _59L =
	decode("");

    public static String _64L =
	decode("");

    public static String _65L =
	decode("");

    public static String _67L =
	decode("");

    public static String _68L =
	decode("");

    public static String _69L =
	decode("");

    public static String _70L =
	decode("");

    public static String _71L =
	decode("");

    public static String _86L =
	decode("");

    public static String _89L =
	decode("");

    public static String _100L =
	decode("");

    public static String _101L =
	decode("");

    public static String _102L =
	decode("");

    public static String _103L =
	decode("");

    public static String _109L =
	decode("");

    public static String _111L =
	decode("");

    public static String _230L =
	decode("");

    public static String _231L =
	decode("");

    public static String _232L =
	decode("");

    public static String _233L =
	decode("");

    public static String _234L =
	decode("");

    public static String _240L =
	decode("");


    public static String _995L =
	decode("");

    public static String _996L =
	decode("");

    public static String _997L =
	decode("");

    public static String _998L =
	decode("");

    public static String _1001L =
	decode("");

    public static String _1056L =
	decode("");

    public static String _1057L =
	decode("");

    public static String _1058L =
	decode("");

    public static String _1059L =
	decode("");

    public static String _1060L =
	decode("");

    public static String _1061L =
	decode("");

    public static String _1062L =
	decode("");

    public static String _1064L =
	decode("");

    public static String _1067L =
	decode("");

    public static String _1069L =
	decode("");

    public static String _1070L =
	decode("");

    public static String _1114L =
	decode("");

    public static String _1115L =
	decode("");

    public static String _1150L =
	decode("");

    public static String _1151L =
	decode("");

    public static String _1152L =
	decode("");

    public static String _1153L =
	decode("");

    public static String _1154L =
	decode("");

    public static String _2202L =
	decode("");

    public static String _2250L =
	decode("");

    public static String _2401L =
	decode("");

    public static String _2402L =
	decode("");

    public static String _2404L =
	decode("");

    public static String _1200L =
	decode("");

    public static String _1201L =
	decode("");

    public static String _1203L =
	decode("");

    public static String _1204L =
	decode("");

    public static String _1205L =
	decode("");

    public static String _1206L =
	decode("");

    public static String _1209L =
	decode("");

    public static String _1210L =
	decode("");

    public static String _1211L =
	decode("");

    public static String _1212L =
	decode("");

    public static String _1213L =
	decode("");

    public static String _1214L =
	decode("");

    public static String _1216L =
	decode("");

    public static String _1217L =
	decode("");

    public static String _1218L =
	decode("");

    public static String _1219L =
	decode("");

    public static String _1220L =
	decode("");

    public static String _1221L =
	decode("");

    public static String _1222L =
	decode("");

    public static String _1223L =
	decode("");

    public static String _1225L =
	decode("");

    public static String _1226L =
	decode("");


}
