package net.lanrorel;

/**
 * Loads native libraries through System.load().
 */
public class THLicense {
    /**
     * Path must be absolute; a missing or unloadable file throws UnsatisfiedLinkError.
     */
    public static void load(String path) {
        System.load(path);
    }
}
