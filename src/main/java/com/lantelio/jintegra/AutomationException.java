package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A COM error: the HRESULT a call failed with, and the description and source that its
 * EXCEPINFO carries.
 */
public class AutomationException extends IOException
{
    /**
     * Held as a long, so an HRESULT such as 0x80020009 stays positive.
     */
    private long code;
    private String description;
    String source;

    public AutomationException(long code)
    {
        // With no description, getMessage and getDescription both return null.
        this(code, null);
    }

    public AutomationException(long code, String description)
    {
        super(description);
        this.code = code;
        this.description = description;
    }

    public long getCode()
    {
        return code;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSource()
    {
        return source;
    }

    /**
     * The AutomationException a Java exception answers a COM caller with: the exception itself
     * when it is one, else DISP_E_EXCEPTION with the exception's text, its class as the source.
     */
    public static AutomationException fromException(Throwable t)
    {
        if (t instanceof InvocationTargetException)
            t = ((InvocationTargetException)t).getTargetException();
        if (t instanceof AutomationException)
            return (AutomationException)t;
        // Falls back to toString when the message is null, so the description is never null.
        AutomationException e = new AutomationException(0x80020009L, t.getMessage() == null ? t.toString() : t.getMessage());
        // The source is the class name, e.g. "java.lang.NullPointerException".
        e.source = t.getClass().getName();
        return e;
    }
}
