package com.talrarex.parser.wrapper;

/**
 * Builds the translation key of an XPDL element, e.g. {@code package.<packageId>.process.<processId>.activity.<activityId>}.
 * Start with {@link #forPackage(String)}; each step returns the key of the element below.
 */
public class XpdlKey {

    private final String key;

    private XpdlKey(String key) {
        this.key = key;
    }

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey("package." + packageId);
    }

    public XpdlKey forProcess(String processId) {
        return new XpdlKey(key + ".process." + processId);
    }

    public XpdlKey forActivity(String activityId) {
        return new XpdlKey(key + ".activity." + activityId);
    }

    public XpdlKey forParticipant(String participantId) {
        return new XpdlKey(key + ".participant." + participantId);
    }

    public String getKey() {
        return key;
    }
}
