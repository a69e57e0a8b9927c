/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.AdminInterface (the engine is not served):
 * the engine's administration handles. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfservice;

public class AdminInterface {

    public ExecutionAdministration getExecutionAdministration() {
        return new ExecutionAdministration();
    }

    public AdminMisc getAdminMisc() {
        return new AdminMisc();
    }

    public UserGroupAdministration getUserGroupAdministration() {
        return new UserGroupAdministration();
    }
}
