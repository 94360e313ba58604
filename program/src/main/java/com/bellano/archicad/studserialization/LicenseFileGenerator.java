/*
 * Checks a serial number against a user name and a language code, then writes a binary licence
 * file. write emits a marker byte and the encoded name. Then come CRT-combined 8-byte words:
 * flags, MAC hash, language and expiry months; one word per machine identifier, ended by zero;
 * product, name hash, user count and a random value; seats and extra. After these it writes random
 * filler, the expiry in days, the encoded serial and the masked MAC bytes, and last an MD5 over
 * all of it. Each public check builds serialInfo from the serial if it is still null, so they can
 * be called in any order.
 */
package com.bellano.archicad.studserialization;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class LicenseFileGenerator {
	SerialInfo serialInfo;
	SerialNumber serialNumber;
	String userName;
	/**
	 * The product of these two must stay within 2^24 so a combined pair fits in three bytes;
	 * encodePair checks this.
	 */
	static final long[] smallModuli = new long[] { 0x16af, 0xb47 };
	static final long smallModulusProduct = NumberTheory.product(smallModuli);
	static final long[] smallInverses = ChineseRemainder
			.crtCoefficients(smallModuli);
	static final long[] mainModuli = new long[] { 0x09ef, 0x2665, 0x0089, 0x1271 };
	static final long mainModulusProduct = NumberTheory.product(mainModuli);
	static final long[] mainInverses = ChineseRemainder
			.crtCoefficients(mainModuli);
	static final long[] sumModuli = new long[] { 0x8955eb, 0x1271, 0x092b, 0x619d };
	static final long sumModulusProduct = NumberTheory.product(sumModuli);
	static final long[] sumInverses = ChineseRemainder.crtCoefficients(sumModuli);
	static final long[] tailModuli = new long[] { 0x88b9c5, 0x021d };
	static final long tailModulusProduct = NumberTheory.product(tailModuli);
	static final long[] tailInverses = ChineseRemainder
			.crtCoefficients(tailModuli);
	static final long[] idModuli = new long[] { 0x048b, 0xf3b03, 0x363c5 };
	static final long idModulusProduct = NumberTheory.product(idModuli);
	static final long[] idInverses = ChineseRemainder.crtCoefficients(idModuli);
	/**
	 * A zero byte becomes 257 rather than residue 0. Both small moduli are larger than 257, so
	 * every code keeps its value as a residue.
	 */
	final long zeroByteCode = 257;
	
	long byteCode(byte b) {
		if(b==(byte)0) {
			return zeroByteCode;
		} else return b & 255;
		
	}
	
	/**
	 * The two byte codes are combined into one value below p1·p2 and written as three
	 * little-endian bytes. Example: code 0x0A0B0C gives {0x0C, 0x0B, 0x0A}.
	 */
	byte[] encodePair(byte b1, byte b2) {
		long p1 = smallModuli[0];
		long p2 = smallModuli[1];
		long code = ChineseRemainder.crtCombine(smallModuli, new long[] {
				byteCode(b1), byteCode(b2)
		});
		byte[] out = new byte[3];
		if(p1*p2>(1<<24)) {
			throw new LicenseException("p1 and p2 is too large");
		}
		out[0] = (byte) (code % 256);
		out[1] = (byte) ((code / 256) % 256);
		out[2] = (byte) ((code / 65536) % 256);
		return out;
	}

	/**
	 * The UTF-8 bytes get a zero terminator and, if the count is odd, one random pad byte; each
	 * pair is then written as three bytes. Example: "ab" becomes 3 bytes, padded to 4, written as
	 * 6.
	 */
	void writeString(OutputStream out, String s) throws IOException {
		byte[] hashInput = s.getBytes("UTF-8");
		byte[] b = new byte[hashInput.length + 1];
		for (int i = 0; i < hashInput.length; i++) {
			b[i] = hashInput[i];
		}
		b[hashInput.length] = 0;
		if (b.length % 2 != 0) {
			byte[] nb = new byte[b.length + 1];
			for (int i = 0; i < b.length; i++) {
				nb[i] = b[i];
			}
			nb[b.length] = (byte) random.nextInt();
			b = nb;
		}
		for (int i = 0; i < b.length / 2; i++) {
			out.write(encodePair(b[2 * i], b[2 * i + 1]));
		}
	}
	
	long md5Mod(byte[] data, long m) {
		return ChineseRemainder.md5Mod(data, m);
	}

	/**
	 * Shared and unseeded, so the pad bytes and filler words differ on each run.
	 */
	static Random random = new Random();

	private int langCode;

	public LicenseFileGenerator(SerialNumber serial, String name, int langCode) {
		this.serialNumber = serial;
		this.userName = name;
		this.langCode = langCode;
	}

	/**
	 * Writes little-endian; OutputStream.write(int) keeps only the low byte of each value.
	 */
	void writeLong(long x, OutputStream out) throws IOException {
		for (int i = 0; i < 8; i++) {
			out.write((byte) ((x >> (i * 8)) & 255));
		}
	}
	
	public boolean verifyLangCode() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		
		// any language is ok
		if(serialInfo.getLangCode() == 0) {
			return true;
		}
		
		if(serialInfo.getLangCode() == langCode) {
			return true;
		}
		
		return false;
	}
		
	public boolean verify() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		if (!serialInfo.isChecksumValid())
			return false;
		if ((serialInfo.getFlags() & 2) != 0) {
			if (!serialInfo.verifyNameHash(userName))
				return false;
		}
		return true;
	}
	
	public boolean allowsSilentInstall() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		return (serialInfo.getFlags() & 4) != 0;
	}
	
	public boolean isTrial() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		return (serialInfo.getFlags() & 8) != 0;
	}
	
	public boolean isEDU() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		// EDU means neither the bit-8 trial flag nor the bit-16 flag is set.
		return (serialInfo.getFlags() & 8) == 0 && (serialInfo.getFlags() & 16) == 0;
	}
	
	public boolean isCAFE() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		return (serialInfo.getFlags() & 16) != 0;
	}
	
	public boolean hasExpired() {
		if (serialInfo == null) {
			serialInfo = new SerialInfo(serialNumber);
		}
		return serialInfo.isExpired();
	}
	
	public void write(String file) throws NoSuchAlgorithmException, IOException {
		// Failing checks throw before the output file is opened, so no partial file is left.
		if (!verify() || !verifyLangCode())
			throw new LicenseException("Verify not passed in write");
		  OutputStream fout = new FileOutputStream(file, false);
		  MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		  OutputStream out = new DigestOutputStream(fout, messageDigest);
		  // The byte goes straight into the MessageDigest, so it seeds the final hash without
		  // being written to the file.
		  messageDigest.update((byte) 123);
		
		  boolean netnum_only = false;
		  out.write(netnum_only?1:2);
		  writeString(out, userName);
		  if (serialInfo == null) {
		  	serialInfo = new SerialInfo(serialNumber);
		  }
		
			long[] mainData = new long[4];
			
			mainData[0] = serialInfo.getFlags();
		  byte[] macAddress = new GetEthernetCardAddress().getAddress();
		  // The XOR step near the end reads 16 bytes, so a non-null address needs at least 16 of
		  // them.
		  if (macAddress==null) {
			  // substitute zero bytes when the MAC address is unobtainable
			  macAddress = new byte[16];
			  for(int i=0;i<16;i++) macAddress[i]= (byte) 0;
		  }
	
		  // Flag bit 1 decides whether the licence is tied to the MAC hash; otherwise the fixed
		  // residue 123 is stored.
		  if ((serialInfo.getFlags() & 1) != 0)
		    mainData[1] = md5Mod(macAddress, mainModuli[1]);
		    else
		    mainData[1] = 123;
			      
		  mainData[2] = serialInfo.getLangCode();
		  // crtCombine rejects negative residues, so an expiry before the start date makes write
		  // throw.
		  mainData[3] = DateUtil.monthsBetween(SerialWeights.startDate(),serialInfo.getExpiryDate());
		  writeLong(ChineseRemainder.crtCombine(mainModuli, mainData), out);
		  if(!netnum_only)
		  {
		    GetMachineIdentifiers machineIdentifiers =  new GetMachineIdentifiers();
		    long data2[] = new long[3];
		    while(machineIdentifiers.hasNext()) {
		      CrtMath machid = (CrtMath)machineIdentifiers.next();
		      data2[1] = md5Mod(machid.data, idModuli[1]);
		      data2[0] = machid.type;
		      data2[2] = serialInfo.getProductId();
		      writeLong(ChineseRemainder.crtCombine(idModuli, data2), out);
		    }
		    // A zero word ends the list of identifier words.
		    writeLong(0, out);
		  }
		  long[] sumData = new long[4];
		  sumData[0] = serialInfo.getProductId();
		  sumData[1] = ChineseRemainder.hashStringMod(userName, false, sumModuli[1]);
		  sumData[2] = serialInfo.getUserCount();
		  // Random filler kept modulo the last sum modulus, so the word changes from run to run.
		  sumData[3] = Math.abs(random.nextLong());
		  writeLong(ChineseRemainder.crtCombine(sumModuli, sumData), out);
		  
		  writeLong(random.nextLong(), out);
		  
		  long[] tailData = new long[2];
		  tailData[0] = serialInfo.getSeats();
		  tailData[1] = serialInfo.getExtra();
		  writeLong(ChineseRemainder.crtCombine(tailModuli, tailData), out);
		  writeLong(DateUtil.daysBetween(SerialWeights.startDate(),serialInfo.getExpiryDate()), out);
		  writeString(out, serialNumber.toString());
		  for(int i=0;i<16;i++) macAddress[i] = (byte) (macAddress[i] ^ (byte) 171);//do an XOR all bytes with 0xAB
		  																			//for deobfuscation, XOR with 0xAB again
		  out.write(macAddress);
		  
		  // Flushing through the digest stream makes the hash cover every byte. The digest itself
		  // goes to fout directly so that it is not hashed too.
		  out.flush();
		  fout.write(messageDigest.digest());
		  fout.close();
	}

}
