/*
 * Builds the command line that runs a component's executable from its install location, and turns
 * names into underscore-safe strings. On Windows the executable gets ".exe" and both paths are
 * quoted; on other systems any ".exe" is cut off and nothing is quoted.
 */
package com.tibco.pof.admindomain.impl.rb;

public class MachineUtil {

    static final String ADAPTER_INSTALL = "install";
    static final String ADAPTER_UNINSTALL = "unInstall";
    static final String ADAPTER_SCRIPT = "script";
    
    /**
     * The ".exe" check looks anywhere in the string, so on other systems "tool.exe.sh" is cut to
     * "tool", and on Windows "tool" becomes "tool.exe".
     */
    public static String generateCommandByOS(String command, boolean isWindows) {
        if (isWindows) {
            if (command.indexOf(".exe") == -1) {
                command += ".exe";
            }
        } else {
            int index = command.indexOf(".exe");
            if (index != -1) {
                command = command.substring(0, index);
            }
        }
        return command;
    }

    /**
     * For example, install "C:/app", command "adm", props "adm", Windows gives
     * "C:/app/bin/adm.exe" in quotes, then " --update --propFile ", then "C:/app/bin/adm.tra" in
     * quotes.
     */
    public static String generateCommandForComponent(String action, String command, String installLocation, String propFileName, boolean isWindows) {
        command = generateCommandByOS(command, isWindows);

        StringBuffer sb = new StringBuffer();
        if (isWindows) {
            sb.append("\"");
        }
        sb.append(installLocation).append("/bin/").append(command);
        if (isWindows) {
            sb.append("\"");
        }

        // Matching is case-sensitive; any other action adds no mode flag, but the property-file
        // option is still appended.
        if (action.equals(ADAPTER_INSTALL)) {
            sb.append(" --update");
        } else if (action.equals(ADAPTER_UNINSTALL)) {
            sb.append(" --uninstall");
        } else if (action.equals(ADAPTER_SCRIPT)) {
            sb.append(" --run");
        }

        sb.append(" --propFile ");
        if (isWindows) {
            sb.append("\"");
        }
        sb.append(installLocation).append("/bin/").append(propFileName).append(".tra");
        if (isWindows) {
            sb.append("\"");
        }

        return sb.toString();
    }

    static String generateValidPrefix(String name) {
        // Replaces spaces, slashes, backslashes and dots with "_" and "~" with "-".
        return name.replace(' ', '_').replace('~', '-').replace('/', '_').replace('\\', '_').replace('.', '_');
    }
    
    static String replaceNonFileCharacters(String name) {
        // Same as generateValidPrefix except that "!" also becomes "-".
        return name.replace(' ', '_').replace('!', '-').replace('~', '-').replace('/', '_').replace('\\', '_').replace('.', '_');
    }
}
