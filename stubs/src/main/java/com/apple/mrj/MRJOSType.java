/*
 * Stand-in for Apple's MRJ toolkit class com.apple.mrj.MRJOSType (a four-character Mac OS type or
 * creator code), which is not to be had here. Holds only the members the project calls; the code
 * is not kept, since the file calls that take it are no-ops here.
 */
package com.apple.mrj;

public class MRJOSType {

    /** A code given as its 32-bit value, e.g. 0x52455020 for 'REP '. */
    public MRJOSType(int code) {
    }
}
