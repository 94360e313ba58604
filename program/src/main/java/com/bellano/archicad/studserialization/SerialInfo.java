/*
 * Reads licence fields from a serial: each getter returns weightedDigit at a fixed index. The
 * indexes are 0 expiry days, 1 product, 2 name hash, 3 language, 4 user count, 5 flags, 6 seats, 7
 * extra and 8 checksum. Nothing is cached; every call decodes again from the serial's values.
 */
package com.bellano.archicad.studserialization;

import java.util.Calendar;

public class SerialInfo extends SerialWeights {

    SerialNumber serial;
    
    public SerialInfo(SerialNumber serial) {
        this.serial = serial;
    }
    
    public Calendar getExpiryDate() {
        Calendar c = (Calendar) startDate().clone();
        // Days are counted from startDate; zero means no limit.
        int days = (int) weightedDigit(serial.getValues(), 0);
        if(days==0) {
            //This is unlimited date, so I set the end date 100 years later
            c.add(Calendar.YEAR,100);
        } else {
            c.add(Calendar.DAY_OF_YEAR,days);
        }
        return c;
    }

    public boolean isExpired() {
        // The licence counts as expired two days before its expiry date.
        Calendar c = getExpiryDate();
        c.add(Calendar.DAY_OF_YEAR, -2);
        // True once now is at or past two days before expiry.
        return Calendar.getInstance().compareTo(c) >= 0;
    }

    public boolean isChecksumValid() {
        long[] datums = new long[9];
        for(int i = 0; i<9; i++) {
            datums[i] = weightedDigit(serial.getValues(), i);
        }
        // checksum skips index 8, so field 8 goes into datums but does not change the sum it is
        // compared with.
        return weightedDigit(serial.getValues(), 8) == checksum(datums);
    }

    public boolean verifyNameHash(String name) {
        if(hasFlag(2)) {
            long result;
            // The name is lowercased before hashing, so the match ignores case.
            result = ChineseRemainder.hashStringMod(name, true, primes[2]) % primes[2];
            return weightedDigit(serial.getValues(), 2) == result;
        } else {
            return true;
        }
    }

    public boolean hasFlag(int flags) {
        // Every requested bit must be set, not just any one of them.
        return (weightedDigit(serial.getValues(), 5) & flags) == flags; 
    }
    
    public final int getFlags() {
        return (int) weightedDigit(serial.getValues(), 5);
    }
    
    public final int getLangCode() {
        return (int) weightedDigit(serial.getValues(), 3);
    }
    
    public final long getProductId() {
    	return weightedDigit(serial.getValues(), 1);
    }
    
    public final long getSeats() {
    	return weightedDigit(serial.getValues(), 6);
    }
    
    public final long getUserCount() {
    	return weightedDigit(serial.getValues(), 4);
    }
    
    public final long getExtra() {
    	return weightedDigit(serial.getValues(), 7);
    }

}
