/*
 * Calendar differences: daysBetween rounds any partial day up when the span is not negative, and
 * monthsBetween counts month changes without looking at the day.
 */
package com.bellano.archicad.studserialization;

import java.util.Calendar;

public class DateUtil {
    public static long daysBetween(Calendar start, Calendar end) {
        long delta = end.getTime().getTime() - start.getTime().getTime();
        return delta/(1000*60*60*24) + ((delta>=0 && delta%(1000*60*60*24)!=0)?1:0);
    }

    public static long monthsBetween(Calendar start, Calendar end) {
    	return (end.get(Calendar.YEAR)-start.get(Calendar.YEAR))*12+
    	end.get(Calendar.MONTH)-start.get(Calendar.MONTH);    
    }
}
