package com.bellano.ishield;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.UUID;

/**
 * A time-based GUID (version 1) that carries this machine's network card address in its last
 * group, in the same text form as RandomGUID.
 */
public class MacAddressGUID
{
	/** 100-nanosecond intervals from the GUID epoch, 15 October 1582, to 1 January 1970. */
	private static final long GUID_EPOCH_OFFSET = 0x01B21DD213814000L;

	/**
	 * Returns "" when the machine has no network card with a hardware address.
	 */
	public String getMacAddressGUID()
	{
		byte[] address = getMacAddress();
		if( address == null )
			return "";

		long time = System.currentTimeMillis() * 10000 + GUID_EPOCH_OFFSET;
		// time low, time mid, then version 1 with time high
		long mostSigBits = ( time << 32 ) | ( ( time & 0xFFFF00000000L ) >>> 16 ) | 0x1000L | ( ( time >>> 48 ) & 0x0FFFL );

		long node = 0;
		for( int i = 0; i < address.length; i++ )
			node = ( node << 8 ) | ( address[ i ] & 0xFF );
		// A random clock sequence keeps GUIDs made within the same clock tick apart.
		long clockSequence = new SecureRandom().nextInt( 0x4000 );
		long leastSigBits = 0x8000000000000000L | ( clockSequence << 48 ) | node;

		return new UUID( mostSigBits, leastSigBits ).toString().toUpperCase();
	}

	/**
	 * The 6-byte hardware address of the first network card that is not the loopback one, or null.
	 */
	private static byte[] getMacAddress()
	{
		try
		{
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while( interfaces != null && interfaces.hasMoreElements() )
			{
				NetworkInterface networkInterface = (NetworkInterface)interfaces.nextElement();
				if( networkInterface.isLoopback() )
					continue;
				byte[] address = networkInterface.getHardwareAddress();
				if( address != null && address.length == 6 )
					return address;
			}
		}
		catch( SocketException sex )
		{
		}
		return null;
	}
}
