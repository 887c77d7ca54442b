/*
 * Represents a license check result as an integer code, with shared instances for six failure
 * outcomes coded -1 through -6.
 */
package com.quaterio.license;

/**
 * This class stores validity of license.
 */
public class Validity {

    /**
     * The failure codes are negative; the constructor accepts any int, so other codes come only
     * from callers.
     */
    public static final int NO_APPROPRIATE_LICENSE_VALUE = -1;
    public static final int LICENSE_EXPIRED_VALUE = -2;
    public static final int INCORRECT_HARDWAREKEY_VALUE = -3;
    public static final int INVALID_FILE_VALUE = -4;
    public static final int NO_LICENSE_VALUE = -5;
    public static final int NO_APPROPRIATE_VERSION_VALUE = -6;

    /**
     * Validity does not override equals, so two instances with the same code are equal only when
     * compared through getCode.
     */
    public static final Validity NO_APPROPRIATE_LICENSE = new Validity(
            NO_APPROPRIATE_LICENSE_VALUE);
    public static final Validity LICENSE_EXPIRED = new Validity(
            LICENSE_EXPIRED_VALUE);
    public static final Validity INCORRECT_HARDWAREKEY = new Validity(
            INCORRECT_HARDWAREKEY_VALUE);
    public static final Validity INVALID_FILE = new Validity(
            INVALID_FILE_VALUE);
    public static final Validity NO_LICENSE = new Validity(
            NO_LICENSE_VALUE);
    public static final Validity NO_APPROPRIATE_VERSION = new Validity(
            NO_APPROPRIATE_VERSION_VALUE);

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private int code;

    public Validity(int code) {
        this.code = code;
    }

    /**
     * Gets the validity code.
     * 
     * @return Returns the code.
     */
    public int getCode() {
        return code;
    }

}
