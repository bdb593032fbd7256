package com.zendavel.common.imagezoom.easing;

/**
 * An easing curve: maps elapsed time in [0, duration] onto begin..begin+change.
 */
public interface Easing {
   double easeIn(double time, double begin, double change, double duration);

   double easeOut(double time, double begin, double change, double duration);

   double easeInOut(double time, double begin, double change, double duration);
}
