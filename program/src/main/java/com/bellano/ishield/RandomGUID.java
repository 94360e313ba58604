package com.bellano.ishield;

import java.util.Random;
import java.util.UUID;

/**
 * A random GUID (version 4), as text in the usual 8-4-4-4-12 form of upper-case hex digits, e.g.
 * "3F2504E0-4F89-41D3-9A0C-0305E82C3301".
 */
public class RandomGUID
{
	private static Random s_random = new Random();

	private String m_guid;

	/**
	 * secure takes the bits from SecureRandom, so the GUID cannot be guessed from earlier ones;
	 * otherwise the faster java.util.Random is used.
	 */
	public RandomGUID( boolean secure )
	{
		UUID uuid;
		if( secure )
			uuid = UUID.randomUUID();
		else
			// Version 4 in the third group and the standard variant in the fourth, as a secure one has.
			uuid = new UUID( ( s_random.nextLong() & ~0xF000L ) | 0x4000L,
							 ( s_random.nextLong() & 0x3FFFFFFFFFFFFFFFL ) | 0x8000000000000000L );
		m_guid = uuid.toString().toUpperCase();
	}

	public String toString()
	{
		return m_guid;
	}
}
