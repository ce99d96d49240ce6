package dev.jalsatro.client.okey;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Render-ozeti: masanin cizimi icin gereken durum.
 */
public class OkeyRenderState extends BlockEntityRenderState {
    /**
     * Fields are filled per frame from the table state. Arrays of 4 are indexed by seat.
     */
    public @Nullable OkeyScene scene;
    /**
     * -1 is the initial value before a seat is assigned.
     */
    public int viewer = -1;
    public int orient;
    public int turnSeat = -1;
    public boolean myTurnDiscard;
    public float time;
    public final boolean[] bot = new boolean[4];
    public final int[] look = new int[4];
    public final VillagerRenderState[] villager = new VillagerRenderState[4];
    public final Component[] plate = new Component[4];
    public final boolean[] plateBright = new boolean[4];
    public final @Nullable Component[] botTag = new Component[4];
    public boolean hoverMyDisc;
    public final @Nullable Component[] talk = new Component[4];
    public final float[] talkAge = new float[4];

    public OkeyRenderState() {
        // Villager states are preallocated once so the per-seat slots are never null.
        for (int i = 0; i < 4; i++) villager[i] = new VillagerRenderState();
    }
}
