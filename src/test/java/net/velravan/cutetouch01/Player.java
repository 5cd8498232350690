package net.velravan.cutetouch01;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the real CutePuzzle on the screen stand-in and acts on it as a user would, for the tests
 * and the play runner.
 */
class Player
{
  final CutePuzzle activity;
  final PuzzleView view;
  final ScreenStandIn screen;

  Player()
  {
    activity = Robolectric.buildActivity(CutePuzzle.class).setup().get();
    view = activity.view;
    screen = ScreenStandIn.start(activity);
  }

  /** Screen pixels of the 480x800 layout: panel buttons, a spot on the canvas, yes and the ad box. */
  static final int[] DOWN = { 112, 682 }, LEFT = { 58, 602 }, RIGHT = { 166, 602 }, OK = { 296, 672 }, BACK = { 412, 672 },
      REPEAT = { 288, 582 }, SOUND = { 420, 582 }, SAVE = { 354, 514 }, CANVAS = { 240, 440 }, YES = { 378, 20 }, AD = { 246, 306 };

  static int[] titleRow(int row)
  {
    return new int[] { 240, 124 + 26 * (row - 1) };
  }

  static int[] pictureRow(int row)
  {
    return new int[] { 256, 140 + 26 * (row - 1) };
  }

  static int[] cell(int index)
  {
    return new int[] { 80 + 80 * (index % 5), 80 + 80 * (index / 5) };
  }

  void touch(int action, int x, int y)
  {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A press and release a few frames apart, so that the game's loop sees both. */
  void tap(int[] point)
  {
    waitUntil("touch enabled", () -> view.touchEnabled);
    touch(MotionEvent.ACTION_DOWN, point[0], point[1]);
    frames(3);
    touch(MotionEvent.ACTION_UP, point[0], point[1]);
    frames(3);
  }

  void key(int keyCode)
  {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    frames(3);
  }

  void frames(int count)
  {
    try
    {
      screen.waitFrames(count, 10000);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Waits on the game's own state, generously for slow machines. */
  static void waitUntil(String what, BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  /** Taps past the title screen into its top menu. */
  Player toTitleMenu()
  {
    waitUntil("the title's tap prompt", () -> view.waitingForKey);
    tap(CANVAS);
    waitUntil("the title menu", () -> view.inMenu && view.onTitle);
    return this;
  }

  /** Title menu, GAME START, the picture and yes, then a tap past the preview until the shuffled board. */
  Player startGame(int picture)
  {
    tap(titleRow(1));
    waitUntil("the picture menu", () -> view.inMenu && !view.onTitle);
    tap(pictureRow(picture));
    waitUntil("the confirm", () -> view.inConfirm);
    tap(YES);
    waitUntil("the preview", () -> view.gameMode == 1 && view.waitingForKey);
    tap(OK);
    waitUntil("the board", () -> view.inGame);
    return this;
  }

  int blank()
  {
    for (int i = 0; i < 25; i++)
      if (view.tiles[i] == 24)
        return i;
    return -1;
  }

  ShadowSoundPool sound(String field)
  {
    SoundPool pool = ((SoundEffect) ReflectionHelpers.getField(view, field)).soundPool;
    return shadowOf(pool);
  }

  Bitmap frame()
  {
    return screen.lastFrame();
  }

  /** Writes the last frame as a PNG file. */
  void shot(File file) throws Exception
  {
    try (OutputStream stream = new FileOutputStream(file))
    {
      frame().compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
  }

  void stop()
  {
    try
    {
      screen.stop();
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void writeFile(String name, byte[] data) throws Exception
  {
    try (OutputStream stream = RuntimeEnvironment.getApplication().openFileOutput(name, Context.MODE_PRIVATE))
    {
      stream.write(data);
    }
  }

  /** The file's bytes, or null when it does not exist. */
  static byte[] readFile(String name)
  {
    try (InputStream stream = RuntimeEnvironment.getApplication().openFileInput(name))
    {
      return stream.readAllBytes();
    }
    catch (FileNotFoundException e)
    {
      return null;
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** A q_data file as saveQuickData writes it: marker, gameMode 1, picture and tiles, each minus 128. */
  static byte[] quickData(int picture, int[] tiles)
  {
    byte[] data = new byte[30];
    data[0] = 7;
    data[1] = (byte) (1 - 128);
    data[2] = (byte) (picture - 128);
    for (int i = 0; i < 25; i++)
      data[i + 3] = (byte) (tiles[i] - 128);
    return data;
  }
}
