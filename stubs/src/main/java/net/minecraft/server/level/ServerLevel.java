// Stand-in for the host, Minecraft: the server's level; runs scheduled block ticks and entities and sends block changes to clients.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level {
    private final PriorityQueue<ScheduledTick> blockTicks = new PriorityQueue<>();
    private final Set<ScheduledTick> scheduled = new HashSet<>();
    private final List<ClientLevel> clients = new ArrayList<>();
    private long tickSequence;

    public ServerLevel(DimensionType dimensionType) {
        super(dimensionType, false);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(this));
    }

    /** A block tick due at gameTime; equal only by position and block, so a block is not queued twice. */
    private record ScheduledTick(BlockPos pos, Block block, long triggerTick, long sequence) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(triggerTick, o.triggerTick);
            return c != 0 ? c : Long.compare(sequence, o.sequence);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ScheduledTick t && t.pos.equals(pos) && t.block == block;
        }

        @Override
        public int hashCode() {
            return pos.hashCode() * 31 + System.identityHashCode(block);
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        ScheduledTick tick = new ScheduledTick(pos.immutable(), block, gameTime + delay, tickSequence++);
        if (scheduled.add(tick)) blockTicks.add(tick);
    }

    /** One game tick: time, due block ticks, entities, light; LevelTickEvent.Pre before and Post after. */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        tickTime();
        // Ticks scheduled while these run are due next tick at the earliest.
        List<ScheduledTick> due = new ArrayList<>();
        while (!blockTicks.isEmpty() && blockTicks.peek().triggerTick() <= gameTime) {
            ScheduledTick tick = blockTicks.poll();
            scheduled.remove(tick);
            due.add(tick);
        }
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos());
            if (state.is(tick.block())) state.tick(this, tick.pos(), random);
        }
        tickEntities();
        runLightUpdates();
        for (ClientLevel client : clients) {
            client.syncFromServer(dayTime, rainLevel, thunderLevel);
        }
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /** Joins a client level: it gets every loaded chunk now and each later change sent to clients. */
    public void connect(ClientLevel client) {
        clients.add(client);
        runLightUpdates();
        for (LevelChunk chunk : getLoadedChunks()) {
            client.receiveChunk(chunk);
        }
    }

    @Override
    protected void onChunkLoaded(LevelChunk chunk) {
        for (ClientLevel client : clients) {
            client.receiveChunk(chunk);
        }
    }

    @Override
    protected void onChunkUnloaded(LevelChunk chunk) {
        for (ClientLevel client : clients) {
            client.unloadChunk(chunk.getPos().x(), chunk.getPos().z());
        }
    }

    @Override
    protected void onBlockChanged(BlockPos pos, BlockState old, BlockState state, int flags) {
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            for (ClientLevel client : clients) {
                client.setServerVerifiedBlockState(pos, state, flags);
            }
        }
    }
}
