/*
 * Chinese remainder helpers for the serial and licence code. crtCoefficients gives, for each
 * modulus m_i, the inverse of P/m_i modulo m_i, where P is the product of all moduli. crtCombine
 * packs residues r_i into one value, the sum of r_i·(P/m_i) mod P. weightedTerm undoes that
 * packing: it reduces a digit array modulo m_k and multiplies by the matching coefficient to get
 * r_k back. The MD5 helpers turn bytes or strings into a number below a given modulus.
 */
package com.bellano.archicad.studserialization;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ChineseRemainder {

   // =========================================================================
   // == INVERSE CALCULATION ==================================================
   // =========================================================================
   
   public static long[] crtCoefficients(long[] moduli) {
      // Moduli must be pairwise coprime, or bigModulusProduct throws. Example {3,5}: P=15, 5 mod
      // 3=2 whose inverse is 2, 3 mod 5=3 whose inverse is 2, giving {2,2}.
      long r[] = new long[moduli.length];
      
      // BigInteger keeps the product of all moduli exact even past the long range; a null limit
      // means no cap.
      BigInteger bigModulusProduct = bigModulusProduct(moduli ,null);
      for(int i = 0; i < moduli.length; i++) {
         // coefficient i is the inverse of (P / m_i) modulo m_i
         BigInteger bigModulus = BigInteger.valueOf(moduli[i]);
         
         BigInteger bigM_i = bigModulusProduct.divide(bigModulus);
         // Reducing P/m_i below m_i first keeps the value passed to modInverse inside the long
         // range.
         long y_i = bigM_i.mod(bigModulus).longValue();
         r[i] = NumberTheory.modInverse( y_i, moduli[i]);
      }
      return r;
   }

   /**
    * Same product as bigModulusProduct but in a long. It throws ArithmeticException before a
    * multiplication would pass Long.MAX_VALUE, and LicenseException when a modulus shares a factor
    * with the running product.
    */
   private static long coprimeModulusProduct(long[] moduli)
   {  
      //We assume only primes. But the prime << long type value
      long mult = 1;
      for(int i = 0; i < moduli.length; i++) {
         if(Long.MAX_VALUE / mult < moduli[i]) {
            throw new ArithmeticException("Internal error: overflow:" + mult + "x" + moduli[i]);
         }
         
         // Element 2 of the extendedGcd result is the gcd.
         if(NumberTheory.extendedGcd(moduli[i], mult)[2]!=1) {
         	throw new LicenseException("Not relative primes:" + moduli[i] + " to " + mult + "gcd="+NumberTheory.extendedGcd(moduli[i], mult)[2]);
         }
         
         mult *= moduli[i];
      }
      return mult;
   }
      
   private static BigInteger bigModulusProduct(long[] moduli, BigInteger limit)
   {  
      //We assume only primes
      BigInteger mult = BigInteger.valueOf(1);
      
      for(int i = 0; i < moduli.length; i++) {
    	 BigInteger moduluz = BigInteger.valueOf(moduli[i]);
         BigInteger gcd = mult.gcd(moduluz);
         if(!gcd.equals(BigInteger.valueOf(1))) {
            throw new LicenseException("Not relative primes:" + moduluz + " to " + mult + "gcd=" + gcd);
         }
         // The limit is checked after each multiplication, so the exception names the modulus that
         // pushed the product over.
         mult = BigInteger.valueOf(moduli[i]).multiply(mult);
         if(limit!=null)
            if(mult.compareTo(limit)>0) 
               throw new ArithmeticException("Internal error: overflow:" + mult + ">" + limit + "Because of " + moduluz);
      }
      return mult;
   }

   // =========================================================================
   // == MD5 ==================================================================
   // =========================================================================
   
   public static long hashStringMod(String s, boolean toLower, long m)
   {
      String str = s;
      // Locale.ENGLISH makes the lowercasing independent of the default locale, so the same name
      // always hashes the same.
      if(toLower) str = s.toLowerCase(Locale.ENGLISH);
      try {
         return md5Mod(str.getBytes("UTF-8"), m);
      } catch(UnsupportedEncodingException ex) {
         throw new LicenseException("No UTF8 found in Java installation!", ex);
      }
   }
   
   /**
    * The 16-byte MD5 digest is read as a big-endian unsigned number and reduced modulo m by
    * Horner's rule. Keeping result below m means m·256+255 must fit in a long. Example digest
    * {1,2}, m=7: 1, then (256 mod 7 = 4, plus 2) = 6, which matches 258 mod 7.
    */
   public static long md5Mod(byte[] digest, long m) {
      try {
         MessageDigest messageDigest = MessageDigest.getInstance("MD5");
         messageDigest.update(digest);
         long result = 0;
         
         byte[] b = messageDigest.digest();
         for(int i=0;i<b.length;i++) {
        	// Masking with 255 turns the signed byte into 0..255.
        	int ub = (int) b[i] & 255;
            if (ub < 0) throw new LicenseException("OK OK");
            result = ((result * 256) % m + ub) % m;
         }
         return result;
      } catch(NoSuchAlgorithmException ex) {
               throw new LicenseException("No MD5 found in Java installation!", ex);
            }
      
   /*this is the basis of this method
   * 
   * 
 * (256^0*digest[15]+
256^1*digest[14]+
256^2*digest[13]+
256^3*digest[12]+
...(256^(N-k)digest[k-1])+...+
256^14*digest[1]+
256^15*digest[0]) mod m**/
   }

   /**
    * Each long becomes 8 bytes. Byte i is src[i/8] shifted right by i%8 bits, keeping the low 8
    * bits. Encoder and decoder both call this, so the check value depends only on the values and
    * their order.
    */
   public static long packedMd5Mod(long[] src, long m) {
      byte[] bytes = new byte[8*src.length];
      for(int i = 0; i < 8*src.length; i++) {
         bytes[i] = (byte) ((src[i/8] >> (i%8)) & 255);
      }
      return ChineseRemainder.md5Mod(bytes, m);
   }

   // =========================================================================
   // == COMBINATION ==========================================================
   // =========================================================================
   
   public static long crtCombine(long[] moduli, long[] rr) {
      long result = 0;

      // Throws if the moduli are not pairwise coprime or their product overflows a long.
      long p = coprimeModulusProduct(moduli);
      for(int i = 0; i < moduli.length; i++) {
         long m = moduli[i];
         // Negative input is rejected because Java's % keeps the sign.
         if(rr[i]<0) throw new LicenseException("Expected positive value:" + rr[i]);
         // Only the residue is multiplied by P/m, not by its inverse. Reading the value back
         // therefore needs weightedTerm's multiplication by crtCoefficients. Example {3,5}, rr
         // {1,2}: 1·5 + 2·3 = 11; 11 mod 3 = 2, and 2·2 mod 3 = 1.
         long rMod = rr[i] % m;
         long product = rMod * (p / m);
         // result is below p, so taking p off keeps it congruent modulo p while making room for
         // the addition.
         if ((Long.MAX_VALUE - product) < result ) result -= p;
         if((product + result < 0)) {
            throw new LicenseException("Overflow:" +
                 product + "," + result + "mod:" + p);
         }
         if((Long.MAX_VALUE - product) < result ) throw new LicenseException("Overflow");
         result = (product + result) % p;
      }
      return result;
   }
        
   // =========================================================================
   // == EVALUATION ===========================================================
   // =========================================================================

   public static final long evalMod(long[] number, long base, long m) {
      // Digits run most significant first. Example {2,3}, base 10, m 7: 2, then (20 mod 7 = 6,
      // plus 3) mod 7 = 2, and 23 mod 7 = 2. Because result stays below m, result·base must fit in
      // a long.
      long result = 0;
      for(int i = 0; i < number.length; i++) {
         result = ((result * base) % m + number[i] % m) % m;
      }
      return result;
   }
    
   public static final long weightedTerm(long[] number, long base, long[] coprimeModuli, long[] crtCoefficients, int k) {
      // crtCoefficients[k] is the inverse of P/m_k modulo m_k, so the product gives the residue
      // packed at position k.
      long r = evalMod(number, base, coprimeModuli[k]);
      long c = crtCoefficients[k] % coprimeModuli[k];
      return (r * c) % coprimeModuli[k];      
   }
   
}
