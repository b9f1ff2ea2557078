/*
 * Holds a large set of text constants as public static String fields, most of them produced at
 * class initialization by passing a stored literal through the position-keyed XOR routine at the
 * end of the class. After every field initializer has run, the static block asks a Translate
 * service obtained from Manager for a replacement for each String-valued field, keyed by the
 * field's name, and writes the result back by reflection. The translate overloads then fill
 * MessageFormat placeholders in such a text with arguments supplied at call time, and loadClass
 * turns a missing class into an Error. Because all of this happens during static initialization,
 * declaration order matters: decode must not read static state, the translator field must come
 * before the static block, and every String field must be declared above that block.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

/**
 * Every member is static, so the class is used without instances. Being package-private, only code
 * in this package can read the fields directly, and because none of them is final, that code can
 * also reassign them after initialization. A reassigned value is what later readers see, since the
 * translation pass runs once, when the class is initialized.
 */
class ErrorMessages
{
    static Class resourceClass;

    /**
     * Must stay above CONFIG_VERSION. Java initializes static fields in textual order, so
     * CONFIG_VERSION reads the value that decode has already stored here. If this field moved
     * below CONFIG_VERSION, the compiler would reject the forward reference by simple name.
     */
    public static String ROOT_VERSION =
	decode("");

    /**
     * Unlike its neighbours, this literal is not passed through decode, so the text is stored
     * exactly as written. It is still a String field, so the translation pass in the static block
     * can replace it like any other.
     */
    public static String SB_VERSION =
	"";

    /**
     * Built once, before the translation pass, from the decoded ROOT_VERSION and the literal
     * SB_VERSION with one space between them. For example, values "a" and "b" give "a b". The
     * translation pass later replaces each of the three fields on its own, under its own name, so
     * a translated ROOT_VERSION or SB_VERSION does not flow into this concatenation.
     * CONFIG_VERSION receives only whatever the translator returns for the key "CONFIG_VERSION".
     */
    public static String CONFIG_VERSION =
	ROOT_VERSION  + " " + SB_VERSION;

    /**
     * From here on, each field's initial value comes from decode applied to its literal, in
     * declaration order. The field name, exactly as spelled, is the key handed to the translator
     * in the static block. Renaming a field therefore changes which translated text, if any, it
     * receives, even though the Java code that uses it would still compile after a matching
     * rename.
     */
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

    /**
     * The static block's catch clause puts this text in front of the exception when translation
     * fails. Reflection may hand the fields over in any order, so at that moment this field may
     * already hold the translator's replacement, or it may still hold the decoded value.
     */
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


    /**
     * Names such as this one are plain identifiers to this class. The digits carry no meaning in
     * the shown code beyond being part of the key string that the translator receives.
     */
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

    /**
     * Declaration order here is not numeric (_2202L comes before _1200L further down). Nothing
     * depends on sorting, because both decode and translation work on one field at a time and look
     * it up by name, not by position.
     */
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




