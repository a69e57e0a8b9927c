package com.valdador.pwfl.util.exception;

/** A service could not do what it was asked. */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
