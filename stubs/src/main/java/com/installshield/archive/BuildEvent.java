package com.installshield.archive;

public class BuildEvent {
}
