package sun.awt;

/**
 * Stand-in for the drawing surface that the peer of a component was on the JDK 1.1 AWT of Windows
 * (CanvasWindowHandle casts Component.getPeer() to it). Later JDKs have no such type: no peer is
 * one, and nothing here implements it. Only the member CanvasWindowHandle calls.
 */
public interface DrawingSurface
{
    DrawingSurfaceInfo getDrawingSurfaceInfo();
}
