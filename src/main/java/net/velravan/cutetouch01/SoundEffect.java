package net.velravan.cutetouch01;

import android.content.Context;
import android.media.SoundPool;

/**
 * One of the game's four sounds, numbered 1..4 as in PuzzleView.playSound: cursor, decide, cancel
 * and toggle. Each plays its own res/raw tone through a SoundPool of its own.
 */
public class SoundEffect
{
  static int[] soundResources = { 0, R.raw.cursor, R.raw.decide, R.raw.cancel, R.raw.toggle };
  SoundPool soundPool = new SoundPool.Builder().setMaxStreams(1).build();
  int soundId;

  public SoundEffect(Context context, int number)
  {
    soundId = soundPool.load(context, soundResources[number], 1);
  }

  public void play()
  {
    soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
  }

  public void release()
  {
    soundPool.release();
  }
}