	// Message strings, decoded when the class is loaded
	public static String _1228L = decode("");
	public static String _1229L = decode("");
	public static String _1230L = decode("");
	public static String _1231L = decode("");
	public static String _1232L = decode("");
	public static String _1233L = decode("");
	public static String _1234L = decode("");
	public static String _1235L = decode("");
	public static String _1236L = decode("");
	public static String _1237L = decode("");
	public static String _1238L = decode("");
	public static String _1239L = decode("");
	public static String _1240L = decode("");
	public static String _1241L = decode("");
	public static String _1242L = decode("");
	public static String _1243L = decode("");
	public static String _1244L = decode("");
	public static String _1245L = decode("");
	public static String _1300L = decode("");
	public static String _1301L = decode("");
	public static String _1302L = decode("");
	public static String _1303L = decode("");
	public static String _1304L = decode("");
	public static String _1305L = decode("");
	public static String _1306L = decode("");
	public static String _1307L = decode("");
	public static String _1308L = decode("");
	public static String _1309L = decode("");
	public static String _1310L = decode("");
	public static String _1311L = decode("");
	public static String _1312L = decode("");
	public static String _1313L = decode("");
	public static String _1314L = decode("");
	public static String _1315L = decode("");
	public static String _1316L = decode("");
	public static String _1317L = decode("");
	public static String _1318L = decode("");
	public static String _1319L = decode("");
	public static String _1320L = decode("");
	public static String _1321L = decode("");
	public static String _1322L = decode("");
	public static String _1323L = decode("");
	public static String _1324L = decode("");
	public static String _1325L = decode("");
	public static String _1326L = decode("");
	public static String _1327L = decode("");
	public static String _1328L = decode("");
	public static String _1329L = decode("");
	public static String _1330L = decode("");
	public static String _1331L = decode("");
	public static String _1332L = decode("");
	public static String _1333L = decode("");
	public static String _1334L = decode("");
	public static String _1335L = decode("");
	public static String _1336L = decode("");
	public static String _1337L = decode("");
	public static String _1338L = decode("");
	public static String _1340L = decode("");
	public static String _1341L = decode("");
	public static String _1342L = decode("");
	public static String _1343L = decode("");
	public static String _1344L = decode("");
	public static String _1345L = decode("");
	public static String _1346L = decode("");
	public static String _1347L = decode("");
	public static String _1348L = decode("");
	public static String _1349L = decode("");
	public static String _1350L = decode("");
	public static String _1351L = decode("");
	public static String _1352L = decode("");
	public static String _1353L = decode("");
	public static String _1354L = decode("");
	public static String _1355L = decode("");
	public static String _1356L = decode("");
	public static String _1357L = decode("");
	public static String _1358L = decode("");
	public static String _1359L = decode("");
	public static String _1360L = decode("");
	public static String _1361L = decode("");
	public static String _1362L = decode("");
    /**
     * The naming style changes here, but the rule stays the same. The translator key is the
     * complete field name, so translation data for this field must use "message1363" as written,
     * not a form borrowed from the neighbouring groups.
     */
    public static String message1363 = decode("");
    public static String message1364 = decode("");
    public static String message1365 = decode("");
    public static String message1366 = decode("");
    public static String message1367 = decode("");
    public static String message1368 = decode("");
    public static String message1369 = decode("");
    public static String message1370 = decode("");
    public static String message1371 = decode("");
    public static String message1372 = decode("");
    public static String message1373 = decode("");
    public static String message1374 = decode("");
    public static String message1375 = decode("");
    public static String message1376 = decode("");
    public static String message1377 = decode("");
    public static String message1378 = decode("");
    public static String message1379 = decode("");
    public static String message1380 = decode("");
    public static String message1381 = decode("");
    public static String message1382 = decode("");
    public static String message1383 = decode("");
    public static String message1384 = decode("");
    public static String message1385 = decode("");
    public static String message1386 = decode("");
    public static String message1387 = decode("");
    public static String message1388 = decode("");
    public static String message1389 = decode("");
    public static String message1390 = decode("");
    public static String message1391 = decode("");
    public static String message1392 = decode("");
    public static String message1393 = decode("");
    public static String message1394 = decode("");
    public static String message1395 = decode("");
    public static String message1459 = decode("");
    public static String message1460 = decode("");
    public static String message1700 = decode("");
    public static String message1701 = decode("");
    public static String message1702 = decode("");
    public static String message1703 = decode("");
    public static String message1704 = decode("");
    public static String message1705 = decode("");
    public static String message1706 = decode("");
    public static String message1707 = decode("");
    public static String message1708 = decode("");
    public static String message1709 = decode("");
    public static String message1710 = decode("");
    public static String message1711 = decode("");
    public static String message1712 = decode("");
    public static String message1713 = decode("");
    public static String message1714 = decode("");
    public static String message1715 = decode("");
    public static String message1716 = decode("");
    public static String message1717 = decode("");
    public static String message1718 = decode("");
    public static String message1719 = decode("");
    public static String message1720 = decode("");
    public static String message1721 = decode("");
    public static String message1722 = decode("");
    public static String message1723 = decode("");
    public static String message1724 = decode("");
    public static String message1725 = decode("");
    public static String message1726 = decode("");
    public static String message1727 = decode("");
    public static String message1728 = decode("");
    public static String message1730 = decode("");
    public static String message1732 = decode("");
    public static String message1733 = decode("");
    public static String message1734 = decode("");
    public static String message1735 = decode("");
    public static String message1736 = decode("");
    public static String message1737 = decode("");
    public static String message1739 = decode("");
    public static String message1740 = decode("");
    public static String message1741 = decode("");
    public static String message1742 = decode("");
    public static String message1743 = decode("");
    public static String message1744 = decode("");
    public static String message1745 = decode("");
    public static String message1746 = decode("");
    public static String message1747 = decode("");
    public static String message1748 = decode("");
    public static String message1749 = decode("");
    public static String message1750 = decode("");
    public static String message1751 = decode("");
    public static String message1752 = decode("");
    public static String message1753 = decode("");
    public static String message1754 = decode("");
    public static String message1755 = decode("");
    public static String message1756 = decode("");
    public static String message1757 = decode("");
    public static String message1758 = decode("");
    public static String message1759 = decode("");
    public static String message1760 = decode("");
    public static String message1761 = decode("");
    public static String message1762 = decode("");
    public static String message1763 = decode("");
    public static String message1764 = decode("");
    public static String message1765 = decode("");
    public static String message1766 = decode("");
    public static String message1767 = decode("");
    public static String message1768 = decode("");
    public static String message1769 = decode("");
    public static String message1770 = decode("");
    public static String message1771 = decode("");
    public static String message1772 = decode("");
    public static String message1773 = decode("");
  
