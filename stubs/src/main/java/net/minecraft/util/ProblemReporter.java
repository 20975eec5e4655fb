// Stand-in for the host, Minecraft: collects problems found while reading saved data.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);
}
