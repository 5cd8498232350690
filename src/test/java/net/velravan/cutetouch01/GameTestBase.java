package net.velravan.cutetouch01;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A Japanese 480x800 device with real pixels; the game thread a test starts ends with the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-w480dp-h800dp")
abstract class GameTestBase
{
  Player player;

  @After
  public void end()
  {
    if (player != null)
      player.stop();
  }
}
