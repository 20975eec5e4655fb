// Stand-in for the host, NeoForge: marks a mod's entry point class, constructed by the loader.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** The mod id. */
    String value();

    /** The sides on which the loader constructs this class. */
    Dist[] dist() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
}
