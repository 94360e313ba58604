package com.bellano.ishield;

import java.text.Normalizer;

/**
 * Brings file names to one Unicode form before GSFileList compares them. Mac OS X hands out names
 * decomposed ("e" plus a combining accent) while archives hold them composed, so both are turned
 * into the composed form.
 */
public class FileNameNormalizer
{
	public String normalize(String name)
	{
		return Normalizer.normalize(name, Normalizer.Form.NFC);
	}
}
