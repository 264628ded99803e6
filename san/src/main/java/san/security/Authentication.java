/*
 * Loads user accounts, roles, resource profiles and per-role access rules from an XML security
 * table into in-memory maps, and answers login, user-existence and role lookups from them. The
 * private constructor, reached through getInstance, first parses the file into a DOM and then
 * builds the maps in a fixed order: users, then resource profiles, then roles. Roles come last
 * because each one links to users that already exist and looks up its profile. Every role shares
 * the single usersTable map, and each user holds the roles it was linked to, so links run both
 * ways. Permission checks run on RoleData, going from an exact entry to a type wildcard and then a
 * global wildcard.
 */
package san.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class Authentication {

    /**
     * One account from the table; logged becomes true on a correct password, and nothing in this
     * class sets it back to false.
     */
    private class UserData {
        String username;
        String password;
        HashMap<String, RoleData> rolesTable = new HashMap<String, RoleData>();
        boolean logged = false;

        public UserData(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public boolean isLogged() {
            return logged;
        }

        public void logUser() {
            logged = true;
        }

        /**
         * Keyed by role name; a second role with the same name leaves the first link in place.
         */
        public void addUserToRole(RoleData role) {
            if (!rolesTable.containsKey(role.getRoleName())) {
                rolesTable.put(role.getRoleName(), role);
            }
        }

        public HashMap<String, RoleData> getUserRoles() {
            return rolesTable;
        }
    }

    /**
     * One access rule made of a name, a type and an allow value; only the allow values permit and
     * forbidden decide anything in isPermittedTest.
     */
    public class AccessData {
        String name;
        String type;
        String allow;

        public AccessData(String name, String type, String allow) {
            this.name = name;
            this.type = type;
            this.allow = allow;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getAllow() {
            return allow;
        }
    }

    /**
     * A named priority profile that roles reference by name through ResourcesData.
     */
    public class ResourceProfile {
        String name;
        int priority;

        public ResourceProfile(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * users is the shared table of all accounts, while usersInRole holds only those linked to this
     * role; permissions is keyed by name concatenated with type.
     */
    public class RoleData {
        String rolename;
        HashMap<String, UserData> users;
        HashMap<String, UserData> usersInRole = new HashMap<String, UserData>();
        HashMap<String, AccessData> permissions = new HashMap<String, AccessData>();
        ResourceProfile resourceProfile;

        public RoleData(String rolename, HashMap<String, UserData> users, ResourceProfile resourceProfile) {
            this.rolename = rolename;
            this.users = users;
            this.resourceProfile = resourceProfile;
        }

        /**
         * Unknown usernames are ignored, so a role can hold only accounts present in the shared
         * table.
         */
        public void addUser(String username) {
            if (this.users != null && this.users.containsKey(username)) {
                usersInRole.put(username, this.users.get(username));
            }
        }

        /**
         * Requires the user to still be in the shared table as well as linked to this role.
         */
        public boolean isUserInRole(String username) {
            if (this.users != null && this.users.containsKey(username)) {
                return usersInRole.containsKey(username);
            }
            return false;
        }

        public String getRoleName() {
            return rolename;
        }

        public void addAccess(AccessData accessData) {
            // The key is name followed directly by type: name run with type method gives
            // runmethod, which is exactly what isMethodPermitted builds from a method name.
            permissions.put(accessData.getName() + accessData.type, accessData);
        }

        public boolean isMethodPermitted(String methodName) {
            return isPermitted(methodName + "method");
        }

        public boolean isProgramPermitted(String programName) {
            return isPermitted(programName + "program");
        }

        /**
         * Resolves in three steps, most specific first: the exact key, then *program or *method
         * chosen by suffix, then **, which is the key for name * with type *. The first rule that
         * says permit or forbidden wins, and with none the answer is true. Example: with only
         * runmethod forbidden and ** permit, isMethodPermitted(run) is false and
         * isMethodPermitted(stop) is true through **.
         */
        private boolean isPermitted(String name) {
            Boolean result = isPermittedTest(name);
            if (result != null) {
                return result;
            }

            if (name.endsWith("program")) {
                name = "*program";
            } else if (name.endsWith("method")) {
                name = "*method";
            }

            result = isPermittedTest(name);
            if (result != null) {
                return result;
            }

            result = isPermittedTest("**");
            if (result != null) {
                return result;
            }
            return true;
        }

        /**
         * Returns null rather than false when there is no entry, or when its allow value is
         * neither permit nor forbidden, so that isPermitted moves on to the next level.
         */
        private Boolean isPermittedTest(String name) {
            if (permissions.containsKey(name)) {
                AccessData data = permissions.get(name);
                if (data.getAllow().equals("permit")) {
                    return true;
                } else if (data.getAllow().equals("forbidden")) {
                    return false;
                }
            }
            return null;
        }
    }

    /**
     * Holds the global limits read from the resourceProfiles element plus the profiles by name;
     * getResourceProfile returns null for an unknown name, and RoleData then stores that null as
     * its profile.
     */
    public class ResourcesData {
        int maxCapsules = 0;
        int maxActiveCodes = 0;
        HashMap<String, ResourceProfile> resourceProfiles = new HashMap<String, ResourceProfile>();

        public ResourcesData(int maxCapsules, int maxActiveCodes) {
            this.maxCapsules = maxCapsules;
            this.maxActiveCodes = maxActiveCodes;
        }

        public void addResourceProfile(ResourceProfile profile) {
            // The first profile with a given name wins; later duplicates are dropped.
            if (!resourceProfiles.containsKey(profile.getName())) {
                resourceProfiles.put(profile.getName(), profile);
            }
        }

        public ResourceProfile getResourceProfile(String name) {
            return resourceProfiles.get(name);
        }

        public int getMaxCapsules() {
            return maxCapsules;
        }

        public int getMaxActiveCodes() {
            return maxActiveCodes;
        }
    }

    private static Authentication instance = null;
    private final static String SecurityTableFilename = "conf/SecurityTable.xml";

    /**
     * Stays null when the file is skipped or fails to parse; isInitSucefully reports exactly this.
     */
    Document document = null;
    HashMap<String, UserData> usersTable = new HashMap<String, UserData>();
    HashMap<String, RoleData> rolesTable = new HashMap<String, RoleData>();
    ResourcesData resourcesData;

    /**
     * Parsing must follow loading, because parseFile reads the DOM that loadFile sets.
     */
    private Authentication() {
        loadFile();
        parseFile();
    }

    /**
     * The first call builds the tables and later calls reuse them, so the file is not read again.
     */
    public static Authentication getInstance() {
        if (instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    private void loadFile() {
        // With security disabled no file is read, and document stays null.
        if (SecurityMonitor.isSecurityDisabled()) return;

        DocumentBuilderFactory dbf
                = DocumentBuilderFactory.newInstance();

        DocumentBuilder db = null;
        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            db = dbf.newDocumentBuilder();
            try {
                document = db.parse(SecurityTableFilename);
            } catch (SAXException ex) {
                // Read and parse errors are logged under SecurityMonitor's logger name and
                // swallowed, leaving document null.
                Logger.getLogger(SecurityMonitor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(SecurityMonitor.class.getName()).log(Level.SEVERE, null, ex);
            }
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(SecurityMonitor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void parseFile() {
        // a table that could not be read leaves no user and no role
        if (SecurityMonitor.isSecurityDisabled() || !isInitSucefully()) return;
        // Order matters: createRoleTable links users from usersTable and looks up profiles in
        // resourcesData, and both of these are built by the two calls before it.
        createUserTable();
        loadResourceProfiles();
        createRoleTable();
    }

    private void createUserTable() {
        // Clearing first lets a second call rebuild the table instead of merging into it.
        usersTable.clear();
        Element rootElement = document.getDocumentElement();
        // getElementsByTagName searches all descendants in document order, so this takes the first
        // users element anywhere under the root; if there is none, item(0) is null and the call on
        // it throws.
        NodeList users = ((Element) rootElement.getElementsByTagName("users").item(0)).getElementsByTagName("user");

        for (int i = 0; i < users.getLength(); i++) {
            Element user = (Element) users.item(i);
            String login = user.getAttribute("login");
            String password = user.getAttribute("password");
            // A repeated login replaces the earlier entry, so the last password listed wins.
            usersTable.put(login, new UserData(login, password));
        }
    }

    private void createRoleTable() {
        rolesTable.clear();

        Element rootElement = document.getDocumentElement();
        NodeList roles = ((Element) rootElement.getElementsByTagName("roles").item(0)).getElementsByTagName("role");

        for (int i = 0; i < roles.getLength(); i++) {
            Element role = (Element) roles.item(i);
            String roleName = role.getAttribute("name");
            String resourceProfileName = role.getAttribute("resourceProfile");
            // resourcesData must already exist; an unknown profile name gives the role a null
            // profile.
            RoleData roleData = new RoleData(roleName, usersTable, resourcesData.getResourceProfile(resourceProfileName));
            loadPermissionsForRole(role, roleData);
            loadUsersForRole(role, roleData);
            // A repeated role name replaces the earlier role in this map, but users linked to the
            // earlier role keep that link, since addUserToRole skips names already held.
            rolesTable.put(roleName, roleData);
        }
    }

    private void loadResourceProfiles() {
        Element rootElement = document.getDocumentElement();
        Element resourceProfilesElement = (Element) rootElement.getElementsByTagName("resourceProfiles").item(0);
        NodeList profiles = resourceProfilesElement.getElementsByTagName("profile");
        // Both limits must be decimal integers, or Integer.parseInt throws and construction fails.
        int maxCapsules = Integer.parseInt(resourceProfilesElement.getAttribute("maxCapsules"));
        int maxActiveCodes = Integer.parseInt(resourceProfilesElement.getAttribute("maxActiveCodes"));

        resourcesData = new ResourcesData(maxCapsules, maxActiveCodes);

        for (int i = 0; i < profiles.getLength(); i++) {
            Element profileElement = (Element) profiles.item(i);
            String name = profileElement.getAttribute("name");
            int priority = Integer.parseInt(profileElement.getAttribute("priority"));
            ResourceProfile profile = new ResourceProfile(name, priority);
            resourcesData.addResourceProfile(profile);
        }
    }

    private void loadPermissionsForRole(Element role, RoleData roleData) {
        // Every access element under any permissions element of this role is added; a later rule
        // with the same name and type replaces the earlier one.
        NodeList permissions = role.getElementsByTagName("permissions");
        for (int i = 0; i < permissions.getLength(); i++) {
            Element permissionsNode = (Element) permissions.item(i);
            NodeList permissionElements = permissionsNode.getElementsByTagName("access");
            for (int t = 0; t < permissionElements.getLength(); t++) {
                Element permission = (Element) permissionElements.item(t);
                String permissionType = permission.getAttribute("type");
                String permissionName = permission.getAttribute("name");
                String permissionAllow = permission.getAttribute("allow");
                AccessData accessData = new AccessData(permissionName, permissionType, permissionAllow);
                roleData.addAccess(accessData);
            }
        }
    }

    private void loadUsersForRole(Element role, RoleData roleData) {
        NodeList users = role.getElementsByTagName("users");
        for (int i = 0; i < users.getLength(); i++) {
            Element usersNode = (Element) users.item(i);
            NodeList usersElements = usersNode.getElementsByTagName("user");
            for (int t = 0; t < usersElements.getLength(); t++) {
                Element user = (Element) usersElements.item(t);
                String username = user.getAttribute("login");
                // Logins absent from the top-level users list are skipped, so a role is linked
                // only to known accounts.
                if (isUserValid(username)) {
                    roleData.addUser(username);
                    usersTable.get(username).addUserToRole(roleData);
                }
            }
        }
    }

    public boolean isInitSucefully() {
        return document != null;
    }

    /**
     * Compares the stored password using equals, so a null password does not match and an unknown
     * name returns false; on success the account is marked as logged.
     */
    public boolean Authenticate(String username, String password) {
        if (usersTable.containsKey(username)) {
            UserData data = usersTable.get(username);
            if (data.getPassword().equals(password)) {
                data.logUser();
                return data.isLogged();
            }
            return false;
        }
        return false;
    }

    public boolean isUserValid(String username) {
        return usersTable.containsKey(username);
    }

    /**
     * The user must exist, because for an unknown name get returns null; canUserUse checks
     * isUserValid before calling this.
     */
    public HashMap<String, RoleData> getUserRoles(String username) {
        return usersTable.get(username).getUserRoles();
    }
}
