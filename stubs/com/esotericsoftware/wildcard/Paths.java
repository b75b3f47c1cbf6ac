// Replacement for the wildcard library's Paths (not served here): glob below a root. See README.md.
package com.esotericsoftware.wildcard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Paths found below a root whose relative path ('/'-separated) matches a glob: '*' and '?' stay
 * within one folder, '**' crosses folders.
 */
public class Paths {
    private final List<File> files = new ArrayList<>();

    public Paths globIgnoreCase(String root, String pattern) {
        File rootDir = new File(root);
        if (rootDir.isDirectory()) {
            // Without '**' a match lies no deeper than the pattern's own folder count.
            int depth = pattern.contains("**") ? Integer.MAX_VALUE : pattern.split("/").length;
            walk(rootDir, "", toRegex(pattern), depth);
        }
        return this;
    }

    public Paths dirsOnly() {
        Paths dirs = new Paths();
        for (File file : files) {
            if (file.isDirectory()) {
                dirs.files.add(file);
            }
        }
        return dirs;
    }

    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    private void walk(File dir, String relative, Pattern pattern, int depth) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String path = relative + child.getName();
            if (pattern.matcher(path.toLowerCase(Locale.ROOT)).matches()) {
                files.add(child);
            }
            if (child.isDirectory() && depth > 1) {
                walk(child, path + "/", pattern, depth - 1);
            }
        }
    }

    /**
     * A leading '!' is matched as a plain character here, while the wildcard library reads it as
     * excluding the paths it matches; this stub also takes only one pattern per call.
     */
    private static Pattern toRegex(String glob) {
        StringBuilder regex = new StringBuilder();
        String lower = glob.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '*' && i + 1 < lower.length() && lower.charAt(i + 1) == '*') {
                regex.append(".*");
                i++;
            } else if (c == '*') {
                regex.append("[^/]*");
            } else if (c == '?') {
                regex.append("[^/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString());
    }
}
