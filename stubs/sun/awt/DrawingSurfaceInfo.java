package sun.awt;

/**
 * Stand-in for the old AWT's lockable view of a DrawingSurface, whose surface object holds the
 * native window handle (CanvasWindowHandle reads it reflectively). Nothing here implements it.
 * Only the members CanvasWindowHandle calls.
 */
public interface DrawingSurfaceInfo
{
    void lock();

    void unlock();

    Object getSurface();
}
