// Stand-in for the host, NeoForge: the physical side a class or mod entry point belongs to.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
