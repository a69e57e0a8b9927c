package com.valdador.pwfl.administration.user.exception;

/** No group of the given name. */
public class GroupNotFoundException extends Exception {
}