  /**
   * Another naming style with the same behaviour. Each declaration is independent, so gaps in the
   * numbering need no placeholder field. A new message needs only a new declaration placed above
   * the static block.
   */
  public static String messageText1774 = decode("");
  public static String messageText1775 = decode("");

  public static String messageText1777 = decode("");
  public static String messageText1778 = decode("");
  public static String messageText1779 = decode("");
  public static String messageText1780 = decode("");
  public static String messageText1781 = decode("");
  public static String messageText1782 = decode("");
  public static String messageText1783 = decode("");
  public static String messageText1784 = decode("");
  public static String messageText1785 = decode("");
  public static String messageText1786 = decode("");
  public static String messageText1787 = decode("");
  public static String messageText1788 = decode("");
  public static String messageText1789 = decode("");
  public static String messageText1790 = decode("");
  public static String messageText1791 = decode("");
  public static String messageText1792 = decode("");
  public static String messageText1793 = decode("");
  public static String messageText1794 = decode("");
  public static String messageText1795 = decode("");
  public static String messageText1796 = decode("");
  public static String messageText1797 = decode("");
  public static String messageText1798 = decode("");
  public static String messageText1799 = decode("");
  public static String messageText1800 = decode("");
  public static String messageText1801 = decode("");
  public static String messageText1802 = decode("");
  public static String messageText1803 = decode("");
  public static String messageText1804 = decode("");
  public static String messageText1805 = decode("");
  public static String messageText1806 = decode("");
  public static String messageText1807 = decode("");
  public static String messageText1808 = decode("");
  public static String messageText1809 = decode("");
  public static String messageText1810 = decode("");
  public static String messageText1811 = decode("");
  public static String messageText1812 = decode("");
  public static String messageText1813 = decode("");
  public static String messageText1814 = decode("");
  public static String messageText1815 = decode("");
  public static String messageText1816 = decode("");
  public static String messageText1817 = decode("");
  public static String messageText1818 = decode("");
  public static String messageText1819 = decode("");
  public static String messageText1820 = decode("");
  public static String messageText1821 = decode("");
  public static String messageText1822 = decode("");
  public static String messageText1823 = decode("");
  public static String messageText1824 = decode("");
  public static String messageText1825 = decode("");
  public static String messageText1826 = decode("");
  public static String messageText1827 = decode("");
  public static String messageText1828 = decode("");
  public static String messageText1829 = decode("");
  public static String messageText1830 = decode("");
  public static String messageText1831 = decode("");
  public static String messageText1832 = decode("");

  public static String messageText1898 = decode("");
  public static String messageText1899 = decode("");
  public static String messageText1900 = decode("");
  public static String messageText1901 = decode("");
  public static String messageText1902 = decode("");
  public static String messageText1903 = decode("");
  public static String messageText1904 = decode("");
  public static String messageText1905 = decode("");
  public static String messageText1906 = decode("");
  public static String messageText1907 = decode("");
  public static String messageText1908 = decode("");
  public static String messageText1909 = decode("");
  public static String messageText1910 = decode("");
  public static String messageText1911 = decode("");
  public static String messageText1912 = decode("");
  public static String messageText1913 = decode("");
  
  public static String messageText6118 = decode("");

  /**
   * The hex digits in these names are upper case, and the translator key is the exact,
   * case-sensitive field name. A field that repeated a numeric part under another naming style,
   * such as the _0X...L form below, would be a separate field with a separate key and a separate
   * value.
   */
  public static String hresult8000FFFF = decode("");
  public static String hresult80004001 = decode("");
  public static String hresult8007000E = decode("");
  public static String hresult80070057 = decode("");
  public static String hresult80004002 = decode("");
  public static String hresult80004003 = decode("");
  public static String hresult80070006 = decode("");
  public static String hresult80004004 = decode("");
  public static String hresult80004005 = decode("");
  public static String hresult80070005 = decode("");
  public static String hresult80000001 = decode("");
  public static String hresult80000002 = decode("");
  public static String hresult80000003 = decode("");
  public static String hresult80000004 = decode("");
  public static String hresult80000005 = decode("");
  public static String hresult80000006 = decode("");
  public static String hresult80000007 = decode("");
  public static String hresult80000008 = decode("");
  public static String hresult80000009 = decode("");
  public static String hresult8000000A = decode("");
  public static String hresult80004006 = decode("");
  public static String hresult80004007 = decode("");
  public static String hresult80004008 = decode("");
  public static String hresult80004009 = decode("");
  public static String hresult8000400A = decode("");
  public static String hresult8000400B = decode("");
  public static String hresult8000400C = decode("");
  public static String hresult8000400D = decode("");
  public static String hresult8000400E = decode("");
  public static String hresult8000400F = decode("");
  public static String hresult80004010 = decode("");
  public static String hresult80004011 = decode("");
  public static String hresult80004012 = decode("");
  public static String hresult80004013 = decode("");
  public static String hresult80004014 = decode("");



