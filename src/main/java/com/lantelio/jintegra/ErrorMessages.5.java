package com.lantelio.jintegra;

//--------------------------------------------------------------------------
/**
* Message texts for COM status codes
**/
//--------------------------------------------------------------------------

class ErrorMessages
{

 static Class resourceClass;


 public static String _0X80004015L = decode("");
 public static String _0X80004016L = decode("");
 public static String _0X80004017L = decode("");
 public static String _0X80004018L = decode("");
 public static String _0X80004019L = decode("");
 public static String _0X8000401AL = decode("");
 public static String _0X8000401BL = decode("");
 public static String _0X8000401CL = decode("");
 public static String _0X8000401DL = decode("");
 public static String _0X8000401EL = decode("");
 public static String _0X8000401FL = decode("");
 public static String _0X80004020L = decode("");
 public static String _0X80004021L = decode("");
 public static String _0X80040000L = decode("");
 public static String _0X80040001L = decode("");
 public static String _0X80040002L = decode("");
 public static String _0X80040003L = decode("");
 public static String _0X80040004L = decode("");
 public static String _0X80040005L = decode("");
 public static String _0X80040006L = decode("");
 public static String _0X80040007L = decode("");
 public static String _0X80040008L = decode("");
 public static String _0X80040009L = decode("");
 public static String _0X8004000AL = decode("");
 public static String _0X8004000BL = decode("");
 public static String _0X8004000CL = decode("");
 public static String _0X8004000DL = decode("");
 public static String _0X8004000EL = decode("");
 public static String _0X8004000FL = decode("");
 public static String _0X80040010L = decode("");
 public static String _0X80040011L = decode("");
 public static String _0X80040012L = decode("");
 public static String _0X80040064L = decode("");
 public static String _0X80040065L = decode("");
 public static String _0X80040066L = decode("");
 public static String _0X80040067L = decode("");
 public static String _0X80040068L = decode("");
 public static String _0X80040069L = decode("");
 public static String _0X8004006AL = decode("");
 public static String _0X8004006BL = decode("");
 public static String _0X8004006CL = decode("");
 public static String _0X8004006DL = decode("");
 public static String _0X80040110L = decode("");
 public static String _0X80040111L = decode("");
 public static String _0X80040140L = decode("");
 public static String _0X80040150L = decode("");
 public static String _0X80040151L = decode("");
 public static String _0X80040152L = decode("");
 public static String _0X80040153L = decode("");
 public static String _0X80040154L = decode("");
 public static String _0X80040155L = decode("");
 public static String _0X80040170L = decode("");
 public static String _0X80040180L = decode("");
 public static String _0X80040181L = decode("");
 public static String _0X800401A0L = decode("");
 public static String _0X800401A1L = decode("");
 public static String _0X800401C0L = decode("");
 public static String _0X800401C1L = decode("");
 public static String _0X800401C2L = decode("");
 public static String _0X800401C3L = decode("");
 public static String _0X800401C4L = decode("");
 public static String _0X800401C5L = decode("");
 public static String _0X800401D0L = decode("");
 public static String _0X800401D1L = decode("");
 public static String _0X800401D2L = decode("");
 public static String _0X800401D3L = decode("");
 public static String _0X800401D4L = decode("");
 public static String _0X800401E0L = decode("");
 public static String _0X800401E1L = decode("");
 public static String _0X800401E2L = decode("");
 public static String _0X800401E3L = decode("");
 public static String _0X800401E4L = decode("");
 public static String _0X800401E5L = decode("");
 public static String _0X800401E6L = decode("");
 public static String _0X800401E7L = decode("");
 public static String _0X800401E8L = decode("");
 public static String _0X800401E9L = decode("");
 public static String _0X800401EAL = decode("");
 public static String _0X800401EBL = decode("");
 public static String _0X800401ECL = decode("");
 public static String _0X800401EDL = decode("");
 public static String _0X800401EEL = decode("");
 public static String _0X800401EFL = decode("");
 public static String _0X800401F0L = decode("");
 public static String _0X800401F1L = decode("");
 public static String _0X800401F2L = decode("");
 public static String _0X800401F3L = decode("");
 public static String _0X800401F4L = decode("");
 public static String _0X800401F5L = decode("");
 public static String _0X800401F6L = decode("");
 public static String _0X800401F7L = decode("");
 public static String _0X800401F8L = decode("");
 public static String _0X800401F9L = decode("");
 public static String _0X800401FAL = decode("");
 public static String _0X800401FBL = decode("");
 public static String _0X800401FCL = decode("");
 public static String _0X800401FDL = decode("");
 public static String _0X800401FEL = decode("");
 public static String _0X800401FFL = decode("");
 public static String _0X00040000L = decode("");
 public static String _0X00040001L = decode("");
 public static String _0X00040002L = decode("");
 public static String _0X00040100L = decode("");
 public static String _0X00040101L = decode("");
 public static String _0X00040102L = decode("");
 public static String _0X00040130L = decode("");
 public static String _0X00040140L = decode("");
 public static String _0X00040170L = decode("");
 public static String _0X00040171L = decode("");
 public static String _0X00040172L = decode("");
 public static String _0X00040180L = decode("");
 public static String _0X00040181L = decode("");
 public static String _0X00040182L = decode("");
 public static String _0X000401A0L = decode("");
 public static String _0X000401C0L = decode("");
 public static String _0X000401E2L = decode("");
 public static String _0X000401E4L = decode("");
 public static String _0X000401E5L = decode("");
 public static String _0X000401E6L = decode("");
 public static String _0X000401E7L = decode("");
 public static String _0X80080001L = decode("");
 public static String _0X80080002L = decode("");
 public static String _0X80080003L = decode("");
 public static String _0X80080004L = decode("");
 public static String _0X80080005L = decode("");
 public static String _0X80080006L = decode("");
 public static String _0X80080007L = decode("");

}
