/*
 * Per-thread holder of the request's user: bind stores a fresh context in the ThreadLocal, current
 * returns it or null, isActive tests for one, and unbind removes it so a pooled thread carries no
 * user into its next task.
 */
package com.valdador.pwfl.administration.user;

/** The user logged in for the request that the current thread serves. */
public class UserContext {

    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<UserContext>();

    private final User user;

    private UserContext(User user) {
        this.user = user;
    }

    public static void bind(User user) {
        CURRENT.set(new UserContext(user));
    }

    public static void unbind() {
        CURRENT.remove();
    }

    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    public static UserContext current() {
        return CURRENT.get();
    }

    public User getUser() {
        return user;
    }
}
