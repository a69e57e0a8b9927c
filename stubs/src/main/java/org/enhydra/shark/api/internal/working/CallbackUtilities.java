/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.working.CallbackUtilities (the engine is not
 * served): what the engine hands its plug-ins when it configures them (the project's plug-in reads nothing of it).
 */
package org.enhydra.shark.api.internal.working;

public class CallbackUtilities {
}
