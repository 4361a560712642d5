/*
 * Shared static fields. The pattern captures an all-digit second whitespace-separated field, such
 * as 1234 from "root 1234 S".
 */
package app.root.constants;

import java.util.regex.Pattern;

public class RootConstants {
    protected static String outputBuffer = "";
    protected static Pattern numberPattern = Pattern.compile("^\\S+\\s+([0-9]+).*$");
    protected static boolean isInitialized = false;
}
