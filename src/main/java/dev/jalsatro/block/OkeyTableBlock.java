package dev.jalsatro.block;

import com.mojang.serialization.MapCodec;

import dev.jalsatro.JalsatroBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Okey masası — tek blok; dört yanına masaya bakan birer sandalye konur
 * (koltuk numaraları {@link dev.jalsatro.okey.OkeySeats}).
 */
public class OkeyTableBlock extends BaseEntityBlock {
    public static final MapCodec<OkeyTableBlock> CODEC = simpleCodec(OkeyTableBlock::new);

    // The renderer draws the top slab up to 13/16; legs and body come from the block model.
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 13, 16);

    public OkeyTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /**
     * Returns true when a chair facing the table ends up on that side, turning an existing chair
     * if needed. Returns false, placing nothing, when a non-replaceable block is in the way.
     */
    public static boolean placeChair(Level level, BlockPos table, Direction side) {
        BlockPos p = table.relative(side);
        BlockState cur = level.getBlockState(p);
        BlockState chair = JalsatroBlocks.CHAIR.defaultBlockState()
                .setValue(ChairBlock.FACING, side.getOpposite());
        if (cur.is(JalsatroBlocks.CHAIR)) {
            if (cur != chair) level.setBlockAndUpdate(p, chair);
            return true;
        }
        if (!cur.canBeReplaced()) return false;
        level.setBlockAndUpdate(p, chair);
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity by, ItemStack itemStack) {
        super.setPlacedBy(level, pos, state, by, itemStack);
        // Chairs have no item, so the table brings its four; clients receive them as block changes.
        if (level.isClientSide()) return;
        for (Direction d : Direction.Plane.HORIZONTAL) placeChair(level, pos, d);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new OkeyTableBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() ? null
                : createTickerHelper(type, JalsatroBlocks.OKEY_TABLE_ENTITY, OkeyTableBlockEntity::serverTick);
    }

    // sağ tık: oyuncu kendi ayırttığı ya da en yakın boş koltuğa oturur
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof OkeyTableBlockEntity be
                && level instanceof ServerLevel sl) {
            be.sitNearest(sl, player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return useWithoutItem(state, level, pos, player, hit);
    }
}
