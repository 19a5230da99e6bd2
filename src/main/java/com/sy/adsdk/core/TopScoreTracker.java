/*
 * Keeps the three scores of largest magnitude seen so far, ranked best, second and third. A
 * scalar's magnitude is its absolute value, and a vector's is the sum of its absolute components.
 */
package com.sy.adsdk.core;

public class TopScoreTracker {
  public static interface Score {
    float getMagnitude();

    String format();
  }

  public static class ScalarScore implements Score {
    public float value;

    public ScalarScore(float value) {
      this.value = value;
    }

    @Override
    public float getMagnitude() {
      return Math.abs(value);
    }

    @Override
    public String format() {
      return value + "";
    }
  }

  public static class VectorScore implements Score {
    public float x;
    public float y;
    public float z;

    public VectorScore(float x, float y, float z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override
    public float getMagnitude() {
      return Math.abs(x) + Math.abs(y) + Math.abs(z);
    }

    @Override
    public String format() {
      return x + "_" + y + "_" + z;
    }
  }

  public Score best = null;
  public Score second = null;
  public Score third = null;
  public int count = 0;

  /**
   * Ties rank below the existing entry: magnitudes 5, 3, 5 leave best as the first 5, second as
   * the later 5 and third as 3. A score that beats no slot changes nothing, including count.
   */
  public void addScore(Score score) {
    try {
      if (count == 0) {
        best = score;
        count = 1;
        return;
      }

      if (score.getMagnitude() > best.getMagnitude()) {
        third = second;
        second = best;
        best = score;
      } else if (second == null || score.getMagnitude() > second.getMagnitude()) {
        third = second;
        second = score;
      } else if (third == null || score.getMagnitude() > third.getMagnitude()) {
        third = score;
      } else {
        return;
      }

      // count is capped at 3 and tracks filled slots, not scores offered.
      count = Math.min(count + 1, 3);
    } catch (Throwable e) {

    }
  }
}
