package com.lantelio.jintegra;

/**
 * This class defines the static API to monitor remote connections
 */
class ConnectionCounter implements Unreferenced {
  private static String decrypt(String s)
  { char[] c=s.toCharArray();
    for(int i=0,len=c.length;i<len;i++)
    { char ch=c[i];
      switch(i%5)
      { 
        case 0: ch^=38;
        break;
        case 1: ch^=39;
        break;
        case 2: ch^=40;
        break;
        case 3: ch^=89;
        break;
        default: ch^=20;
      }
      c[i]=ch;
    }
    return new String(c);
  }
  private static Integer activeCount = new Integer(0);
  private static Object lock = new Object();
  private static ConnectionCounter instance = null;
	
  static {
    instance = new ConnectionCounter();
    Cleaner.addUnreferencedListener(instance);
  }

  private ConnectionCounter() {
  	super();
  }

  public void objectUnreferenced(Object targetobject) {
    // Objects whose class name has the excluded prefix are not counted as connections.
    if (!targetobject.getClass().getName().startsWith(decrypt(""))) {
      removeConnection();
    }
	}
	
	/**
	 * Returns the current active remote connection count.
	 */
	protected static int getCurrenyActiveObjects() {
    synchronized(lock) {
      return activeCount.intValue();
    }
	}
	
   /**
   * Checks and increments the connection count. If the current active
   * connection count is less than <CODE>maxObjectsAllowed</CODE> the
   * connection is allowed, otherwise is rejected.
   * @param maxObjectsAllowed the maximum allowed number of connections
   * @return <CODE>true</CODE> if connection can be established, else <CODE>false</CODE>
   */
  protected static boolean canIAllowClient(int maxObjectsAllowed) {
    synchronized(lock) {
      boolean retval = false;
      try {
        int currentConnections = activeCount.intValue();
        if (currentConnections < maxObjectsAllowed) {
          activeCount = new Integer(++currentConnections);
          retval = true;
        } else {
          activeCount = new Integer(++currentConnections);
          retval = false;
        }
      } catch (Exception e) {
      }
      return retval;
    }
  }
	
  /**
   * Decrements the connection count.
   */
  protected static void removeConnection() {
    synchronized(lock) {
      try {
        int currentConnections = activeCount.intValue();
        if (--currentConnections>=0) {
          activeCount = new Integer(currentConnections);
        }
      } catch (Exception e) {
      }
    }
  }
  
}
