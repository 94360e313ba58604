package com.installshield.product;

/**
 * Stand-in for the installer framework's failure of a product action: a code, an event type
 * ("err", "wrn", ...) and a message, or the exception that caused it.
 */
public class ProductException extends Exception {

    private final int code;
    private final String type;

    public ProductException(int code, String type, String message) {
        super(message);
        this.code = code;
        this.type = type;
    }

    public ProductException(int code, String message) {
        this(code, "err", message);
    }

    public ProductException(Throwable cause) {
        super(cause.toString(), cause);
        this.code = 0;
        this.type = "err";
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
