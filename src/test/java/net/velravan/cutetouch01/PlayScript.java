/*
 * Runs the real game from a text script, so a run of taps, key presses and waits can be replayed
 * and its frames saved as PNG files. Settings come from system properties with defaults. When data
 * is given, that directory's files are copied into the app's files dir before the run and back
 * after it, so saves carry over from one run to the next.
 */
package net.velravan.cutetouch01;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the real CutePuzzle under Robolectric from a script of user actions; not one of the tests.
 * mvn test -Dtest=PlayScript -Dscript=FILE [-Dout=DIR] [-Dqualifiers=Q] [-Ddata=DIR]
 * Lines: tap X Y, down X Y, move X Y, up X Y (screen pixels), key CODE, wait MS, shot NAME; # starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayScript
{
  @Test
  public void play() throws Exception
  {
    File script = new File(System.getProperty("script", "examples/start.txt"));
    File out = new File(System.getProperty("out", "target/play"));
    String data = System.getProperty("data");
    out.mkdirs();
    RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "ja-w480dp-h800dp"));
    File files = RuntimeEnvironment.getApplication().getFilesDir();
    if (data != null)
      copyFiles(new File(data), files);
    Player player = new Player();
    for (String line : Files.readAllLines(script.toPath()))
    {
      // Text from # on is dropped and the rest is split on whitespace; a blank or comment-only
      // line leaves one empty word and is skipped.
      String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
      if (words[0].isEmpty())
        continue;
      System.out.println("> " + String.join(" ", words));
      switch (words[0])
      {
        case "tap":
          player.tap(new int[] { Integer.parseInt(words[1]), Integer.parseInt(words[2]) });
          break;
        case "down":
        case "move":
        case "up":
          int action = words[0].equals("down") ? MotionEvent.ACTION_DOWN : words[0].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
          player.touch(action, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
          // A single touch waits three frames of its own, so the game loop sees it before the next
          // line acts.
          player.frames(3);
          break;
        case "key":
          player.key(Integer.parseInt(words[1]));
          break;
        case "wait":
          // Sleeps in real time while the game thread keeps running.
          Thread.sleep(Long.parseLong(words[1]));
          break;
        case "shot":
          player.shot(new File(out, words[1] + ".png"));
          break;
        default:
          throw new IllegalArgumentException("unknown action: " + line);
      }
    }
    player.stop();
    // Runs the finish that finishApp posts to the main thread, so isFinishing reports whether the
    // script ended the game.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("activity finished: " + player.activity.isFinishing());
    if (data != null)
      copyFiles(files, new File(data));
  }

  /**
   * Copies only top-level plain files, overwriting any of the same name; a source that cannot be
   * listed gives null and copies nothing.
   */
  static void copyFiles(File from, File to) throws Exception
  {
    to.mkdirs();
    File[] list = from.listFiles();
    if (list != null)
      for (File file : list)
        if (file.isFile())
          Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
