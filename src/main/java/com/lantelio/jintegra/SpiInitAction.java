/*
 * Initializes the dispatch layer inside a privileged action: run prepares Dispatch, installs an
 * Executor obtained from Manager, configures it and then starts dispatching. loadClass and decode
 * are static helpers.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;
import com.lantelio.spi.Manager;

import java.security.PrivilegedAction;

/**
 * Obtains an Executor from com.lantelio.spi.Manager, hands it to Dispatch and
 * configures its idle thread timeout. Intended to be run as a privileged
 * action.
 */
class SpiInitAction implements PrivilegedAction
{
    static Class executorClass = null;
    static Class managerClass = null;

    public Object run()
    {
        try
        {
            Dispatch.initialize();
        }
        catch (RuntimeException re)
        {
            // The failure is printed to standard output and then rethrown as a new
            // RuntimeException that carries only the original message.
            System.out.println(re);
            throw new RuntimeException(re.getMessage());
        }
        Dispatch
                .setExecutor((Executor) Manager
                        .get(Executor.class, ExecutorImpl.class));
        // If Manager yields no executor, initialization stops here, so startDispatching is never
        // reached without one.
        if (Dispatch.getExecutor() == null)
            throw new RuntimeException(ErrorMessages.NO_SPI_THREAD_MANAGER);
        // The idle timeout is applied after the null check and before dispatching begins.
        Dispatch.getExecutor().setIdleThreadTimeout(Environment.getKeepAliveTimeout());

        Dispatch.startDispatching();
        return null;
    }

    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex)
        {
            // The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError with
            // the same message, so callers need no throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key is chosen by i modulo 5, so position 7 uses the case 2 value 68. XOR is its
            // own inverse, so passing a string through twice returns it unchanged.
            switch (i % 5)
            {
            case 0:
                key = 3;
                break;
            case 1:
                key = 72;
                break;
            case 2:
                key = 68;
                break;
            case 3:
                key = 88;
                break;
            default:
                key = 19;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
