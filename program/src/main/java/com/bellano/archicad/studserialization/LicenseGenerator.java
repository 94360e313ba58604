package com.bellano.archicad.studserialization;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LicenseGenerator {

  public static void generateTrialLicense(String path, int languageCode)
    throws IOException, NoSuchAlgorithmException {
    writeLicense(path, languageCode, 2);
  }

  public static void generateInitialTrialLicense(String path, int languageCode)
    throws IOException, NoSuchAlgorithmException {
    writeLicense(path, languageCode, 1);
  }

  private static void writeLicense(String path, int languageCode, int type)
    throws IOException, NoSuchAlgorithmException {

    Calendar today;
    today = SerialBase.baseDate();

    if (type == 1) {
      today = SerialBase.baseDate();
    } else if (type == 2) {
      today = GregorianCalendar.getInstance();
      today.add(Calendar.DATE, 30);
    }

    int flags = 11;
    long productCode = -1;
    int silent = 0;

    String productName = "BIMx Trial";
    SerialNumberCreator snc = new SerialNumberCreator(123);

    SerialNumber snfile =
      snc.createSerialNumber(productName.toLowerCase(), today, languageCode, flags, productCode, silent);

    LicenseFileGenerator licensefile =
      new LicenseFileGenerator(snfile, productName, languageCode);
    licensefile.write(path);
  }
}
