package net.velravan.cutetouch01;

import static net.velravan.cutetouch01.Player.DOWN;
import static net.velravan.cutetouch01.Player.REPEAT;
import static net.velravan.cutetouch01.Player.SOUND;
import static net.velravan.cutetouch01.Player.readFile;
import static net.velravan.cutetouch01.Player.waitUntil;
import static net.velravan.cutetouch01.Player.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.IOException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class RulesTest extends GameTestBase
{
  /** A PuzzleView as CutePuzzle creates it, with its layout but no game thread. */
  static PuzzleView view()
  {
    PuzzleView view = Robolectric.buildActivity(CutePuzzle.class).setup().get().view;
    view.layoutCanvas();
    for (int i = 0; i < 25; i++)
      view.tiles[i] = i;
    return view;
  }

  static void call(PuzzleView view, String method)
  {
    ReflectionHelpers.callInstanceMethod(view, method);
  }

  @Test
  public void moveTileIgnoresMovesOffEachEdge()
  {
    PuzzleView view = view();
    // The blank starts in the bottom-right corner: nothing below it or to its right.
    view.moveTile(KeyEvent.KEYCODE_DPAD_UP);
    view.moveTile(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(24, view.tiles[24]);
    // Up the right edge and along the top edge, one step too many each time.
    for (int step = 0; step < 5; step++)
      view.moveTile(KeyEvent.KEYCODE_DPAD_DOWN);
    assertEquals(24, view.tiles[4]);
    for (int step = 0; step < 5; step++)
      view.moveTile(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertEquals(24, view.tiles[0]);
    assertEquals(0, view.tiles[1]);
    assertEquals(19, view.tiles[24]);
    // From the top-left corner the blank goes back right and down.
    view.moveTile(KeyEvent.KEYCODE_DPAD_LEFT);
    assertEquals(24, view.tiles[1]);
    view.moveTile(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(24, view.tiles[6]);
  }

  @Test
  public void checkPuzzleTouchIgnoresPointsOffTheBoardAndCellsOffTheBlanksLines()
  {
    PuzzleView view = view();
    int[] solved = view.tiles.clone();
    view.touchAction = 1;
    view.command = -1;
    // Left of the board, and right of its last column.
    for (int[] point : new int[][] { { 30, 200 }, { 440, 200 } })
    {
      view.touchX = point[0];
      view.touchY = point[1];
      view.checkPuzzleTouch();
      assertEquals(-1, view.command);
    }
    // Cell 0 shares no row or column with the blank in cell 24: nothing moves, but the touch counts.
    view.touchX = 80;
    view.touchY = 80;
    view.checkPuzzleTouch();
    assertArrayEquals(solved, view.tiles);
    assertEquals(999, view.command);
    assertEquals(0, view.touchedPiece);
  }

  @Test
  public void quickDataStoresEachValueMinus128AndAMissingFileChangesNothing() throws Exception
  {
    PuzzleView view = view();
    view.tiles[23] = 24;
    view.tiles[24] = 23;
    int[] tiles = view.tiles.clone();
    RuntimeException missing = assertThrows(RuntimeException.class, () -> call(view, "loadQuickData"));
    assertTrue(missing.getCause() instanceof IOException);
    assertArrayEquals(tiles, view.tiles);
    view.gameMode = 1;
    view.selectedPicture = 3;
    call(view, "saveQuickData");
    byte[] data = readFile("q_data");
    assertEquals(30, data.length);
    assertEquals(7, data[0]);
    assertEquals(-127, data[1]);
    assertEquals(-125, data[2]);
    assertEquals(-128, data[3]);
    assertEquals(-104, data[26]);
    assertEquals(-105, data[27]);
    assertEquals(0, data[28]);
    view.tiles = new int[25];
    view.gameMode = 0;
    view.selectedPicture = 0;
    call(view, "loadQuickData");
    assertArrayEquals(tiles, view.tiles);
    assertEquals(1, view.gameMode);
    assertEquals(3, view.selectedPicture);
  }

  @Test
  public void checkQuickDataNeedsTheMarkerByte() throws Exception
  {
    PuzzleView view = view();
    byte[] data = new byte[30];
    data[0] = 6;
    writeFile("q_data", data);
    call(view, "checkQuickData");
    assertFalse(view.saveExists);
    data[0] = 7;
    writeFile("q_data", data);
    call(view, "checkQuickData");
    assertTrue(view.saveExists);
  }

  @Test
  public void decodeShuffleTableGivesEachCellOnce()
  {
    PuzzleView view = view();
    view.decodeShuffleTable();
    int[] seen = new int[401];
    for (int cell = 1; cell <= 400; cell++)
      seen[view.shuffleTable[cell]]++;
    for (int cell = 1; cell <= 400; cell++)
      assertEquals("cell " + cell, 1, seen[cell]);
  }

  @Test
  public void theSoundButtonInAConfirmPlaysOneToneAndTurnsTheSoundOff()
  {
    player = new Player().toTitleMenu();
    player.tap(Player.titleRow(4));
    waitUntil("the confirm", () -> player.view.inConfirm);
    player.tap(SOUND);
    player.frames(30);
    assertEquals(1, player.sound("toggleSound").getResourcePlaybacks(R.raw.toggle).size());
    assertEquals(0, player.view.soundEnabled);
    assertTrue(player.view.inConfirm);
  }

  /**
   * Holds the down arrow button, or the D-pad's down key with its repeat events, on the title
   * menu for a number of frames and counts the cursor's moves.
   */
  int movesWhileHeld(boolean key, int frames)
  {
    KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
    int moves = 0;
    int cursor = player.view.menuCursor;
    if (key)
      player.activity.dispatchKeyEvent(press);
    else
      player.touch(MotionEvent.ACTION_DOWN, DOWN[0], DOWN[1]);
    // Counted in posted frames, since the game loop posts one a pass.
    int end = player.screen.frames + frames;
    for (int repeat = 1; player.screen.frames < end; repeat++)
    {
      player.frames(1);
      if (key)
        player.activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(press, press.getEventTime(), repeat));
      if (player.view.menuCursor != cursor)
        moves++;
      cursor = player.view.menuCursor;
    }
    if (key)
      player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    else
      player.touch(MotionEvent.ACTION_UP, DOWN[0], DOWN[1]);
    player.frames(3);
    return moves;
  }

  @Test
  public void keyRepeatStepsSetTheRepeatRateAndMode4MovesOncePerPress()
  {
    player = new Player().toTitleMenu();
    // Mode 2 steps by 8: 39, 31, 23, 15, 7, -1 repeats every sixth frame.
    int moves = movesWhileHeld(true, 48);
    assertTrue("mode 2 moved " + moves, moves >= 7 && moves <= 9);
    // Mode 3 steps by 6: every eighth frame.
    player.tap(REPEAT);
    waitUntil("mode 3", () -> player.view.keyRepeatMode == 3);
    moves = movesWhileHeld(false, 48);
    assertTrue("mode 3 moved " + moves, moves >= 5 && moves <= 7);
    player.tap(REPEAT);
    waitUntil("mode 4", () -> player.view.keyRepeatMode == 4);
    assertEquals(1, movesWhileHeld(false, 48));
    assertEquals(1, movesWhileHeld(true, 48));
    player.tap(REPEAT);
    waitUntil("mode 1", () -> player.view.keyRepeatMode == 1);
    // Mode 1 steps by 14: every fourth frame.
    moves = movesWhileHeld(false, 48);
    assertTrue("mode 1 moved " + moves, moves >= 11 && moves <= 13);
  }
}
