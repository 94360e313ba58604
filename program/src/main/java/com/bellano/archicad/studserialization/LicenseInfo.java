package com.bellano.archicad.studserialization;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class LicenseInfo extends SerialBase {
  private SerialNumber serial;

  /**
  * LicenseInfo constructor comment.
  */
  public LicenseInfo(SerialNumber serial) {
    super();
    this.serial = serial;
  }

  public final Calendar getExpiryDate() {
    Calendar son;
    son = (Calendar) baseDate().clone();
    int days = (int) weightedResidue(serial.getValues(), 0);
    if (days == 0) {
      son.add(Calendar.YEAR, 100);
    } else {
      son.add(Calendar.DAY_OF_YEAR, days);
    }
    return son;
  }

  public final boolean isExpired() {
    Calendar currentTime = GregorianCalendar.getInstance();
    Calendar expDate = getExpiryDate();
    expDate.add(Calendar.DAY_OF_YEAR, -2);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    System.out.println("currentTime: " + sdf.format(currentTime.getTime()));
    System.out.println("expDate: " + sdf.format(expDate.getTime()));

    if (currentTime.compareTo(expDate) >= 0) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean verifyChecksum() {
    long[] d = new long[9];
    int i;
    for (i = 0; i < 9; i++) {
      d[i] = weightedResidue(serial.getValues(), i);
    }
    if (weightedResidue(serial.getValues(), 8) == (SerialBase.checksum(d))) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean verifyUserName(String userName) {
    long b = 0x00000002;
    boolean res = ((weightedResidue(serial.getValues(), 5) & b) == b);
    if (res) {
      long cs = weightedResidue(serial.getValues(), 2);
      return cs
        == CrtMath
          .hashStringMod(userName, true, 3001)
          % 3001;
    } else {
      return true;
    }
  }

  public final int getFlags() {
    return (int) weightedResidue(serial.getValues(), 5);
  }

  public final int getLangCode() {
    return (int) weightedResidue(serial.getValues(), 3);
  }

  public final long getRandomSeed() {
    return weightedResidue(serial.getValues(), 1);
  }

  public final long getNonce() {
    return weightedResidue(serial.getValues(), 6);
  }

  public final long getProductCode() {
    return weightedResidue(serial.getValues(), 4);
  }

  public final long getReserved() {
    return weightedResidue(serial.getValues(), 7);
  }
}
