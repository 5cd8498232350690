/*
 * Checks what a launch does before any play: the settings written on the first run, the notice on
 * a screen that is too small, English texts on a non-Japanese locale, and a game thread that
 * outlives the loss of its drawing surface.
 */
package net.velravan.cutetouch01;

import static net.velravan.cutetouch01.Player.readFile;
import static net.velravan.cutetouch01.Player.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends GameTestBase
{
  @Test
  public void firstLaunchWritesSystemData() throws Exception
  {
    // The file does not exist yet, so this launch counts as the first.
    assertNull(readFile("system_data"));
    player = new Player();
    waitUntil("the title", () -> player.view.waitingForKey);
    assertEquals(1, player.view.firstLaunch);
    // setupDone 1, displayScale 2, anti-aliasing 1, sound 1, key repeat mode 2, language 2.
    assertArrayEquals(new byte[] { 0, 1, 2, 1, 1, 2, 2, 0, 0, 0, 0 }, readFile("system_data"));
  }

  @Test
  @Config(qualifiers = "ja-w320dp-h533dp")
  public void narrowScreenShowsTheUnsupportedNoticeFirst()
  {
    player = new Player();
    // At 320x533, (1 + 1) * 240 = 480 exceeds 320, so the size loop in CutePuzzle stays at 1.
    assertEquals(1, player.view.sizeIndex);
    waitUntil("the notice", () -> player.view.waitingForKey);
    // The notice blinks its TAP prompt at (189, 58), one pixel per unit at size 1.
    waitUntil("the TAP prompt", () -> Color.red(player.frame().getPixel(player.view.canvasX + 190, 59)) > 200);
    // The first tap dismisses the notice; the title then shows its own prompt, and only a second
    // tap opens the menu.
    player.tap(Player.CANVAS);
    waitUntil("the title's own tap prompt", () -> player.view.waitingForKey);
    assertFalse(player.view.inMenu);
    player.tap(Player.CANVAS);
    waitUntil("the title menu", () -> player.view.inMenu);
  }

  @Test
  @Config(qualifiers = "en-w480dp-h800dp")
  public void englishTextsOnANonJapaneseDevice() throws Exception
  {
    player = new Player().toTitleMenu();
    assertEquals("GAME START", player.view.menuLabels[1]);
    // Byte 6 of system_data holds the language, 1 here from the device locale.
    assertEquals(1, readFile("system_data")[6]);
    assertFalse(player.view.adEnabled);
  }

  @Test
  public void aLostSurfaceKeepsTheOneGameThreadWhichDrawsAgainWhenItReturns() throws Exception
  {
    player = new Player().toTitleMenu();
    PuzzleView view = player.view;
    Thread game = view.thread;
    player.screen.destroy();
    player.screen.create();
    // Bringing the surface back reuses the running thread instead of starting a second one.
    assertSame(game, view.thread);
    player.tap(Player.titleRow(2));
    waitUntil("the gallery", () -> view.inPictureSelect);
    // Back from the gallery closes and opens the panels while there is no surface.
    player.screen.destroy();
    player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // The wait also ends if the thread dies, so a crash fails on the next line at once instead of
    // timing out.
    waitUntil("the title menu", () -> view.inMenu && view.onTitle || !game.isAlive());
    assertTrue(game.isAlive());
    player.screen.create();
    // Five frames posted after the surface returns show that the same thread draws again.
    assertTrue(player.screen.waitFrames(5, 10000));
  }
}
