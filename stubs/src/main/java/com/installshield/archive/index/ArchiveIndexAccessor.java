package com.installshield.archive.index;

public class ArchiveIndexAccessor {
}
