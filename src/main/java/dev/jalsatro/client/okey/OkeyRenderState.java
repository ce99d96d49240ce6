/*
 * Collects everything the table renderer needs in one frame: the scene, the viewing seat and
 * orientation, whose turn it is, and time. Per-seat arrays sized by OkeyMatch.SEATS hold bot
 * flags, look values, villager models, name plates, bot tags and speech with its age. The arrays
 * are final, so they are filled in place rather than replaced.
 */
package dev.jalsatro.client.okey;

import dev.jalsatro.okey.OkeyMatch;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Render-ozeti: masanin cizimi icin gereken durum.
 */
public class OkeyRenderState extends BlockEntityRenderState {
    public @Nullable OkeyScene scene;
    public int viewer = -1;
    public int orient;
    public int turnSeat = -1;
    public boolean myTurnDiscard;
    public float time;
    public final boolean[] bot = new boolean[OkeyMatch.SEATS];
    public final int[] look = new int[OkeyMatch.SEATS];
    public final VillagerRenderState[] villager = new VillagerRenderState[OkeyMatch.SEATS];
    public final Component[] plate = new Component[OkeyMatch.SEATS];
    public final boolean[] plateBright = new boolean[OkeyMatch.SEATS];
    public final @Nullable Component[] botTag = new Component[OkeyMatch.SEATS];
    public boolean hoverMyDisc;
    public final @Nullable Component[] talk = new Component[OkeyMatch.SEATS];
    public final float[] talkAge = new float[OkeyMatch.SEATS];

    /**
     * Creates every seat's villager state up front, so no entry is ever null.
     */
    public OkeyRenderState() {
        for (int i = 0; i < OkeyMatch.SEATS; i++) villager[i] = new VillagerRenderState();
    }
}
