/*
 * Carries the poker table's traffic between client and server in the same shape as the okey
 * table's. init registers the payloads and a receiver. handle checks range and block type before
 * passing action, a and b to PokerTableBlockEntity.handleAction. HolePayload sends one seat's two
 * cards together with a hand number. The reach here is 10 blocks rather than 8.
 */
package dev.jalsatro.net;

import dev.jalsatro.block.PokerTableBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * İnteraktif poker masasının ağ protokolü. Eylemler, oyuncunun masaya
 * yakınlığı denetlendikten sonra blok varlığına iletilir; koltuğun
 * kartları sunucudan istemciye HolePayload ile gider.
 */
public final class PokerNet {
    private PokerNet() { }

    // Eylem kodları — Oturum Yönetimi
    public static final int CFG_MODE = 1;
    public static final int CFG_CURRENCY = 2;
    public static final int CFG_BUYIN = 3;
    public static final int CFG_BLINDS = 4;
    public static final int CFG_BJMIN = 5;
    public static final int CFG_BOTS = 6;
    public static final int START = 7;
    public static final int LEAVE = 8;
    public static final int RESET = 9;
    public static final int REBUY = 10;
    // Casino akışı
    public static final int FOLD = 20;
    public static final int CALL = 21;
    public static final int RAISE = 22;
    public static final int ALLIN = 23;
    /**
     * Codes 30 to 38 are a separate group from 20 to 23. handle forwards unused values between the
     * groups as well, since it never checks the code.
     */
    public static final int BET_ADD = 30;
    public static final int BET_CLEAR = 31;
    public static final int REBET = 32;
    public static final int READY = 33;
    public static final int HIT = 34;
    public static final int STAND = 35;
    public static final int DOUBLE = 36;
    public static final int SPLIT = 37;
    public static final int INSURE = 38;

    public static void init() {
        PayloadTypeRegistry.clientboundPlay().register(HolePayload.TYPE, HolePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ActionPayload.TYPE, ActionPayload.CODEC);
        // The receiver queues handle on the server's task loop, so the range check and block
        // entity access happen there.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.TYPE, (payload, ctx) ->
                ctx.server().execute(() -> handle(ctx.player(), payload)));
    }

    private static void handle(ServerPlayer player, ActionPayload p) {
        if (player.level() == null) return;
        if (player.distanceToSqr(p.pos().getX() + 0.5, p.pos().getY() + 0.5,
                p.pos().getZ() + 0.5) > 100) return;
        if (player.level().getBlockEntity(p.pos()) instanceof PokerTableBlockEntity be) {
            be.handleAction(player, p.action(), p.a(), p.b());
        }
    }

    /** Sunucu → istemci: koltuğun kartları; kart kodları 2 kaydırılarak yazılır. */
    public record HolePayload(BlockPos pos, int seat, int handNo, int c0, int c1)
            implements CustomPacketPayload {
        public static final Type<HolePayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("jalsatro", "poker_hole"));
        /**
         * Each card is written plus 2 and read minus 2, so values down to -2 travel as small
         * non-negative varints. For example, c0 = -1 is sent as 1 and decoded back to -1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HolePayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.seat);
                    buf.writeVarInt(p.handNo);
                    buf.writeVarInt(p.c0 + 2);
                    buf.writeVarInt(p.c1 + 2);
                }, buf -> new HolePayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt() - 2, buf.readVarInt() - 2));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** İstemci → sunucu: tüm oyuncu eylemleri. */
    public record ActionPayload(BlockPos pos, int action, int a, int b)
            implements CustomPacketPayload {
        public static final Type<ActionPayload> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("jalsatro", "poker_action"));
        /**
         * Same layout as the okey action: the position, then action, a and b as varints, read back
         * in that order. The separate identifier keeps the two tables' actions apart.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.action);
                    buf.writeVarInt(p.a);
                    buf.writeVarInt(p.b);
                }, buf -> new ActionPayload(buf.readBlockPos(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