 /**
  * Same decode-then-translate treatment as the hresult fields above. Only the spelling of the
  * name, and so the lookup key, differs.
  */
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


    // Message texts for COM/DCOM HRESULT codes, one field per code
    public static String _0X80080008L = decode("");
    public static String _0X80080009L = decode("");
    public static String _0X80080010L = decode("");
    public static String _0X80080011L = decode("");
    public static String _0X00080012L = decode("");
    public static String _0X80020001L = decode("");
    public static String _0X80020003L = decode("");
    public static String _0X80020004L = decode("");
    public static String _0X80020005L = decode("");
    public static String _0X80020006L = decode("");
    public static String _0X80020007L = decode("");
    public static String _0X80020008L = decode("");
    public static String _0X80020009L = decode("");
    public static String _0X8002000AL = decode("");
    public static String _0X8002000BL = decode("");
    public static String _0X8002000CL = decode("");
    public static String _0X8002000DL = decode("");
    public static String _0X8002000EL = decode("");
    public static String _0X8002000FL = decode("");
    public static String _0X80020010L = decode("");
    public static String _0X80020011L = decode("");
    public static String _0X80028016L = decode("");
    public static String _0X80028018L = decode("");
    public static String _0X80028019L = decode("");
    public static String _0X8002801CL = decode("");
    public static String _0X8002801DL = decode("");
    public static String _0X80028027L = decode("");
    public static String _0X80028028L = decode("");
    public static String _0X80028029L = decode("");
    public static String _0X8002802AL = decode("");
    public static String _0X8002802BL = decode("");
    public static String _0X8002802CL = decode("");
    public static String _0X8002802DL = decode("");
    public static String _0X8002802EL = decode("");
    public static String _0X8002802FL = decode("");
    public static String _0X800288BDL = decode("");
    public static String _0X800288C5L = decode("");
    public static String _0X800288C6L = decode("");
    public static String _0X800288CFL = decode("");
    public static String _0X80028CA0L = decode("");
    public static String _0X80028CA1L = decode("");
    public static String _0X80028CA2L = decode("");
    public static String _0X80028CA3L = decode("");
    public static String _0X80029C4AL = decode("");
    public static String _0X80029C83L = decode("");
    public static String _0X80029C84L = decode("");
    public static String _0X80010001L = decode("");
    public static String _0X80010002L = decode("");
    public static String _0X80010003L = decode("");
    public static String _0X80010004L = decode("");
    public static String _0X80010005L = decode("");
    public static String _0X80010006L = decode("");
    public static String _0X80010007L = decode("");
    public static String _0X80010008L = decode("");
    public static String _0X80010009L = decode("");
    public static String _0X8001000AL = decode("");
    public static String _0X8001000BL = decode("");
    public static String _0X8001000CL = decode("");
    public static String _0X8001000DL = decode("");
    public static String _0X8001000EL = decode("");
    public static String _0X8001000FL = decode("");
    public static String _0X80010010L = decode("");
    public static String _0X80010011L = decode("");
    public static String _0X80010012L = decode("");
    public static String _0X80010100L = decode("");
    public static String _0X80010101L = decode("");
    public static String _0X80010102L = decode("");
    public static String _0X80010103L = decode("");
    public static String _0X80010104L = decode("");
    public static String _0X80010105L = decode("");
    public static String _0X80010106L = decode("");
    public static String _0X80010107L = decode("");
    public static String _0X80010108L = decode("");
    public static String _0X80010109L = decode("");
    public static String _0X8001010AL = decode("");
    public static String _0X8001010BL = decode("");
    public static String _0X8001010CL = decode("");
    public static String _0X8001010DL = decode("");
    public static String _0X8001010EL = decode("");
    public static String _0X8001010FL = decode("");
    public static String _0X80010110L = decode("");
    public static String _0X80010111L = decode("");
    public static String _0X80010112L = decode("");
    public static String _0X80010113L = decode("");
    public static String _0X80010114L = decode("");
    public static String _0X80010115L = decode("");
    public static String _0X80010116L = decode("");
    public static String _0X80010117L = decode("");
    public static String _0X80010118L = decode("");
    public static String _0X80010119L = decode("");
    public static String _0X8001011AL = decode("");
    public static String _0X8001011BL = decode("");
    public static String _0X8001011CL = decode("");
    public static String _0X8001011DL = decode("");
    public static String _0X8001FFFFL = decode("");
    public static String _0X80090001L = decode("");
    public static String _0X80090002L = decode("");
    public static String _0X80090003L = decode("");
    public static String _0X80090004L = decode("");
    public static String _0X80090005L = decode("");
    public static String _0X80090006L = decode("");
    public static String _0X80090007L = decode("");
    public static String _0X80090008L = decode("");
    public static String _0X80090009L = decode("");
    public static String _0X8009000AL = decode("");
    public static String _0X8009000BL = decode("");
    public static String _0X8009000CL = decode("");
    public static String _0X8009000DL = decode("");
    public static String _0X8009000EL = decode("");
    public static String _0X8009000FL = decode("");
    public static String _0X80090010L = decode("");



