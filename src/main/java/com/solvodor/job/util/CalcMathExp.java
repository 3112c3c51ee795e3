/*
 * Declares an empty class with no fields or methods.
 */
package com.solvodor.job.util;

public class CalcMathExp {
}
