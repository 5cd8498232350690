/*
 * Works the title screen's menus and pages through taps on the 480x800 layout: cursor moves and
 * wrap, skipped empty rows, where cancel works, locked pictures, the memory notice, the ad page,
 * the gallery, stored settings, the four sounds and ending the game. Each test starts a new Player
 * and waits on the view's own flags or on pixels of the last frame.
 */
package net.velravan.cutetouch01;

import static net.velravan.cutetouch01.Player.AD;
import static net.velravan.cutetouch01.Player.BACK;
import static net.velravan.cutetouch01.Player.CANVAS;
import static net.velravan.cutetouch01.Player.DOWN;
import static net.velravan.cutetouch01.Player.OK;
import static net.velravan.cutetouch01.Player.REPEAT;
import static net.velravan.cutetouch01.Player.SOUND;
import static net.velravan.cutetouch01.Player.YES;
import static net.velravan.cutetouch01.Player.pictureRow;
import static net.velravan.cutetouch01.Player.readFile;
import static net.velravan.cutetouch01.Player.titleRow;
import static net.velravan.cutetouch01.Player.waitUntil;
import static net.velravan.cutetouch01.Player.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TitleTest extends GameTestBase
{
  /**
   * These are the field names of the view's four SoundEffect objects, in SoundEffect's order 1..4,
   * so SOUNDS[i] pairs with soundResources[i + 1].
   */
  static final String[] SOUNDS = { "cursorSound", "decideSound", "cancelSound", "toggleSound" };

  @Test
  public void titleMenuMovesSkipsEmptyRowsAndCancelsOnlyWhereAllowed()
  {
    player = new Player().toTitleMenu();
    PuzzleView view = player.view;
    // A press moves the cursor; a release off the rows chooses nothing.
    player.touch(MotionEvent.ACTION_DOWN, titleRow(3)[0], titleRow(3)[1]);
    waitUntil("cursor on row 3", () -> view.menuCursor == 3);
    player.touch(MotionEvent.ACTION_UP, CANVAS[0], CANVAS[1]);
    player.frames(5);
    assertTrue(view.inMenu);
    player.tap(DOWN);
    waitUntil("cursor on row 4", () -> view.menuCursor == 4);
    // From row 4, the last row, the down key wraps the cursor to row 1.
    player.key(KeyEvent.KEYCODE_DPAD_DOWN);
    waitUntil("cursor wrapped to row 1", () -> view.menuCursor == 1);
    // A label holding only a full-width space marks the row as empty, so one down press from row 1
    // lands on row 3.
    view.menuLabels[2] = "\u3000";
    player.tap(DOWN);
    waitUntil("cursor past the empty row", () -> view.menuCursor == 3);
    // The top menu has no cancel.
    player.tap(BACK);
    player.frames(5);
    assertTrue(view.inMenu && view.onTitle);
    assertEquals(3, view.menuCursor);
    // Picture 2 is disabled until picture 1 is cleared.
    player.tap(titleRow(1));
    waitUntil("the picture menu", () -> view.inMenu && !view.onTitle);
    assertEquals(0, view.menuEnabled[2]);
    // The tap moves the cursor onto the locked row, but OK there opens no confirm.
    player.tap(pictureRow(2));
    player.tap(OK);
    player.frames(5);
    assertTrue(view.inMenu && !view.inConfirm);
    assertEquals(2, view.menuCursor);
    // Cancel from the picture menu returns with the cursor on row 1, the item that opened it.
    player.tap(BACK);
    waitUntil("back on the title menu", () -> view.inMenu && view.onTitle);
    assertEquals(1, view.menuCursor);
  }

  @Test
  public void memoryNoticeFromItem3()
  {
    player = new Player().toTitleMenu();
    player.tap(titleRow(3));
    waitUntil("the notice", () -> !player.view.inMenu && player.view.waitingForKey);
    player.tap(CANVAS);
    waitUntil("the title menu again", () -> player.view.inMenu);
    // Leaving the notice keeps the cursor on the item that opened it.
    assertEquals(3, player.view.menuCursor);
  }

  @Test
  public void adBoxShowsTheBundledBannerAndATapReturns()
  {
    player = new Player().toTitleMenu();
    player.tap(AD);
    waitUntil("the ad page", () -> !player.view.inMenu && player.view.waitingForKey);
    assertNotNull(player.view.adBitmap2);
    // The bundled banner is drawn at (49, 56) units.
    waitUntil("the banner", () -> player.frame().getPixel(110, 120) == Color.rgb(0, 0x89, 0x7b));
    player.tap(CANVAS);
    waitUntil("the title menu again", () -> player.view.inMenu && player.view.onTitle);
    assertEquals(1, player.view.menuCursor);
  }

  @Test
  public void galleryOpensOnlyClearedPictures() throws Exception
  {
    writeFile("game_data", new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
    player = new Player().toTitleMenu();
    PuzzleView view = player.view;
    player.tap(titleRow(2));
    waitUntil("the gallery", () -> view.inPictureSelect);
    // Picture 2 is not cleared yet, so its tile takes the cursor but loads nothing, and
    // loadedPicture stays 0.
    player.tap(new int[] { 254, 384 });
    player.frames(10);
    assertEquals(2, view.pictureCursor);
    assertEquals(0, view.loadedPicture);
    player.tap(new int[] { 104, 384 });
    // Layer 1 of picture 1 fills the canvas.
    waitUntil("picture 1", () -> player.frame().getPixel(240, 240) == Color.rgb(0xe5, 0x39, 0x35));
    assertEquals(1, view.loadedPicture);
    // Two back taps lead from the shown picture out of the gallery to the title menu.
    player.tap(BACK);
    player.tap(BACK);
    waitUntil("the title menu again", () -> view.inMenu && view.onTitle);
  }

  @Test
  public void soundAndKeyRepeatSettingsAreStoredAndReadBack() throws Exception
  {
    player = new Player().toTitleMenu();
    player.tap(SOUND);
    waitUntil("sound off", () -> player.view.soundEnabled == 0);
    // REPEAT steps the mode from 2, the first-run value, to 3.
    player.tap(REPEAT);
    waitUntil("key repeat mode 3", () -> player.view.keyRepeatMode == 3);
    // Bytes 4 and 5 of system_data hold the sound flag and the repeat mode.
    byte[] data = readFile("system_data");
    assertEquals(0, data[4]);
    assertEquals(3, data[5]);
    player.stop();
    // A second launch on the same files reads both settings back from system_data.
    player = new Player().toTitleMenu();
    assertEquals(0, player.view.soundEnabled);
    assertEquals(3, player.view.keyRepeatMode);
  }

  @Test
  public void soundsPlayForCursorDecideCancelAndToggleOnlyWhileSoundIsOn()
  {
    player = new Player().toTitleMenu();
    player.tap(DOWN);
    waitUntil("the cursor sound", () -> player.sound("cursorSound").wasResourcePlayed(R.raw.cursor));
    player.tap(REPEAT);
    waitUntil("the toggle sound", () -> player.sound("toggleSound").wasResourcePlayed(R.raw.toggle));
    player.tap(titleRow(1));
    waitUntil("the picture menu", () -> player.view.inMenu && !player.view.onTitle);
    assertTrue(player.sound("decideSound").wasResourcePlayed(R.raw.decide));
    player.tap(BACK);
    waitUntil("the cancel sound", () -> player.sound("cancelSound").wasResourcePlayed(R.raw.cancel));
    player.tap(SOUND);
    waitUntil("sound off", () -> player.view.soundEnabled == 0);
    // Turning the sound off plays the toggle tone itself, so each record is cleared before
    // checking that nothing plays.
    for (String sound : SOUNDS)
      player.sound(sound).clearPlayed();
    player.tap(DOWN);
    player.tap(REPEAT);
    player.tap(titleRow(1));
    waitUntil("the picture menu", () -> player.view.inMenu && !player.view.onTitle);
    player.tap(BACK);
    waitUntil("the title menu", () -> player.view.inMenu && player.view.onTitle);
    for (int i = 0; i < 4; i++)
      assertFalse(SOUNDS[i], player.sound(SOUNDS[i]).wasResourcePlayed(SoundEffect.soundResources[i + 1]));
  }

  @Test
  public void gameEndReleasesTheSoundsFinishesAndEndsTheThread() throws Exception
  {
    player = new Player().toTitleMenu();
    Thread game = player.view.thread;
    // Row 4 opens a confirm whose yes ends the game.
    player.tap(titleRow(4));
    waitUntil("the confirm", () -> player.view.inConfirm);
    player.tap(YES);
    // The thread ends after finishApp posts the finish; idling the main looper then runs it, so
    // isFinishing can be checked.
    game.join(60000);
    assertFalse(game.isAlive());
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player.activity.isFinishing());
    for (String sound : SOUNDS)
    {
      Object pool = ((SoundEffect) ReflectionHelpers.getField(player.view, sound)).soundPool;
      // PlayerBase's state 0 is released.
      assertEquals(sound, 0, (int) ReflectionHelpers.getField(pool, "mState"));
    }
  }
}
