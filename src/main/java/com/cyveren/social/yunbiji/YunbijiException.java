/*
 * Signals failures in this client, carrying a message or a wrapped cause and, when a constructor
 * is given one, a status code that getStatusCode returns.
 */
package com.cyveren.social.yunbiji;

public class YunbijiException extends Exception {
    private static final long serialVersionUID = -2623309261327598087L;
    /**
     * Only the two constructors that take an int overwrite this, and the other three leave it at
     * -1.
     */
    private int statusCode = -1;

    public YunbijiException(Exception e) {
        super(e);
    }

    public YunbijiException(String msg) {
        super(msg);
    }

    public YunbijiException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public YunbijiException(String msg, Exception cause) {
        super(msg, cause);
	}

	public YunbijiException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
		this.statusCode = statusCode;
	}

	/**
     * Return the status code
     *
     * @return the status code, or -1 if none was given
     */
	public int getStatusCode() {
        return statusCode;
    }
}
