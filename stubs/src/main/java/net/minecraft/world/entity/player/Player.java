// Stand-in for the host, Minecraft: a player (0.6 x 1.8 blocks, 20 health) with a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private GameType gameMode = GameType.SURVIVAL;

    public Player(Level level) {
        super(level, 0.6F, 1.8F, 20.0F);
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }
}
