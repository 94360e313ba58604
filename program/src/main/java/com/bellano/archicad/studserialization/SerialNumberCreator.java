package com.bellano.archicad.studserialization;

import java.util.Calendar;
import java.util.Random;

public final class SerialNumberCreator extends SerialBase {
	private long productCode = 123;
	private Random random;
	/**
	 * SerialNumberCreator constructor comment.
	 */
	public SerialNumberCreator(long productCode) {
		super();
		random = new Random();
	}
	
	public final SerialNumber createSerialNumber(String name, Calendar whenNull, int languageCode, int flags, long noncePara, int silent) {
		Calendar when = (Calendar)whenNull.clone();
		when.add(Calendar.DATE, +2);
		int r = (int)(Math.abs(random.nextInt())%401); 
		long rn;
		if (noncePara == -1 ){
			rn = (long)Math.abs(random.nextInt());		
		}else{
			rn = noncePara;
		}
		long cs = CrtMath.hashStringMod(name, true, 3001);		
		
		long days;
		days = CrtMath.daysBetween(baseDate(), when);
		if (days > 8089) days = 0;
		
		long[] a = new long[9];
		a[0] = days;
		a[1] = r;
		a[2] = cs;
		a[3] = languageCode;
		a[4] = productCode;
		a[5] = flags;
		a[6] = rn;
		a[7] = 0;
		a[8] = SerialBase.checksum(a);
		long[] resNumber = CrtMath.encodeResidues(2176782336L,3, primes, a, modulus);
		return new SerialNumber(resNumber);
	}
}
