package com.installshield.util;

public class MD5 {
}
