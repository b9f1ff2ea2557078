package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

class ErrorMessages
{ public static String	INTERNAL_ERROR_TRANSLATING =				decode("");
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

  private static Translate translator = (com.lantelio.spi.Translate) Manager.get (
     ErrorMessages.resourceClass == null ? (ErrorMessages.resourceClass = loadClass (decode(""))) : ErrorMessages.resourceClass,
     ErrorMessages.translatorImpl == null ? (ErrorMessages.translatorImpl = loadClass (decode(""))) : ErrorMessages.translatorImpl);

  static Class resourceClass;
  static Class translatorImpl;

  // code to initialize the strings at start up
  static
  { if ((translator != null))
    try
    { Class c = resourceClass == null ? (resourceClass = loadClass (decode("")))
        		   					  : resourceClass;
      Field fields[] = c.getDeclaredFields ();

      		      // override the string from the translated data
      for (int i = 0; i < fields.length; i++)
      { String fieldName = fields[i].getName ();

	    Object obj = fields[i].get (null);
        if (obj instanceof String)
        { String s = (String)obj;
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
      return MessageFormat.format (text, new Object[]{ obj });
    }
  }

  public static String translate (String text, boolean p0)
  { return MessageFormat.format (text, new Object[]{ Boolean.valueOf (p0) });
  }

  public static String translate (String text, int p0)
  { return MessageFormat.format (text, new Object[]{ new Integer (p0) });
  }

  public static String translate (String text, int p0, int p1)
  { return MessageFormat.format (text, new Object[]{ new Integer (p0), new Integer (p1) });
  }

  public static String translate (String text, Object p0, Object p1)
  { return MessageFormat.format (text, new Object[]{ p0, p1 });
  }

  public static String translate (String text, Object[] p)
  { return MessageFormat.format (text, p);
  }

  static Class loadClass (String className)
  {	try
	{ return Class.forName (className);
	}
	catch (ClassNotFoundException e)
	{ throw new NoClassDefFoundError (e.getMessage ());
	}
  }

  private static String decode (String s) // XOR
  { char [] rawChars = s.toCharArray ();
    for (int i = 0, l = rawChars.length; i < l; ++i)
    { int key;
      switch (i % 5)
      { case 0:  key = 2;   break;
        case 1:  key = 20;  break;
        case 2:  key = 74;  break;
        case 3:  key = 110; break;
        default: key = 28;  break;
      }
	  rawChars [i] ^= key;
    }
    return new String (rawChars);
  }
}
