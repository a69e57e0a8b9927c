/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.assignment.PerformerData (the engine is not
 * served): the performer of an activity as the XPDL names it (package id and participant id or expression).
 */
package org.enhydra.shark.api.internal.assignment;

public class PerformerData {

    public String pkgId;
    public String participantIdOrExpression;

    public PerformerData(String pkgId, String participantIdOrExpression) {
        this.pkgId = pkgId;
        this.participantIdOrExpression = participantIdOrExpression;
    }
}