    public static String _0X80090011L = decode("");
    public static String _0X80090012L = decode("");
    public static String _0X80090013L = decode("");
    public static String _0X80090014L = decode("");
    public static String _0X80090015L = decode("");
    public static String _0X80090016L = decode("");
    public static String _0X80090017L = decode("");
    public static String _0X80090018L = decode("");
    public static String _0X80090019L = decode("");
    public static String _0X8009001AL = decode("");
    public static String _0X8009001BL = decode("");
    public static String _0X8009001CL = decode("");
    public static String _0X8009001DL = decode("");
    public static String _0X8009001EL = decode("");
    public static String _0X8009001FL = decode("");
    public static String _0X80090020L = decode("");
    public static String _0X80090021L = decode("");
    public static String _0X800B0001L = decode("");
    public static String _0X800B0002L = decode("");
    public static String _0X800B0003L = decode("");
    public static String _0X800B0004L = decode("");
    public static String _0X800B0005L = decode("");
    public static String _0X800B0006L = decode("");
    public static String _0X800B0007L = decode("");
    public static String _0X800B0008L = decode("");
    public static String _0X800B0009L = decode("");
    public static String _0X800B000AL = decode("");
    public static String _0X800B000BL = decode("");
    public static String _0X800B0100L = decode("");
    public static String _0X800B0101L = decode("");
    public static String _0X800B0102L = decode("");
    public static String _0X800B0103L = decode("");
    public static String _0X800B0104L = decode("");
    public static String _0X800B0105L = decode("");
    public static String _0X800B0106L = decode("");
    public static String _0X800B0107L = decode("");
    public static String _0X800B0108L = decode("");
    public static String _0X800B0109L = decode("");
    public static String _0X800B010AL = decode("");
    /**
     * When one of these texts is passed to a translate overload, it acts as a MessageFormat
     * pattern. A single quote starts a quoted section there, so a literal apostrophe in the text
     * must appear doubled, and braces that are not placeholders must sit inside quotes.
     */
    public static String ADVISE_ON_AND_GAVE_EXCEPTION = decode("");
    public static String AFTER_OBJECT_NOT_FOUND = decode("");
    public static String ALL_LOCAL_PORTS_ARE_IN_USE = decode("");
    public static String ARGUMENT_NOT_COM_OBJECT = decode("");
    public static String ARGUMENT_NOT_REMOTE_OBJECT = decode("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED = decode("");
    public static String ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decode("");
    public static String ARRAYS_WITH_MORE_THAN_TWO_DIMENSIONS_NOT_SUPPORTED = decode("");
    public static String ATTEMPT_TO_CONSTRUCT_ARRAY_FROM_NON_ARRAY = decode("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_ERROR = decode("");
    public static String ATTEMPT_TO_CONSTRUCT_VARIANT_EXCEPTION = decode("");
    public static String ATTEMPT_TO_CONVERT_DISPATCH_TO = decode("");
    public static String ATTEMPT_TO_GET_REF_ON_A_RELEASED_OBJ = decode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_ALL_OBJS_RELEASED = decode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_AFTER_RELEASED = decode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_BEFORE_VISIBLE = decode("");
    public static String ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY = decode("");
    public static String ATTEMPT_TO_INVOKE_RPC_ON_A_RELEASED_OBJ = decode("");
    public static String ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD = decode("");
    public static String ATTEMPT_TO_MARK_CONNECTION_HANDLER = decode("");
    public static String ATTEMPT_TO_QUERY_INTERFACE_ON_A_RELEASED_OBJ = decode("");
    public static String ATTEMPT_TO_RELEASE_ALL_TWICE = decode("");
    public static String ATTEMPT_TO_RELEASE_A_RELEASED_OBJECT = decode("");
    public static String ATTEMPT_TO_RELEASE_NON_EXISTENT = decode("");
    public static String ATTEMPT_TO_RELEASE_TOO_MANY_TIMES = decode("");
    public static String ATTEMPT_TO_SEND_A_REF_TO_A_RELEASED_OBJ = decode("");
    public static String ATTEMPT_TO_SET_NATIVE_MODE = decode("");
    public static String ATTEMPT_TO_UNSUBSCRIBE_FROM_UNKNOWN_LISTENER = decode("");
    public static String ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE = decode("");
    public static String ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE = decode("");
    public static String BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED = decode("");
    public static String BEFORE_OBJECT_NOT_FOUND = decode("");
    public static String CALL_METHOD_ON_NONEXISTANT_IPID = decode("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC = decode("");
    public static String CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE = decode("");
    public static String CANNOT_CONVERT_FROM_COM_VT_TO = decode("");
    public static String CANNOT_CREATE_INTERNAL_LOG_FILE = decode("");
    public static String CANNOT_CREATE_LOG_FILE = decode("");
    public static String CANNOT_CREATE_VARIANT_FOR = decode("");
    public static String CANNOT_DISPLAY_THIS_OBJECT = decode("");
    public static String CANNOT_FIND_CLASS_TO_BUILD_RETURNED_ARRAY = decode("");
    public static String CANNOT_FIND_CONTEXT_FOR_IID = decode("");
    public static String CANNOT_FIND_INTERFACE_DESC_FOR_THUNK = decode("");
    public static String CANNOT_FIND_OBJECT_PROXY = decode("");
    public static String CANNOT_FIND_PROXY = decode("");
    public static String CANNOT_FIND_PROXY_EXCEPTION = decode("");
    public static String CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS = decode("");
    public static String CANNOT_GET_JVM_VERSION_INFO = decode("");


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

  /**
   * The tab alignment is cosmetic. These are ordinary static String fields, initialized by decode
   * in textual order like the rest.
   */
  public static String	RECEIVED_ON =								decode("");
  public static String	REDUCED_LOGGING =							decode("");
  public static String	RELEASER_GOT_EXCEPTION =					decode("");
  public static String	REM_OBJECT_EXPORTER_TO_STRING =				decode("");
  public static String	REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER = decode("");
  public static String	REM_OXID_RESOLVER_TO_STRING =				decode("");
  public static String	REQUEST_HANDLER_THREAD_CREATED_FOR_CID =	decode("");
  public static String	REQUEST_RECEIVED_FOR_UNKNOWN_OXID =			decode("");
  public static String	REQUEST_RECEIVED_ON_UNKNOWN_SET =			decode("");
  public static String	REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT = decode("");
  public static String	RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID = decode("");
  public static String	RESPONSE_LENGTH_WAS_NOT_ONE =				decode("");
  public static String	RESPONSE_STATUS_NOT_OK =					decode("");
  public static String	RPC_BIND_ERROR =							decode("");
  public static String	RPC_BIND_PROTOCOL_ERROR =					decode("");
  public static String	RPC_CONNECTION_HANDLER_SEND_FAILED =		decode("");
  public static String	RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_2_FAILED = decode("");
  public static String	RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED = decode("");
  public static String	RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED = decode("");
  public static String	RPC_EXPECTED_BIND_BUT_GOT =					decode("");
  public static String	RPC_FAULT_RECEIVED =						decode("");
  public static String	RPC_PROTOCOL_ERROR =						decode("");
  public static String	SANITY_CHECK_ON_AUTH_TYPE_FAILED =			decode("");
  public static String	SECURITY_EXCEPTION_OPENING_SOCKET =			decode("");
  public static String	SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT = decode("");
  public static String	SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_ERROR = decode("");
  public static String	SENDING_ARRAYS_OF_TYPE_NOT_SUPPORTED_EXCEPTION = decode("");
  public static String	SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE =		decode("");
  public static String	STRUCTURE_NULL_ON_SECOND_PASS =				decode("");
  public static String	TARGET_NOT_INTERFACE_DESC_TARGET_CLASS =	decode("");
  public static String	TERMINATING_WITH_EXCEPTION =				decode("");
  public static String	THREW_NULL_POINTER_EXCEPTION =				decode("");
  public static String	THREW_NULL_POINTER_EXCEPTION_WAIT_AND_RETRY = decode("");
  public static String	TKIND_NOT_SUPPORTED =						decode("");
  public static String	TOO_MANY_DIMENSIONS =						decode("");
  public static String	TOO_MANY_SECURITY_BINDINGS =				decode("");
  public static String	TOO_MANY_STRING_BINDINGS =					decode("");
  public static String	TRACK_OBJECTS_IN_CURRENT_THREAD_NOT_CALLED = decode("");
  public static String	TWO_DIMENSIONAL_ARRAYS_OF_TYPE_NOT_SUPPORTED = decode("");
  public static String	UNABLE_TO_CREATE_LOG_FILE =					decode("");
  public static String	UNABLE_TO_ESTABLISH_PURE_AUTH =				decode("");
  public static String	UNABLE_TO_ESTABLISH_RPC_CONNECTION =		decode("");
  public static String	UNABLE_TO_ESTABLISH_RPC_CONNECTION_TO_DCOM_SCM = decode("");
  public static String	UNABLE_TO_RECEIVE_CALLS =					decode("");
  public static String	UNADVISE_ON_AND_GAVE_ERROR =				decode("");
  public static String	UNCLAIMED_POINTER_IDS =						decode("");
  public static String	UNEXPECTED =								decode("");
  public static String	UNEXPECTED_ERROR_AT_STAGE =					decode("");
  public static String	UNEXPECTED_ERROR_INVOKING =					decode("");
  public static String	UNEXPECTED_INVOKING =						decode("");
  public static String	UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST = decode("");
  public static String	UNEXPECTED_MESSAGE_TYPE_IN_SPDU =			decode("");
  public static String	UNEXPECTED_USING =							decode("");
  public static String	UNEXPECTED_USING_AND_CHECK_IF_COMPILED =	decode("");
  public static String	UNHANDLED_ENUM_CONNECTION_POINTS_CALL =		decode("");
  public static String	UNIMPLEMENTED =								decode("");
  public static String	UNIMPLEMENTED_INVOCATION =					decode("");
  public static String	UNKNOWN_ALIGNMENT_FOR =						decode("");
  public static String	UNKNOWN_COM_INTERFACE =						decode("");
  public static String	UNKNOWN_STRUCT_CLASS =						decode("");
  public static String	UNKNOWN_STRUCT_UUID =						decode("");
  public static String	UNREFERENCED_NOTIFIER_CHECKER_HAS_DIED =	decode("");
  public static String	UNREFERENCED_NOTIFIER_GOT_EXCEPTION =		decode("");
  public static String	VARIANT_NOT_SUPPORTED =						decode("");
  public static String	VARIANT_NOT_SUPPORTED_FOR_PARAMETER =		decode("");
  public static String	WRAPPER_AROUND =							decode("");

  public static String	EXECUTOR_UNEXPECTED_ERROR =					decode("");


  /**
   * This is the last group of String fields. Any String field added below the static block would
   * be initialized after the translation pass, so it would keep its decoded value and never
   * receive a translation.
   */
  public static String	CANNOT_HANDLE_COM_TYPE = decode("");
  public static String	CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS = decode("");
  public static String	CANNOT_USE_COM_OBJS = decode("");
  public static String	CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO = decode("");
  public static String	COM_VERSION_NOT_INITIALIZED = decode("");
  public static String	COM_VERSION_NOT_INITIALIZED_IN_RPC = decode("");
  public static String	CONNECTION_LISTENER_REJECTED_CONNECTION = decode("");
  public static String	CREATE_INSTANCE_EXCEPTION = decode("");
  public static String	DELIBERATE_EXCEPTION = decode("");
  public static String	DOMAIN_USER_PASSWORD_INCORRECT = decode("");
  public static String	DO_NOT_KNOW_HOW_TO_MARSHAL = decode("");
  public static String	ERROR_ATTEMPTING_TO_REM_ADD_REF = decode("");
  public static String	ERROR_INITIALISING_NATIVE_AUTH_SERVICES = decode("");
  public static String	ERROR_PERFORMING_INITIAL_COMPLEX_PING = decode("");
  public static String	ERROR_PERFORMING_SIMPLE_PING = decode("");
  public static String	ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING = decode("");
  public static String	ERROR_RELEASING_ALL_OBJ_REFS = decode("");
  public static String	ERROR_RELEASING_BATCHED_OBJ_REFS = decode("");
  public static String	EXPECTED_ACCEPTANCE_BUT_GOT = decode("");
  public static String	EXPECTED_BIND_BUT_GOT = decode("");
  public static String	EXPECTED_REQUEST_BUT_GOT = decode("");
  public static String	EXPECTED_RESPONSE_BUT_GOT = decode("");
  public static String	EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT = decode("");
  public static String	FAILED_TO_GET_DRAWING_SURFACE_INFO = decode("");
  public static String	FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY = decode("");
  public static String	HOST_NAME_AND_PORT_NUMBER_MISSING = decode("");
  public static String	ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED = decode("");
  public static String	ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED = decode("");
  public static String	ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED = decode("");
  public static String	IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED = decode("");
  public static String	IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER = decode("");

  /**
   * Looked up once during class initialization, after all the message fields and before the static
   * block that reads it. A null result leaves every field with its decoded value. A result that is
   * not a Translate makes the cast throw ClassCastException during initialization, which surfaces
   * as ExceptionInInitializerError the first time anything touches this class. Being private and
   * static, it is declared among the fields the loop below visits, but it fails the String check
   * there.
   */
  private static Translate translator = (com.lantelio.spi.Translate) Manager.get (
     ErrorMessages.class,
     Translate.class);

  static Class translatorImpl;

  // code to initialize the strings at start up
  static
  { if ((translator != null))
    try
    { Class c = ErrorMessages.class;
      // getDeclaredFields also returns private and non-String fields, such as translator and the
      // two Class fields. Their order is not specified by the reflection API, so the loop must not
      // rely on one field being translated before another. Any exception in the loop is rethrown
      // as a RuntimeException. Thrown from a static initializer, that becomes
      // ExceptionInInitializerError, and later uses of the class then fail with
      // NoClassDefFoundError.
      Field fields[] = c.getDeclaredFields ();

      		      // override the string from the translated data
      for (int i = 0; i < fields.length; i++)
      { String fieldName = fields[i].getName ();

	    // Passing null as the instance works because every field read here is static. The
	    // instanceof test filters out fields holding a Translate, a Class or null, so only fields
	    // whose current value is a String are offered to the translator.
	    Object obj = fields[i].get (null);
        if (obj instanceof String)
        { String s = (String)obj;
		  // The translator receives the field's name and its current decoded text, and whatever it
		  // returns, null included, is stored unchanged. The write succeeds because none of these
		  // String fields is final. A final field would make set throw IllegalAccessException,
		  // which the catch clause turns into the initialization failure described above.
		  fields[i].set (null, translator.textOf (fieldName, s));
		}
      }
	}
	catch (Exception e)
	{ throw new RuntimeException (INTERNAL_ERROR_TRANSLATING + e);
	}
  }

  // code to format messages with their arguments at run time
  public static String translate (String text, Object p0)
  { try
    { return MessageFormat.format (text, new Object[]{ p0 });
    }
    catch (Exception e)
    { Object obj = new String ("");
      // Reached when formatting with p0 throws, for example when p0's toString throws. The retry
      // substitutes an empty string, so a pattern "Error: {0}" yields "Error: ". The retry reuses
      // the same pattern, so an exception that comes from the pattern itself, or from a format
      // element such as {0,number} that an empty string cannot satisfy, is thrown again and
      // reaches the caller.
      return MessageFormat.format (text, new Object[]{ obj });
    }
  }

  /**
   * The boolean is boxed with Boolean.valueOf, and a plain {0} element prints it with toString.
   * For example, "Native mode: {0}" with true gives "Native mode: true". There is no fallback
   * here, so a pattern that MessageFormat rejects throws to the caller.
   */
  public static String translate (String text, boolean p0)
  { return MessageFormat.format (text, new Object[]{ Boolean.valueOf (p0) });
  }

  /**
   * A boxed Integer in a plain {0} element is formatted by the default locale's NumberFormat. In
   * an English locale 135 prints as "135" but 1234 prints as "1,234". A pattern needs {0,number,#}
   * to suppress grouping, for values such as ports or codes.
   */
  public static String translate (String text, int p0)
  { return MessageFormat.format (text, new Object[]{ new Integer (p0) });
  }

  /**
   * p0 fills {0} and p1 fills {1}. For example, "{0} of {1}" with 3 and 10 gives "3 of 10". Both
   * values get the locale number formatting described for the single-int overload.
   */
  public static String translate (String text, int p0, int p1)
  { return MessageFormat.format (text, new Object[]{ new Integer (p0), new Integer (p1) });
  }

  /**
   * A null argument in a plain element prints as the word "null". For example, "{0} -> {1}" with
   * "x" and null gives "x -> null". Unlike the single-Object overload, this one does not retry, so
   * any formatting exception reaches the caller.
   */
  public static String translate (String text, Object p0, Object p1)
  { return MessageFormat.format (text, new Object[]{ p0, p1 });
  }

  /**
   * The array is passed straight to MessageFormat. A placeholder whose index has no element, or
   * any placeholder when the array itself is null, is copied through as written. For example, "{0}
   * and {1}" with {"a"} gives "a and {1}".
   */
  public static String translate (String text, Object[] p)
  { return MessageFormat.format (text, p);
  }

  /**
   * Class.forName resolves the name through this class's loader and initializes the loaded class.
   * A ClassNotFoundException becomes NoClassDefFoundError carrying only the original message, not
   * the original exception as its cause. Because that is an unchecked Error, callers need no try
   * block but also get no chance to recover from a checked exception.
   */
  static Class loadClass (String className)
  {	try
	{ return Class.forName (className);
	}
	catch (ClassNotFoundException e)
	{ throw new NoClassDefFoundError (e.getMessage ());
	}
  }

  /**
   * Called by the field initializers at the very start of class initialization, so it must not
   * read any static field. Fields declared later would still hold null at that point. The
   * transformation is its own inverse: XOR with the same key at the same position restores the
   * input, so decode(decode(t)) equals t for any t. A null argument would fail in toCharArray
   * during initialization.
   */
  private static String decode (String s) // XOR
  { char [] rawChars = s.toCharArray ();
    // The length is read once. The array is edited in place, and its size never changes.
    for (int i = 0, l = rawChars.length; i < l; ++i)
    { int key;
      // The key depends only on the character's position, repeating every five characters. Index 7
      // gives 7 % 5 = 2 and so key 74, and index 10 gives remainder 0 and key 2. Since i never
      // goes negative, the default branch is reached only for remainder 4.
      switch (i % 5)
      { case 0:  key = 2;   break;
        case 1:  key = 20;  break;
        case 2:  key = 74;  break;
        case 3:  key = 110; break;
        default: key = 28;  break;
      }
	  // The compound assignment narrows the int result back to char implicitly. Every key is below
	  // 128, so only the low seven bits can change. An ASCII character therefore stays within
	  // 0–127, and a character above that range stays above it.
	  rawChars [i] ^= key;
    }
    // A new String is built from the modified array, so the returned text does not share storage
    // with the argument string.
    return new String (rawChars);
  }
}
