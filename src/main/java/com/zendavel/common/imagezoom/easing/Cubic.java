/*
 * Cubic easing: each method maps time in 0..duration to a value from begin to begin plus change.
 */
package com.zendavel.common.imagezoom.easing;

public class Cubic implements com.zendavel.common.imagezoom.easing.Easing {
   public double easeIn(double time, double begin, double change, double duration) {
      return begin + change * (time /= duration) * time * time;
   }

   public double easeOut(double time, double begin, double change, double duration) {
      return begin + change * ((time = time / duration - 1.0) * time * time + 1.0);
   }

   public double easeInOut(double time, double begin, double change, double duration) {
      // Time is counted in half-durations: below 1 accelerate, otherwise shift by 2 and
      // decelerate.
      return (time /= duration / 2.0) < 1.0
         ? begin + change / 2.0 * time * time * time
         : begin + change / 2.0 * ((time -= 2.0) * time * time + 2.0);
   }
}
