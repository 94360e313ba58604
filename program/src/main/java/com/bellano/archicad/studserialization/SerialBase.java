package com.bellano.archicad.studserialization;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SerialBase {
  public static final long[] primes = { 8089, 401, 3001, 137, 1367, 139,
    4502441, 211, 41
  };
  public static final BigInteger modulus =
    (BigInteger.valueOf(2176782336L - 1)).pow(3).subtract(
      BigInteger.valueOf(1));
  private static long[] weights = CrtMath.modularInverses(primes);

  static final Calendar baseDate() {
    Calendar c = GregorianCalendar.getInstance();
    c.clear();
    c.set(2005, Calendar.FEBRUARY, 1);
    return c;
  }

  // True if today plus the given days is less than 10 days after the base date
  public static final boolean isWithinTrialWindow(int addingDays) {
    Calendar today = GregorianCalendar.getInstance();
    today.add(Calendar.DATE, addingDays);
    if (CrtMath.daysBetween(baseDate(), today) < 10)
      return true;
    else
      return false;
  }

  public static final long weightedResidue(long[] a, int pos) {
    long[] f = primes;
    long[] w = weights;
    int p = pos;

    // value of the base-2176782336 digits modulo the prime
    long r = 0;
    for (int i = 0; i < a.length; i++) {
      r = (r * 2176782336L % f[p] + a[i] % f[p]) % f[p];
    }
    return r * (w[p] % f[p]) % f[p];
  }

  public static int checksum(long[] n) {
    int i;
    long r = 0;

    for (i = 0; i < 9; i++) {
      if (i != 8) {
        r += n[i] % primes[i];
      }
      r %= 41;
    }
    return (int) r;
  }
}
