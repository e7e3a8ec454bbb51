/*
 * Defines a log4j-style level with a name and an integer severity, and keeps every constructed
 * level in one static map keyed by exact name. The eight standard levels register themselves as
 * static constants, and custom levels are added through forName or addCustomLevels. Name lookups
 * trim and upper-case the input, while integer lookups scan the map. The constructor rejects a
 * duplicate name, so each name maps to one instance; the helper methods bridge to log4j's own
 * Level by name.
 */
package com.braterio.logfaces.server.log4j;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LfsLevel implements Comparable<LfsLevel>, Serializable {
    private static final long serialVersionUID = 1581082L;
    // must be initialized before the level constants below register themselves
    private static final ConcurrentMap<String, LfsLevel> LEVELS = new ConcurrentHashMap<>();
    public static final LfsLevel OFF = new LfsLevel("OFF", Integer.MAX_VALUE);
    public static final LfsLevel FATAL = new LfsLevel("FATAL", 50000);
    public static final LfsLevel ERROR = new LfsLevel("ERROR", 40000);
    public static final LfsLevel WARN = new LfsLevel("WARN", 30000);
    public static final LfsLevel INFO = new LfsLevel("INFO", 20000);
    public static final LfsLevel DEBUG = new LfsLevel("DEBUG", 10000);
    public static final LfsLevel TRACE = new LfsLevel("TRACE", 5000);
    public static final LfsLevel ALL = new LfsLevel("ALL", Integer.MIN_VALUE);
    /**
     * These repeat the constants' severities as compile-time values, which can be used in switch
     * cases.
     */
    public static final int OFF_INT = Integer.MAX_VALUE;
    public static final int FATAL_INT = 50000;
    public static final int ERROR_INT = 40000;
    public static final int WARN_INT = 30000;
    public static final int INFO_INT = 20000;
    public static final int DEBUG_INT = 10000;
    public static final int TRACE_INT = 5000;
    public static final int ALL_INT = Integer.MIN_VALUE;
    private final String name;
    private final int intLevel;

    /**
     * putIfAbsent makes registration atomic, so when two threads race to create the same name only
     * one succeeds and the other gets IllegalStateException.
     */
    private LfsLevel(String name, int intValue) {
        if (name != null && !name.isEmpty()) {
            this.name = name;
            this.intLevel = intValue;
            if (LEVELS.putIfAbsent(name, this) != null) {
                throw new IllegalStateException("Level " + name + " has already been defined.");
            }
        } else {
            throw new IllegalArgumentException("Illegal null or empty Level name.");
        }
    }

    @Override
    public int compareTo(LfsLevel other) {
        // Orders by severity alone: ERROR (40000) is greater than WARN (30000), and two
        // differently named levels with equal severity compare as 0.
        return this.intLevel < other.intLevel ? -1 : (this.intLevel > other.intLevel ? 1 : 0);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public int intLevel() {
        return intLevel;
    }

    public String name() {
        return this.name;
    }

    /**
     * Returns {@code true} if this Level is a custom, non-standard level.
     *
     * @return {@code true} if this Level is custom
     */
    public boolean isCustom() {
        return isCustomLevel(intLevel); // does not perform any allocations
    }
    /**
     * Custom means any severity not held by one of the eight standard constants: 25000 is custom,
     * 20000 (INFO) is not.
     */
    public static boolean isCustomLevel(int level) {
        if (OFF.intLevel == level) return false;
        if (FATAL.intLevel == level) return false;
        if (ERROR.intLevel == level) return false;
        if (WARN.intLevel == level) return false;
        if (INFO.intLevel == level) return false;
        if (DEBUG.intLevel == level) return false;
        if (TRACE.intLevel == level) return false;
        if (ALL.intLevel == level) return false;
        return true;
    }
    /**
     * Returns the registered level for the name and ignores value if the name exists; otherwise it
     * creates the level. If another thread registers the name between lookup and construction, the
     * constructor throws and that thread's instance is returned. The name is not upper-cased, so
     * "notice" is stored as-is and toLevel(String) will not find it.
     */
    public static LfsLevel forName(final String name, final int value) {
        LfsLevel level;

        if ((level = LEVELS.get(name)) != null) {
            return level;
        }
        try {
            return new LfsLevel(name, value);
        } catch (final IllegalStateException ex) {
            return LEVELS.get(name);
        }
    }

    public static LfsLevel getLevel(String name) {
        return LEVELS.get(name);
    }

    /**
     * The map has no order, so if several levels share a value, which one is returned is not
     * fixed; an unmatched value such as 12345 falls back to DEBUG.
     */
    public static LfsLevel toLevel(int val) {
        for (LfsLevel l : LEVELS.values()) {
            if (l.intLevel() == val) {
                return l;
            }
        }
        return LfsLevel.DEBUG;
    }

    public static LfsLevel toLevel(String sArg) {
        return toLevel(sArg, LfsLevel.DEBUG);
    }

    /**
     * Parses with log4j's own level table, not LEVELS, so custom names registered here are not
     * recognised.
     */
    public static org.apache.logging.log4j.Level toLog4jLevel(String sArg) {
        return org.apache.logging.log4j.Level.toLevel(sArg);
    }

    public static org.apache.logging.log4j.Level toLog4jLevel(int val) {
        return org.apache.logging.log4j.Level.toLevel(toLevel(val).name());
    }

    /**
     * Upper-cases in the English locale, so " warn " finds WARN whatever the system locale; an
     * unknown name returns defaultLevel.
     */
    public static LfsLevel toLevel(String name, LfsLevel defaultLevel) {
        if (name == null) { // then we can't compare and throw a NPE
            return defaultLevel;
        }
        final LfsLevel level = LEVELS.get(toUpperCase(name.trim()));
        return level == null ? defaultLevel : level;
    }

    private static String toUpperCase(final String name) {
            return name.toUpperCase(Locale.ENGLISH);
    }

    public static List<LfsLevel> toList() {
        final List<LfsLevel> levels = new ArrayList<>(LEVELS.values());
        Collections.sort(levels, new Comparator<LfsLevel>() {
            @Override
            public int compare(LfsLevel level1, LfsLevel level2) {
                return Integer.compare(level1.intLevel(), level2.intLevel());
            }
        });
        return levels;
    }

    /**
     * Unlike toLevel, this throws for an unknown name, and a null name fails at trim.
     */
    public static LfsLevel valueOf(String name) {
        final String levelName = toUpperCase(name.trim());
        final LfsLevel level = LEVELS.get(levelName);
        if (level != null) {
            return level;
        }
        throw new IllegalArgumentException("Unknown level constant [" + levelName + "].");
    }

    /**
     * For a custom severity, the first level found with that value is removed by name, and the
     * result reports whether the removal took effect.
     */
    public static boolean removeLevel(int intLevel) {
        // note we could allow standard levels to be removed...
        if (!isCustomLevel(intLevel)) {
            return false;
        }
        for (LfsLevel level : LEVELS.values()) {
            if (level.intLevel == intLevel) {
                return LEVELS.remove(level.name) != null;
            }
        }
        return false;
    }

    /**
     * Get all currently configured, custom levels.
     * This does not include any standard levels.
     *
     * @return a list of the custom Level objects
     */
    public static List<LfsLevel> getCustomLevels() {
        final List<LfsLevel> custom = new ArrayList<>(); // end result
        // shortcut if no custom levels
        if (LEVELS.size() == 8) {
            return custom; // empty
        }
        // Skips by severity, not by name, so a custom level that reuses a standard value is left
        // out.
        for (LfsLevel level : LEVELS.values()) {
            final int intLevel = level.intLevel;
            if (OFF.intLevel == intLevel) continue;
            if (FATAL.intLevel == intLevel) continue;
            if (ERROR.intLevel == intLevel) continue;
            if (WARN.intLevel == intLevel) continue;
            if (INFO.intLevel == intLevel) continue;
            if (DEBUG.intLevel == intLevel) continue;
            if (TRACE.intLevel == intLevel) continue;
            if (ALL.intLevel == intLevel) continue;
            custom.add(level);
        }
        return custom;
    }

    /**
     * Keys are severities and values are names; each entry goes through forName, so a name that is
     * already registered keeps its existing severity.
     */
    public static void addCustomLevels(Map<Integer, String> levelMap) {
        for (int level: levelMap.keySet()) {
            LfsLevel.forName(levelMap.get(level), level);
        }
    }
}
