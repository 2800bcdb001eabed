/*
 * Represents a three-part numeric version and orders versions by major, then minor, then patch.
 * newVersion parses dotted text into a version, returning null for null, empty or unparseable
 * input, and toString writes it back as major.minor.patch.
 */
package com.zenvavo.data;

import androidx.annotation.NonNull;

import com.zenvavo.util.Util;

import java.util.Locale;

public class Version implements Comparable<Version> {
    private final long major;
    private final long minor;
    private final long patch;

    public Version(long major, long minor, long patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public int compareTo(Version other) {
        int result = Long.compare(major, other.major);
        if (result != 0) {
            return result;
        }
        result = Long.compare(minor, other.minor);
        if (result != 0) {
            return result;
        }
        return Long.compare(patch, other.patch);
    }

    public static Version newVersion(String rawVersion) {
        if (Util.nullOrEmpty(rawVersion)) {
            return null;
        }
        try {
            // split takes a regex, so the dot is escaped. "2.5" gives 2, 5, 0, and parts after the
            // third are ignored.
            String[] numbers = rawVersion.split("\\.");
            long major = numbers.length > 0 ? Long.parseLong(numbers[0]) : 0;
            long minor = numbers.length > 1 ? Long.parseLong(numbers[1]) : 0;
            long patch = numbers.length > 2 ? Long.parseLong(numbers[2]) : 0;
            return new Version(major, minor, patch);
        } catch (Exception ignored) {
            return null;
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Formatting follows the default locale, which decides the digit characters used.
        return String.format(Locale.getDefault(), "%d.%d.%d", major, minor, patch);
    }
}
