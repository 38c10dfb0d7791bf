/*
 * Pairs an Android MediaPlayer with an int duration field.
 */
package com.sc.scorecreator.render.helper;

import android.media.MediaPlayer;

class PlayerWrapper
{
  public MediaPlayer player;
  public int duration;
}
