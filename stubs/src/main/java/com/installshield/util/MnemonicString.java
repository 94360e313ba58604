package com.installshield.util;

public class MnemonicString {
}
