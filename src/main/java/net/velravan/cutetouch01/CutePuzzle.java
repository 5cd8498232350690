package net.velravan.cutetouch01;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The launcher activity. It gives PuzzleView the whole screen and hands it touches and keys;
 * PuzzleView starts its own game thread from surfaceCreated.
 */
public class CutePuzzle extends Activity
{
  static CutePuzzle activity;
  PuzzleView view;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activity = this;
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The largest size whose 240-unit canvas and 160-unit control panel below it fit the screen.
    int sizeIndex = 1;
    while (sizeIndex < 6 && (sizeIndex + 1) * 240 <= metrics.widthPixels && (sizeIndex + 1) * 400 <= metrics.heightPixels)
      sizeIndex++;
    view = new PuzzleView(this, metrics.widthPixels, metrics.heightPixels, sizeIndex);
    // The texts are Japanese (language 2) by default. A setting stored in system_data replaces
    // this when the game thread starts.
    if (!"ja".equals(getResources().getConfiguration().getLocales().get(0).getLanguage()))
      view.language = 1;
    setContentView(view);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return view.handleTouch(event, (int) event.getX(), (int) event.getY());
  }

  /**
   * The D-pad arrows, centre and Enter give their own key codes as commands, and Back gives the
   * back button's command 7. Like the arrow buttons, a first press fires at once, a held key
   * repeats under the key repeat timer, and keyLocked ignores arrows until the key is released.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    int command = toCommand(keyCode);
    if (command == 0)
      return super.onKeyDown(keyCode, event);
    if (view.touchEnabled && !(view.keyLocked && command >= KeyEvent.KEYCODE_DPAD_UP && command <= KeyEvent.KEYCODE_DPAD_RIGHT))
    {
      if (event.getRepeatCount() == 0)
        view.keyRepeatTimer = 40;
      view.command = command;
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (toCommand(keyCode) == 0)
      return super.onKeyUp(keyCode, event);
    view.keyHeld = false;
    view.keyLocked = false;
    return true;
  }

  static int toCommand(int keyCode)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
      return 7;
    if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
      return keyCode;
    return 0;
  }

  /**
   * Ends the loop in PuzzleView.run() and finishes the activity on the main thread.
   */
  public static void finishApp()
  {
    activity.view.thread = null;
    activity.runOnUiThread(activity::finish);
  }
}
