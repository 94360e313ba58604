package com.bellano.archicad.studserialization;

public class NumberTheory {

   public static long product(long[] coprimeModuli) {
      long mult = 1;
      for(int i = 0; i < coprimeModuli.length; i++) {
         mult *= coprimeModuli[i];
      }
      return mult;
   }
   
   public static long[] extendedGcd(long x, long y) {
      long rr_trial[] = {1, 0, x};
      long r_trial[] = {0, 1, y};
      /* Maintain the Bezout identity:
       *    a * rr_trial[0] + b * rr_trial[1] = rr_trial[2]
       *    a * r_trial[0] + b * r_trial[1] = r_trial[2]
       *    where a and b are the originally supplied longs*/   
      long t[] = new long[3];
      while(r_trial[2]!=0) {
         long q = rr_trial[2] / r_trial[2];
         for(int i = 0; i < 3; i++) {
            /*we are maintaining the Bezout identity*/
            t[i] = rr_trial[i] - q * r_trial[i];
            rr_trial[i] = r_trial[i];
            r_trial[i] = t[i];
         }
      }
      return rr_trial;
   }   
   
   public static long modInverse(long v, long m) {
    	long c[] = extendedGcd(v, m);
      if(c[2]!=1) throw new LicenseException("Not relative primes:" + v + " to " + m + "gcd="+c[2]);
      if(c[0]<0) {
         return (m - (-c[0] % m)) % m;
      } else {
         return c[0] % m;
      }
    }
}
