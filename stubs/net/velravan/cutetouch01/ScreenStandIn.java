/*
 * Stand-in for the device's display, used under Robolectric by the tests and the play runner.
 * Robolectric's SurfaceHolder never calls surfaceCreated and locks no canvas, so this holder gives
 * PuzzleView a canvas over a screen bitmap, keeps the last posted frame, and calls surfaceCreated
 * and surfaceDestroyed as the system would. Real pixels need Robolectric's native graphics mode.
 */
package net.velravan.cutetouch01;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;

public class ScreenStandIn implements SurfaceHolder
{
  /**
   * Thrown into the game thread by stop(), since PuzzleView's loops have no exit of their own.
   */
  static class Stopped extends Error
  {
  }

  final PuzzleView view;
  final Bitmap screen;
  final Canvas screenCanvas;
  final Bitmap frame;
  final Canvas frameCanvas;
  int frames = 0;
  volatile boolean stopping = false;
  volatile boolean destroyed = false;

  ScreenStandIn(PuzzleView view, int width, int height)
  {
    this.view = view;
    screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    screenCanvas = new Canvas(screen);
    frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    frameCanvas = new Canvas(frame);
  }

  /**
   * Shows the activity's PuzzleView on this screen and starts its game thread.
   */
  public static ScreenStandIn start(CutePuzzle activity)
  {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    ScreenStandIn holder = new ScreenStandIn(activity.view, metrics.widthPixels, metrics.heightPixels);
    activity.view.surfaceHolder = holder;
    holder.create();
    return holder;
  }

  /**
   * Takes the surface away, as going to the background does: the system calls surfaceDestroyed,
   * and lockCanvas returns null until create().
   */
  public void destroy()
  {
    destroyed = true;
    view.surfaceDestroyed(this);
  }

  /**
   * Gives the surface back, or for the first time, and calls surfaceCreated as the system does.
   */
  public void create()
  {
    destroyed = false;
    view.surfaceCreated(this);
  }

  @Override
  public Canvas lockCanvas()
  {
    if (stopping)
      throw new Stopped();
    return destroyed ? null : screenCanvas;
  }

  @Override
  public Canvas lockCanvas(Rect dirty)
  {
    return lockCanvas();
  }

  @Override
  public synchronized void unlockCanvasAndPost(Canvas canvas)
  {
    frameCanvas.drawBitmap(screen, 0, 0, null);
    frames++;
    notifyAll();
  }

  /**
   * A copy of the last posted frame.
   */
  public synchronized Bitmap lastFrame()
  {
    return frame.copy(Bitmap.Config.ARGB_8888, false);
  }

  /**
   * Waits until the game posts count more frames, at most timeoutMillis; false if it did not.
   */
  public synchronized boolean waitFrames(int count, long timeoutMillis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    int target = frames + count;
    while (frames < target && System.currentTimeMillis() < end)
      wait(50);
    return frames >= target;
  }

  /**
   * Ends the game thread at its next frame, as turning the display off would end a real game.
   */
  public void stop() throws InterruptedException
  {
    Thread thread = view.thread;
    stopping = true;
    if (thread == null)
      return;
    thread.setUncaughtExceptionHandler((t, e) -> {
      if (!(e instanceof Stopped))
        e.printStackTrace();
    });
    thread.join(20000);
  }

  @Override
  public void addCallback(Callback callback)
  {
  }

  @Override
  public void removeCallback(Callback callback)
  {
  }

  @Override
  public boolean isCreating()
  {
    return false;
  }

  @Override
  public void setType(int type)
  {
  }

  @Override
  public void setFixedSize(int width, int height)
  {
  }

  @Override
  public void setSizeFromLayout()
  {
  }

  @Override
  public void setFormat(int format)
  {
  }

  @Override
  public void setKeepScreenOn(boolean screenOn)
  {
  }

  @Override
  public Rect getSurfaceFrame()
  {
    return new Rect(0, 0, screen.getWidth(), screen.getHeight());
  }

  @Override
  public Surface getSurface()
  {
    return null;
  }
}
