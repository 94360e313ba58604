/*
 * Converts serial values to and from text. The text is 'S', then six base-36 characters per value,
 * least significant first, then one check character from packedMd5Mod mod 36. Each value must be
 * below 36^6 (0x81bf1000). Group i is shifted by 3·i before encoding, and decodeGroup undoes this.
 * decode always reads exactly three groups.
 */
package com.bellano.archicad.studserialization;

public class SerialCodec {
    static final char digits[] = buildAlphabet();
    static final int digitIndex[] = buildIndex(digits);
    
    public static char[] buildAlphabet() {
        // 36 symbols: A–Z, then 0–9.
        char[] digits = new char[0x24];
        int p = 0;
        for(char c = 0x41; c <= 0x5a; c++) {
            digits[p++] = c;
        }
        for(char c = 0x30; c <= 0x39; c++) {
            digits[p++] = c;
        }
        return digits;
    }
    
    public static int[] buildIndex(char[] digits) {
        // Indexed by char code; any character not in the alphabet maps to 0, the value of 'A'.
        int[] index = new int[256];
        for(int i = 0; i < digits.length; i++) {
            index[digits[i]] = i;
        }
        return index;
    }
    
    public static int groupOffset(int k) {
        return (k >= 14) ? 0 : k % 4;
    }
    
    /**
     * v plus the position offset must stay below 36.
     */
    public static char digitAt(int v, int k) {
        return digits[v + groupOffset(k)];
    }
    
    public static int digitValue(char ch, int k) {
        return digitIndex[ch] - groupOffset(k);
    }

    private static final String encodeGroup(long w, int sign) {
        if(w > 0x81bf0fffl) throw new LicenseException("");
        String result = "";
        long n = 1;
        // Example: with sign 1, w = 36^6−2 wraps to 1.
        w = (w + 3 * sign) % 0x81bf1000L;

        //encode group information
        while(n < 0x81bf0fffl)
        {
            // n climbs from 36 to 36^6, so exactly six characters are produced.
            n *= 36;
            result += digitAt((int) (w % 36), 0);
            w /= 36;
        }
        if(w != 0) throw new LicenseException("");

        return result;
    }

    private static final long decodeGroup(String s, int sign) {
        long w = 0;
        char[] chars = s.toCharArray();
        if(chars.length != 6) throw new LicenseException("");
        for(int i = 0; i < chars.length; i++) {
            w = 36*w + digitValue(chars[chars.length-1-i],0);
        }
        // The modulus is added before 3·sign is subtracted so the result never goes negative.
        return (w + 0x81bf1000L - 3 * sign) % 0x81bf1000L;
    }

    public static String encode(long[] serialValues) {
    	int index = 0;
    	String result = "S";
    	index++;
    	
    	for(int i=0; i < serialValues.length; i++)
    	{
    		if(serialValues[i] > 0x81bf0fffl) throw new LicenseException("");
    		
    		String s = encodeGroup(serialValues[i], i);
    		result += s;
    	}
    	
    	int code = (int) ChineseRemainder.packedMd5Mod(serialValues, 36);
    	result += digitAt(code, 0);
    	index ++;
    		    	
    	return result;
    }
    
    public static long[] decode(String value) throws SerialNumber.InvalidSerialException {
    	char[] serial = value.toCharArray();
    	int pos = 0;
    	if(serial[pos] != 'S') throw new SerialNumber.InvalidSerialException(){};
    	pos++;
    	
    	long[] serialValues = new long[3];
    	for(int i = 0; i < 3; i++) {
    		// Group i occupies characters 1+6i to 6+6i. With the check character at index 19,
    		// input needs at least 20 characters; anything after that is ignored.
    		serialValues[i] = decodeGroup(value.substring(1+6*i,1+6*(i+1)),i);
    		
    		pos +=6;
    	}
    	
    	if(digitValue(serial[pos],0) != ChineseRemainder.packedMd5Mod(serialValues, 36)) {
    		throw new SerialNumber.InvalidSerialException() {};
    	}
    	
    	return serialValues;
    }    
}
