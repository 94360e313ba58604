package com.installshield.qjml;

public interface PropertyAccessible {
}
