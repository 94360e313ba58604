package com.installshield.archive;

public class ArchiveBuilderSupport {
}
