/*
 * Reads the serial as a number in base 36^6, one digit per value. weightedDigit reduces it modulo
 * primes[k] and multiplies by primeInverses[k], which recovers the k-th packed field.
 */
package com.bellano.archicad.studserialization;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SerialWeights {
    public static final BigInteger cubeModulusMinusOne = BigInteger.valueOf(2176782336L-1).pow(3).subtract(BigInteger.valueOf(1));
    public static final long[] primes = new long[] { 8089, 401, 3001, 137, 1367, 139, 4502441, 211, 41 };
    public static final long primeProduct = NumberTheory.product(primes);
    public static final long[] primeInverses = ChineseRemainder.crtCoefficients(primes);

    static final Calendar startDate() {
        Calendar c = GregorianCalendar.getInstance();
        c.clear();
        c.set(2005, 2, 1);
        return c;
    }

    public static final long weightedDigit(long[] number, int index) {
        return ChineseRemainder.weightedTerm(
           number, 2176782336L, primes, primeInverses, index);
    }
    
    public int checksum(long[] datums) {
        long t = 0;
        for(int i = 0; i<9; i++) {
            // The sum takes fields 0–7, each reduced by its own prime, and keeps the running total
            // modulo 41.
            if(i!=8) t += datums[i] % primes[i];
            t %= 41;
        }
        return (int) t;
    }
}
