package com.lantelio.jintegra;

import java.awt.Canvas;
import java.lang.reflect.Method;

import sun.awt.DrawingSurface;
import sun.awt.DrawingSurfaceInfo;

class CanvasWindowHandle implements WindowsHandleGettable {
  private long handle;
  
  /**
   * Gets a Windows handle for an AWT Canvas object.
   * <p>
   * Information on parameters: 
   * <li>c - the Canvas instance in question
   * @return the Windows handle, or the last one found if it could not be read
   */
  public long getHandleForCanvas(Canvas c) {
		// Retrieve the window handle.  
		DrawingSurfaceInfo dsi = 
						((DrawingSurface)c.getPeer()).getDrawingSurfaceInfo();
		if( dsi==null )
			throw new RuntimeException( ErrorMessages.FAILED_TO_GET_DRAWING_SURFACE_INFO );
		if( Dispatch.isNativeMode(true) ) {
		try {
			dsi.lock();

			// The handle is read reflectively from the drawing surface
			if ( System.getProperty( decodeString( "" ) ).equals( decodeString( "" ) ) ||
			     System.getProperty( decodeString( "" ) ).equals( decodeString( "" ) ) )
				{
				Class j1 = dsi.getSurface().getClass();
				Class [] argumentTypes = new Class [] {};
				Method mj1 = j1.getMethod( decodeString( "" ), argumentTypes );
				handle = ((Integer)mj1.invoke( dsi.getSurface(), null ) ).longValue();
			} else {
				Class j1 = dsi.getSurface().getClass();
				Class [] argumentTypes = new Class [] {};
				Method mj1 = j1.getMethod( decodeString( "" ), argumentTypes );
				handle = ((Integer)mj1.invoke( dsi.getSurface(), null ) ).longValue();
			}
		}
		catch ( Throwable t ) {
		}
		finally {
			dsi.unlock();
		}
	}
return handle;
} // getHandleForCanvas()


  // Decodes the obfuscated string constants of this class
  private static String decodeString( String s ) {
    char [] chs = s.toCharArray();
    for ( int i = 0, l = chs.length; i < l; i++ ) {
      chs[i] = (char)( chs[i] ^ ( i % 5 == 0 ? 18 :
                                  i % 5 == 1 ? 78 :
                                  i % 5 == 2 ? 107 :
                                  i % 5 == 3 ? 59 :
                                               118 ) );
    }
    return new String( chs );
  }

}
