package com.bellano.archicad.studserialization;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CrtMath {
  public static long[] modularInverses(long[] m) {
    //Returns the modular inverse elements
    BigInteger prim = productOf(m, null);
    long[] r = new long[m.length];
    for (int i = 0; i < m.length; i++) {
      BigInteger mi = BigInteger.valueOf(m[i]);
      long prim2 = prim.divide(mi).mod(mi).longValue();
      long m1 = mi.longValue();
      long[] x =extendedGcd(prim2, m1);
      if (x[2] != 1) {
        throw new SerialException(
          "Not relative primes:" + prim2 + " to " + m1 + "gcd=" + x[2]);
      }
      x[0] = (x[0] < 0) ? ((m1 - (-x[0]) % m1) % m1) : (x[0] % m1);
      r[i] = x[0];
    }
    return r;
  }

  private static BigInteger productOf(long[] m, BigInteger limit) {
    BigInteger prim = BigInteger.valueOf(1);
    for (int i = 0; i < m.length; i++) {
      BigInteger mi = BigInteger.valueOf(m[i]);
      BigInteger gcd = prim.gcd(mi);
      if (!gcd.equals(BigInteger.valueOf(1))) {
        throw new SerialException(
          "Not relative primes:" + mi + " to " + prim + "gcd=" + gcd);
      }
      prim = prim.multiply(mi);
      if (limit != null && prim.compareTo(limit) > 0) {
        throw (
          new ArithmeticException(
            "Internal error: overflow:"
              + prim
              + ">"
              + limit
              + "Because of "
              + mi));
      }
    }
    return prim;
  }

  public static long[] toBaseDigits(BigInteger X, long base, int maximum_digits) {
    //converts the given BigInteger to base:base
    BigInteger R = X;

    long[] Result = new long[maximum_digits];
    for (int i = 0; i < Result.length; i++) {
      BigInteger[] D = R.divideAndRemainder(BigInteger.valueOf(base));
      Result[Result.length - 1 - i] = D[1].longValue();
      R = D[0];
    }
    return Result;
  }

  public static long hashStringMod(String t, boolean lower, long m) {
    if (lower)
      t = t.toLowerCase(Locale.ENGLISH);
    try {
      byte[] b = t.getBytes("UTF-8");

      return hashBytesMod(b, m);
    } catch (UnsupportedEncodingException e) {
      throw new SerialException("No UTF8 found in Java installation!", e);
    }
  }

  public static long hashBytesMod(byte[] data, long m) {
    long r = 0;

    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(data);
      byte[] b = md.digest();
      for (int i = 0; i < b.length; i++) {
        int c = (int) b[i] & 255;
        if (c < 0) {
          throw new SerialException("OK OK");
        }
        r = (r << 8) % m;
        r = (r + c) % m;
      }
    } catch (NoSuchAlgorithmException e) {
      throw new SerialException("No MD5 found in Java installation!", e);
    }
    return r;
  }

  public static long daysBetween(Calendar start, Calendar end) {
    //Calculates days between start and end
    Date t1, t2;
    t1 = start.getTime();
    t2 = end.getTime();
    long r;
    long q = t2.getTime() - t1.getTime();
    r = q / 86400000;
    if (q >= 0 && (q % 86400000) != 0) {
      r++;
    }
    return r;
  }

  public static long hashLongs(long[] a, long m) {
    byte[] data = new byte[8 * a.length];
    for (int i = 0; i < 8 * a.length; i++) {
      data[i] = (byte) (((a[i / 8]) >> ((i % 8)) & (255)));
    }
    return hashBytesMod(data, 3 * 12);
  }

  public static long crtCombine(long[] m, long[] n) {
    //Returns the integer satisfying for all i: (%)m[]=n[i]
    //Chinese remainder theorem

    //init
    long[] primes = m;
    long[] a = n;

    //Calc prod
    long prim = 1;
    for (int i = 0; i < primes.length; i++) {
      long p = primes[i];
      if (Long.MAX_VALUE / prim < p) {
        throw (new ArithmeticException("Internal error: overflow:" + prim + "x" + p));
      }
      long gcd = extendedGcd(p, prim)[2];
      if (gcd != 1) {
        throw new SerialException(
          "Not relative primes:" + p + " to " + prim + "gcd=" + gcd);
      }
      prim *= p;
    }

    //Calc solution
    long x = 0;
    long prima = prim;
    for (int i = 0; i < primes.length; i++) {
      long pi = primes[i];
      if (a[i] < 0) {
        throw new SerialException("Expected positive value:" + a[i]);
      }
      long toAdd = (a[i] % pi) * (prima / pi);
      if (Long.MAX_VALUE - toAdd < x) {
        x -= prima;
      }
      if (toAdd + x < 0) {
        throw new SerialException(
          "Overflow:" + toAdd + "," + x + "mod:" + prima);
      }
      if (Long.MAX_VALUE - toAdd < x) {
        throw new SerialException("Overflow");
      }
      x = (x + toAdd) % prima;
    }
    return x;
  }

  public static long[] encodeResidues(long base, int maximum_digits, long[] m, long[] n, BigInteger limit) {
    //Returns the digits of the integer satisfying for all i: (%)m[]=n[i]
    //Chinese remainder theorem, residue number system

    //init
    long[] primes = m;
    long[] a = n;

    //Calc prod
    BigInteger prim = productOf(m, limit);
    BigInteger x = BigInteger.valueOf(0);
    for (int i = 0; i < primes.length; i++) {
      BigInteger mi = BigInteger.valueOf(primes[i]);
      if (a[i] < 0) {
        throw new SerialException("Expected positive value:" + a[i]);
      }
      BigInteger residue = BigInteger.valueOf(a[i]);
      x = x.add(residue.mod(mi).multiply(prim.divide(mi))).mod(prim);
    }
    return (toBaseDigits(x, base, maximum_digits));
  }

  public int type;
  public byte[] data;

  CrtMath(int type, byte[] data) {
    this.type = type;
    this.data = data;
  }

  public static long[] extendedGcd(long a, long b) {
    long[] x = { 1, 0, a };
    long[] y = { 0, 1, b };

    while (y[2] != 0) {
      long q = x[2] / y[2];
      long[] t = new long[3];
      for (int i = 0; i < 3; i++) {
        t[i] = x[i] - y[i] * q;
        x[i] = y[i];
        y[i] = t[i];
      }
    }
    return x;
  }
}
