package com.bellano.archicad.studserialization;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Random;

public class LicenseFileGenerator {
  private static long[] moduliHeader = { 5807, 2887 };

  private static long[] moduliMachine = { 2543, 9829, 137, 4721 };

  private static long[] moduliDates = { 9000427, 4721, 2347, 24989 };

  private static long[] moduliExpiry = { 8960453, 541 };

  private static long[] moduliIds = { 1163, 998147, 222149 };
  private SerialNumber serial;
  private LicenseInfo license;
  private String productName;
  private static Random random = new Random();
  private int languageCode;

  static {
    CrtMath.modularInverses(moduliHeader);
    CrtMath.modularInverses(moduliMachine);
    CrtMath.modularInverses(moduliDates);
    CrtMath.modularInverses(moduliExpiry);
    CrtMath.modularInverses(moduliIds);
  }

  public LicenseFileGenerator(SerialNumber serial, String productName, int languageCode) {
    this.serial = serial;
    this.productName = productName;
    this.languageCode = languageCode;
  }

  public boolean verifyLangCode() {
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if (license.getLangCode() == 0) {
      return true;
    } else if (license.getLangCode() == languageCode) {
      return true;
    } else {
      return false;
    }
  }

  public boolean hasExpired() {
    if (license == null) {
      license = new LicenseInfo(serial);
    }
    return license.isExpired();
  }

  public boolean verify() {
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if ( ! license.verifyChecksum()) {
      return false;
    }

    if( (license.getFlags() & 2) != 0) {
      if ( ! license.verifyUserName(productName)) {
        return false;
      }
    }

    return true;
  }

  public boolean allowsSilentInstall(){
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if( (license.getFlags() & 4) != 0){   // silent
      return true;
    }
    else return false;
  }

  public boolean isEDU(){
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if(((license.getFlags()&8) == 0)&&((license.getFlags()&16) == 0))  {  // education
      return true;
    } else {
      return false;
    }
  }

  public boolean isTrial(){
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if( (license.getFlags() & 8) != 0){   //trial
      return true;
    } else {
      return false;
    }
  }

  public boolean isCAFE(){
    if (license == null) {
      license = new LicenseInfo(serial);
    }

    if( (license.getFlags() & 16) != 0){   //cafe
      return true;
    } else {
      return false;
    }
  }

  private static void writeLong(long x, OutputStream o) throws IOException {
    int i;

    for (i = 0; i < 8; i++) {
      long part = (x >> (i << 3)) & 255;
      o.write((byte) part);
    }
  }

  private static long byteToSymbol(byte b) {
    if (b == 0) {
      return 257;
    } else {
      return b & 255;
    }
  }

  private void writeEncodedString(OutputStream o, String s) throws IOException {
    byte[] b = s.getBytes("UTF-8");
    byte[] b1 = new byte[b.length + 1];
    int i;

    for (i = 0; i < b.length; i++) {
      b1[i] = (byte) b[i];
    }
    b1[b.length] = 0;

    if (b1.length % 2 != 0) {
      byte[] b2 = new byte[b1.length + 1];
      for (i = 0; i < b1.length; i++) {
        b2[i] = b1[i];
      }
      b2[b1.length] = (byte) random.nextInt();
      // force the number of blocks to be devisible by 2. Unused bytes are randomly set.
      b1 = b2;
    }
    for (i = 0; i < b1.length / 2; i++) {
      long c1 =
        CrtMath.crtCombine(
          moduliHeader,
          new long[] { byteToSymbol(b1[i * 2]), byteToSymbol(b1[i * 2 + 1])});

      byte[] b3 = new byte[3];
      long p1 = c1;
      long p2 = moduliHeader[0] * moduliHeader[1] - 1;

      if (p1 > 16777216 || p2 > 16777216) {
        throw new SerialException("p1 and p2 is too large");
      }

      b3[0] = (byte) (p1 % 256);
      b3[1] = (byte) (p1 / 256 % 256);
      b3[2] = (byte) (p1 / 65536 % 256);
      o.write(b3);
    }
  }

  public void write(String fileName) throws IOException, NoSuchAlgorithmException {
    if ( ! verify()) {
      throw new SerialException("Verify not passed in write");
    }

    OutputStream os = new FileOutputStream(fileName, false);
    MessageDigest md = MessageDigest.getInstance("MD5");
    DigestOutputStream dos = new DigestOutputStream(os, md);

    md.update((byte) 123);

    dos.write(2);

    writeEncodedString(dos, productName);

    if (license == null) {
      license = new LicenseInfo(serial);
    }

    long[] machineModuli = new long[4];

    machineModuli[0] = license.getFlags();
    GetEthernetCardAddress ethernetAddress = new GetEthernetCardAddress();
    byte[] b = ethernetAddress.getAddress();

    if (b == null) {
      b = new byte[16];
      for (int i = 0; i < 16; i++) {
        b[i] = 0;
      }
    }

    // Machine Id
    if((license.getFlags() & 1) != 0) {
      machineModuli[1] = CrtMath.hashBytesMod(b, moduliMachine[1]);
    } else {
      machineModuli[1] = 123;
    }

    // Language code
    machineModuli[2] = license.getLangCode();
    Calendar today = SerialBase.baseDate();
    Calendar expire = license.getExpiryDate();
    machineModuli[3] = (expire.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12
              + expire.get(Calendar.MONTH) - today.get(Calendar.MONTH);

    writeLong(CrtMath.crtCombine(moduliMachine, machineModuli), dos);

    long[] idModuli = new long[3];
    for (GetMachineIdentifiers elek = new GetMachineIdentifiers(); elek.hasNext();) {
      CrtMath el = (CrtMath) elek.next();

      idModuli[1] = CrtMath.hashBytesMod(el.data, moduliIds[1]);
      idModuli[0] = el.type;
      idModuli[2] = license.getRandomSeed();

      writeLong(CrtMath.crtCombine(moduliIds, idModuli), dos);			
    }   
    writeLong(0, dos);

    long[] dateModuli = new long[4];
    dateModuli[0] = license.getRandomSeed();
    dateModuli[1] = CrtMath.hashStringMod(productName, false, 4721);
    dateModuli[2] = license.getProductCode();
    dateModuli[3] = Math.abs(random.nextLong());

    writeLong(CrtMath.crtCombine(moduliDates, dateModuli), dos);
    //expiry key - CRT

    writeLong(random.nextLong(), dos);

    long[] expiryModuli = new long[2];
    expiryModuli[0] = license.getNonce();
    expiryModuli[1]= license.getReserved();

    writeLong(CrtMath.crtCombine(moduliExpiry, expiryModuli), dos);
    writeLong(CrtMath.daysBetween(SerialBase.baseDate(), license.getExpiryDate()), dos);

    writeEncodedString(dos, serial.toString());

    int i;

    for (i = 0; i < 16; i++) {
      b[i] = (byte) (b[i] ^ (byte) 0xAB);
    }

    dos.write(b); // Unencoded part

    dos.flush();
    os.write(md.digest());
    os.close();
  }
}
