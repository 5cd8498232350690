/*
 * Plays whole games on the 5x5 board, where tile 24 is the blank and each other tile's number is
 * its solved cell. A board comes either from the title, picture menu, confirm and preview, or from
 * a q_data file that resume writes before tapping the title's save button. The tests check the
 * unlock order kept in game_data, that the shuffle can be reached, sliding by taps, arrows and
 * keys, storing a clear, leaving through the confirm, and the quick save round trip.
 */
package net.velravan.cutetouch01;

import static net.velravan.cutetouch01.Player.BACK;
import static net.velravan.cutetouch01.Player.CANVAS;
import static net.velravan.cutetouch01.Player.LEFT;
import static net.velravan.cutetouch01.Player.OK;
import static net.velravan.cutetouch01.Player.RIGHT;
import static net.velravan.cutetouch01.Player.SAVE;
import static net.velravan.cutetouch01.Player.YES;
import static net.velravan.cutetouch01.Player.cell;
import static net.velravan.cutetouch01.Player.pictureRow;
import static net.velravan.cutetouch01.Player.quickData;
import static net.velravan.cutetouch01.Player.readFile;
import static net.velravan.cutetouch01.Player.titleRow;
import static net.velravan.cutetouch01.Player.waitUntil;
import static net.velravan.cutetouch01.Player.writeFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import org.junit.Test;

public class GameTest extends GameTestBase
{
  /** The solved tiles with the given pairs of cells swapped. */
  static int[] board(int... swaps)
  {
    int[] tiles = new int[25];
    for (int i = 0; i < 25; i++)
      tiles[i] = i;
    for (int i = 0; i < swaps.length; i += 2)
    {
      // Pairs apply in order, so board(0, 24) puts the blank in cell 0 and tile 0 in cell 24; an
      // odd count of arguments throws at swaps[i + 1].
      int swap = tiles[swaps[i]];
      tiles[swaps[i]] = tiles[swaps[i + 1]];
      tiles[swaps[i + 1]] = swap;
    }
    return tiles;
  }

  /** Quick load from the title's save button, which resumes the game in q_data. */
  Player resume(int picture, int[] tiles) throws Exception
  {
    writeFile("q_data", quickData(picture, tiles));
    player = new Player().toTitleMenu();
    // On the title menu SAVE loads q_data rather than saving, and inGame then shows the stored
    // board is in play.
    player.tap(SAVE);
    waitUntil("the resumed board", () -> player.view.inGame);
    return player;
  }

  @Test
  public void newGameUnlocksInOrderAndShufflesToAReachableBoard() throws Exception
  {
    // Byte 1 set marks picture 1 as cleared, so picture 2 opens while picture 3 stays locked.
    writeFile("game_data", new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
    player = new Player().toTitleMenu();
    player.tap(titleRow(1));
    waitUntil("the picture menu", () -> player.view.inMenu && !player.view.onTitle);
    assertEquals(1, player.view.menuEnabled[2]);
    assertEquals(0, player.view.menuEnabled[3]);
    player.tap(pictureRow(2));
    waitUntil("the confirm", () -> player.view.inConfirm);
    player.tap(YES);
    waitUntil("the preview", () -> player.view.gameMode == 1 && player.view.waitingForKey);
    player.tap(CANVAS);
    waitUntil("the board", () -> player.view.inGame);
    assertEquals(2, player.view.selectedPicture);
    int[] tiles = player.view.tiles.clone();
    int[] seen = new int[25];
    for (int tile : tiles)
      seen[tile]++;
    for (int count : seen)
      assertEquals(1, count);
    // On a board of odd width, legal moves reach exactly the arrangements whose tiles, the blank
    // left out, have an even number of inversions.
    int inversions = 0;
    for (int i = 0; i < 25; i++)
      for (int j = i + 1; j < 25; j++)
        if (tiles[i] != 24 && tiles[j] != 24 && tiles[i] > tiles[j])
          inversions++;
    assertEquals(0, inversions % 2);
  }

  @Test
  public void tapsSlideTheLineArrowsAndKeysMoveOneAndSolvingStoresTheClear() throws Exception
  {
    // The blank in cell 0; tile 0 sits in cell 24.
    resume(1, board(0, 24));
    PuzzleView view = player.view;
    // Cell 15 shares column 0 with the blank in cell 0, so one tap slides tiles 5, 10 and 15 up a
    // cell each and leaves the blank in cell 15.
    player.tap(cell(15));
    waitUntil("three tiles slid up", () -> view.tiles[15] == 24);
    assertArrayEquals(new int[] { 5, 10, 15 }, new int[] { view.tiles[0], view.tiles[5], view.tiles[10] });
    // With the blank in the left column, RIGHT has no tile to move and changes nothing; LEFT
    // slides tile 16 in from the right, so the blank ends in cell 16.
    player.tap(RIGHT);
    player.tap(LEFT);
    waitUntil("the blank one cell right", () -> player.blank() == 16);
    // The down key slides the tile above the blank down, which moves the blank from 16 to 11.
    player.key(KeyEvent.KEYCODE_DPAD_DOWN);
    waitUntil("the blank one cell up", () -> player.blank() == 11);
    player.stop();
    // One slide from solved: the blank in cell 23.
    resume(1, board(23, 24));
    player.tap(cell(24));
    waitUntil("the picture view", () -> !player.view.inGame);
    player.tap(OK);
    waitUntil("the title", () -> player.view.gameMode == 0 && player.view.waitingForKey);
    // Clearing picture 1 sets game_data byte 1 to 1, the same mark the first test writes to unlock
    // picture 2.
    assertEquals(1, readFile("game_data")[1]);
    player.toTitleMenu().tap(titleRow(1));
    waitUntil("the picture menu", () -> player.view.inMenu && !player.view.onTitle);
    assertEquals(1, player.view.menuEnabled[2]);
  }

  @Test
  public void backKeyReturnsToTheTitleThroughTheConfirm() throws Exception
  {
    resume(1, board(0, 24));
    // Back gives command 7, which asks first, so the board stays in play under the confirm.
    player.key(KeyEvent.KEYCODE_BACK);
    waitUntil("the confirm", () -> player.view.inConfirm);
    assertTrue(player.view.inGame);
    player.key(KeyEvent.KEYCODE_ENTER);
    waitUntil("the title", () -> player.view.gameMode == 0 && player.view.waitingForKey);
    assertFalse(player.view.inGame);
    player.toTitleMenu();
  }

  @Test
  public void quickSaveInAGameThenQuickLoadFromTheTitle() throws Exception
  {
    player = new Player().toTitleMenu().startGame(1);
    int[] tiles = player.view.tiles.clone();
    player.tap(SAVE);
    // Waiting for saving to drop as well keeps the bytes from being compared before the write is
    // done.
    waitUntil("q_data", () -> !player.view.saving && readFile("q_data") != null);
    assertArrayEquals(quickData(1, tiles), readFile("q_data"));
    player.tap(BACK);
    waitUntil("the confirm", () -> player.view.inConfirm);
    player.tap(YES);
    waitUntil("the title", () -> player.view.gameMode == 0 && player.view.waitingForKey);
    player.toTitleMenu();
    // Zeroing the tiles makes the next check prove they come back from q_data and not from the
    // game just left.
    player.view.tiles = new int[25];
    player.tap(SAVE);
    waitUntil("the resumed board", () -> player.view.inGame);
    assertEquals(1, player.view.selectedPicture);
    assertArrayEquals(tiles, player.view.tiles);
  }
}
