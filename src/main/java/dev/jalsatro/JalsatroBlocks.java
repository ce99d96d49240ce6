/*
 * Registers the mod's game objects through static field initializers, which run in textual order
 * when the class is first loaded: three table blocks, each with a BlockItem and a block entity
 * type sharing one identifier, a wooden chair block with no item, and a zero-size seat entity
 * type. Calling init loads the class, so every registration happens before the creative-tab
 * listener is added.
 */
package dev.jalsatro;

import dev.jalsatro.block.ChairBlock;
import dev.jalsatro.block.OkeyTableBlock;
import dev.jalsatro.block.OkeyTableBlockEntity;
import dev.jalsatro.block.PokerTableBlock;
import dev.jalsatro.block.PokerTableBlockEntity;
import dev.jalsatro.block.TavlaTableBlock;
import dev.jalsatro.block.TavlaTableBlockEntity;
import dev.jalsatro.entity.SeatEntity;

import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Mod kayıtları: Tavla, Okey ve Poker masaları, ahşap sandalye ve oturak
 * varlığı (sandalyenin BlockItem'i yoktur).
 */
public final class JalsatroBlocks {
    private JalsatroBlocks() {}

    /**
     * One identifier is the registry key for the Tavla block, its item and its block entity type,
     * each in its own registry.
     */
    public static final Identifier TAVLA_ID = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, "tavla_masasi");
    /**
     * noOcclusion keeps the block from hiding neighbouring faces, and PushReaction.BLOCK makes
     * pistons unable to move it.
     */
    public static final Block TAVLA_TABLE = Registry.register(BuiltInRegistries.BLOCK, TAVLA_ID,
            new TavlaTableBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, TAVLA_ID))
                    .mapColor(MapColor.WOOD).strength(2.0f).sound(SoundType.WOOD).noOcclusion()
                    .ignitedByLava().pushReaction(PushReaction.BLOCK)));
    /**
     * Declared after TAVLA_TABLE because field initializers run top to bottom; referencing the
     * block earlier would see null.
     */
    public static final Item TAVLA_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, TAVLA_ID,
            new BlockItem(TAVLA_TABLE, new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, TAVLA_ID)).useBlockDescriptionPrefix()));
    /**
     * The block entity type is accepted only on the Tavla table block.
     */
    public static final BlockEntityType<TavlaTableBlockEntity> TAVLA_TABLE_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, TAVLA_ID,
                    new BlockEntityType<>(TavlaTableBlockEntity::new, Set.of(TAVLA_TABLE)));

    public static final Identifier OKEY_ID = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, "okey_masasi");
    public static final Identifier CHAIR_ID = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, "sandalye");
    public static final Identifier SEAT_ID = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, "oturak");

    /**
     * The chair has no loot table and no BlockItem, so breaking it drops nothing;
     * PokerTableBlock.placeChair is what sets chairs in the world.
     */
    public static final Block CHAIR = Registry.register(BuiltInRegistries.BLOCK, CHAIR_ID, new ChairBlock(
            BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, CHAIR_ID))
                    .mapColor(MapColor.WOOD).strength(1.5f).sound(SoundType.WOOD).noOcclusion().ignitedByLava()
                    .noLootTable().pushReaction(PushReaction.BLOCK)));

    public static final Block OKEY_TABLE = Registry.register(BuiltInRegistries.BLOCK, OKEY_ID,
            new OkeyTableBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, OKEY_ID))
                    .mapColor(MapColor.WOOD).strength(2.0f).sound(SoundType.WOOD).noOcclusion()
                    .ignitedByLava().pushReaction(PushReaction.BLOCK)));
    public static final Item OKEY_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, OKEY_ID,
            new BlockItem(OKEY_TABLE, new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, OKEY_ID)).useBlockDescriptionPrefix()));
    public static final BlockEntityType<OkeyTableBlockEntity> OKEY_TABLE_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, OKEY_ID,
                    new BlockEntityType<>(OkeyTableBlockEntity::new, Set.of(OKEY_TABLE)));

    public static final Identifier POKER_ID = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, "poker_masasi");
    /**
     * With no loot table, the poker table's only drop is the single item that
     * PokerTableBlock.playerWillDestroy pops for the cell a player breaks.
     */
    public static final Block POKER_TABLE = Registry.register(BuiltInRegistries.BLOCK, POKER_ID,
            new PokerTableBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, POKER_ID))
                    .mapColor(MapColor.COLOR_GREEN).strength(2.0f).sound(SoundType.WOOD).noOcclusion()
                    .noLootTable().ignitedByLava().pushReaction(PushReaction.BLOCK)));
    public static final Item POKER_TABLE_ITEM = Registry.register(BuiltInRegistries.ITEM, POKER_ID,
            new BlockItem(POKER_TABLE, new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, POKER_ID)).useBlockDescriptionPrefix()));
    /**
     * PokerTableBlock creates this block entity only on the PART 0 cell, so a placed table has one
     * instance.
     */
    public static final BlockEntityType<PokerTableBlockEntity> POKER_TABLE_ENTITY =
            Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, POKER_ID,
                    new BlockEntityType<>(PokerTableBlockEntity::new, Set.of(POKER_TABLE)));

    /**
     * The seat entity has zero size, cannot be summoned by command, drops nothing, and is tracked
     * by clients within 10 chunks.
     */
    @SuppressWarnings("unchecked")
    public static final EntityType<SeatEntity> SEAT = Registry.register(BuiltInRegistries.ENTITY_TYPE, SEAT_ID,
            EntityType.Builder.of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.0f, 0.0f).noSummon().noLootTable().clientTrackingRange(10)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, SEAT_ID)));

    /**
     * Calling this forces the class's static registrations to run; the listener then appends the
     * three table items, not the chair, to the functional blocks creative tab in this order.
     */
    public static void init() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(out -> {
            out.accept(TAVLA_TABLE_ITEM);
            out.accept(OKEY_TABLE_ITEM);
            out.accept(POKER_TABLE_ITEM);
        });
    }
}
