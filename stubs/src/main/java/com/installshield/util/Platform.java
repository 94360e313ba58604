package com.installshield.util;

public class Platform {
}
