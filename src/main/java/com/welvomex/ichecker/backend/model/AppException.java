/*
 * Checked exception tagged with an ErrorCodes value, taking its message from a wrapped Throwable,
 * from an ApiException's detailed message, or from a plain string.
 */
package com.welvomex.ichecker.backend.model;

public class AppException extends Exception {

    private ErrorCodes code;

    public AppException(ErrorCodes code, Throwable throwable) {
        super(throwable.getMessage(), throwable);
        this.code = code;
    }
    /**
     * Picked over the Throwable overload only when the argument's static type is ApiException.
     */
    public AppException(ErrorCodes code, ApiException throwable) {
        super(throwable.getDetailedMessage(), throwable);
        this.code = code;
    }
    public AppException(ErrorCodes code,String s) {
        super(s);
        this.code = code;
    }

    public String getDetailedMessage() {
        return getMessage();
    }

    public ErrorCodes getCode() {
        return this.code;
    }

}
