/*
 * Front door for security checks: login, user existence, and whether a user may use a named method
 * or program. It delegates to the Authentication and ResourceMonitor singletons that its first
 * getInstance call creates. Each check first asks isSecurityDisabled. With SecurityDisabled set to
 * true, every check returns true without consulting Authentication.
 */
package san.security;

import java.util.Collection;

public class SecurityMonitor {

    public final static String NoPermissionError = "You have no permission for this!";
    public final static String AnonymousUser = "anonymous";

    private static final boolean SecurityDisabled = true;

    public static enum UseType {
        Method, Program
    }

    private static SecurityMonitor instance = null;
    private static Authentication authenticationInstance;
    private static ResourceMonitor resourceMonitorInstance;

    private SecurityMonitor() {
        authenticationInstance = Authentication.getInstance();
        resourceMonitorInstance = ResourceMonitor.getInstance();
    }

    public static SecurityMonitor getInstance() {
        if (instance == null) {
            instance = new SecurityMonitor();
        }
        return instance;
    }

    public static boolean isSecurityDisabled() {
        return SecurityDisabled;
    }

    // false - login nie powiodl sie, true - powiodl sie.
    public boolean log(String username, String password) {
        if (isSecurityDisabled()) return true;

        return authenticationInstance.Authenticate(username, password);
    }

    public boolean isUserValid(String username) {
        if (isSecurityDisabled()) return true;

        return authenticationInstance.isUserValid(username);
    }

    public boolean canUserUseCurrentMethod(String username) {
        // Only the bare method name is checked, so methods with the same name in different classes
        // share one rule.
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // index 2 is the method that called this one
        String methodName = elements[2].getMethodName();
        return canUserUse(username, methodName, UseType.Method);
    }

    public boolean canUserUse(String username, String name, UseType type) {
        if (isSecurityDisabled()) return true;

        if (authenticationInstance.isUserValid(username)) {
            Collection<Authentication.RoleData> roles =
                    authenticationInstance.getUserRoles(username).values();

            // Results are ORed across roles, so one permitting role is enough, and a user with no
            // roles gets false. A role with no matching permit or forbidden rule answers true, so
            // such a role permits.
            boolean permitted = false;

            for (Authentication.RoleData role : roles) {
                if (type == UseType.Method) {
                    permitted |= role.isMethodPermitted(name);
                } else if (type == UseType.Program) {
                    permitted |= role.isProgramPermitted(name);
                }
            }
            return permitted;
        }
        return false;
    }
}
