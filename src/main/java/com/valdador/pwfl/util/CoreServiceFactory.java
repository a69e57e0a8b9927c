package com.valdador.pwfl.util;

/** The platform's core services: the name under which some modules reach ServiceFactory's beans. */
public class CoreServiceFactory extends ServiceFactory {
}
