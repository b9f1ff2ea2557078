/*
 * Runs a licence check by calling a named method on a stored target object through reflection.
 * setTargetAndMethod must be called first with the target and the name of a public method taking
 * two StringBuffers. check then invokes that method with the caller's buffers and returns true
 * once it completes. Every failure, including a false isCheckBeans flag, surfaces as a
 * LicenseException, and a LicenseException message from the target is kept.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.InvocationTargetException;

public class LicenseRecord implements License
{
    protected Object target = null;
    protected Object methodName = null;
    
    /**
     * methodName is cast to String inside check, so a non-String name or a null target makes check
     * throw LicenseException.
     */
    protected void setTargetAndMethod(Object target, Object methodName)
    {
        this.target = target;
        this.methodName = methodName;
    }
    
    public boolean check(boolean isCheckBeans, StringBuffer returnGood, StringBuffer returnBad)
    {
    	// This throw sits outside the try, so it is not logged.
    	if(!isCheckBeans)
    	{
    		throw new LicenseException(unscramble(""));		
    	}
    	try
        {
           Class targetClass = target.getClass();
           Class[] methodArgs = {StringBuffer.class, StringBuffer.class};
           // getMethod finds only public methods, inherited ones included, whose parameters are
           // exactly (StringBuffer, StringBuffer).
           java.lang.reflect.Method m = targetClass.getMethod((String)methodName, methodArgs);
           Object[] args = {returnGood, returnBad};
           // The invoked method's return value is ignored; true only means it did not throw.
           m.invoke(target, args);
           return true;
        }
        catch(Throwable e)
        {
           JintegraHelpers.logError(e);
           if(e instanceof LicenseException)
        	   throw new LicenseException(e.getMessage());
           // Exceptions thrown inside the invoked method arrive wrapped, so they are unwrapped to
           // keep a LicenseException message.
           if(e instanceof InvocationTargetException)
           {
        	   InvocationTargetException invocationEx = (InvocationTargetException)e;        	   
        	   JintegraHelpers.logError(invocationEx.getTargetException());        	   
        	   if(invocationEx.getTargetException() instanceof LicenseException)
        		   throw new LicenseException(invocationEx.getTargetException().getMessage());
           }
           // Any other failure gets this fixed message instead.
           throw new LicenseException(unscramble(""));
        }
    }
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            // Turns the checked exception into an unchecked error with the same message, so
            // callers need no throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // XOR-decodes a string with a repeating five-value key
    private static String unscramble(String s)
    {
        char[] ch = s.toCharArray();
        int len = ch.length;
        int i = 0;
        while(i < len)
        {
            int j = i;
            char c = ch[j];
            // The key position cycles every five characters, so index 7 gives 7 % 5 = 2 and is
            // XORed with 53.
            int mod = i % 5;
            int b;
            switch(mod)
            {
            case 0: // '\0'
                b = 77;
                break;

            case 1: // '\001'
                b = 22;
                break;

            case 2: // '\002'
                b = 53;
                break;

            case 3: // '\003'
                b = 72;
                break;

            default:
                b = 40;
                break;
            }
            ch[j] = (char)(c ^ b);
            i++;
        }
        return new String(ch);
    }

    static Class stringBufferClass;
}
