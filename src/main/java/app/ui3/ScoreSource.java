/*
 * Single-method source of a Score; ScoreBuilder implements it by building a trimmed copy.
 */
package app.ui3;

import app.model.Score;

public interface ScoreSource
{
   Score buildScore();
}
