/*
 * Exposes five accessors over four private fields of FallingBlockEntity: entity damage, fall
 * damage per distance, the damage cap, and the drop flag, which is the only one both read and
 * written.
 */
package com.melvimex.mixin;

import net.minecraft.world.entity.item.FallingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the falling block's private damage and drop settings for {@code BlockFalls}. */
@Mixin(FallingBlockEntity.class)
public interface FallingBlockEntityAccessor {
    @Accessor("hurtEntities")
    boolean melvimex$hurtsEntities();

    @Accessor("cancelDrop")
    boolean melvimex$cancelDrop();

    /**
     * Writes the same cancelDrop field that the getter above reads.
     */
    @Accessor("cancelDrop")
    void melvimex$setCancelDrop(boolean cancelDrop);

    @Accessor("fallDamagePerDistance")
    float melvimex$fallDamagePerDistance();

    @Accessor("fallDamageMax")
    int melvimex$fallDamageMax();
}
