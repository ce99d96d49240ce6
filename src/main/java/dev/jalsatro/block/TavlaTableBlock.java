package dev.jalsatro.block;

import com.mojang.serialization.MapCodec;

import dev.jalsatro.JalsatroBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Tavla masası — iki blokluk: ana parça (PART=0) blok varlığını taşır, eşi
 * (PART=1) onun sağında ({@link #rightOf}) durur.
 */
public class TavlaTableBlock extends BaseEntityBlock {
    public static final MapCodec<TavlaTableBlock> CODEC = simpleCodec(TavlaTableBlock::new);
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /** 0 = master (holds the block entity), 1 = the half at rightOf(facing). */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 1);

    // The board is drawn at y = 13/16, so the table top is there.
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 13, 16);

    public TavlaTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** Board x grows this way: one clockwise step from the facing. */
    public static Direction rightOf(Direction facing) {
        return facing.getClockWise();
    }

    public static BlockPos masterPos(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? pos : pos.relative(rightOf(state.getValue(FACING)).getOpposite());
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        Level level = context.getLevel();
        // The clicked block becomes the master; the partner cell to its right must be free too.
        BlockPos partner = context.getClickedPos().relative(rightOf(facing));
        if (!level.getBlockState(partner).canBeReplaced(context)
                || !level.getWorldBorder().isWithinBounds(partner)) return null;
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 0);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity by, ItemStack itemStack) {
        super.setPlacedBy(level, pos, state, by, itemStack);
        // The partner is set only on the server, and clients receive it as a block change.
        if (level.isClientSide()) return;
        level.setBlock(pos.relative(rightOf(state.getValue(FACING))), state.setValue(PART, 1), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction dir, BlockPos neighbourPos, BlockState neighbourState,
            RandomSource random) {
        // A half whose partner is gone (or is not its partner) turns to air, so breaking either half
        // removes the table and the master's block entity refunds the stakes.
        Direction facing = state.getValue(FACING);
        int part = state.getValue(PART);
        Direction toPartner = part == 0 ? rightOf(facing) : rightOf(facing).getOpposite();
        if (dir == toPartner && !(neighbourState.is(this)
                && neighbourState.getValue(FACING) == facing
                && neighbourState.getValue(PART) == 1 - part)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The item drops from the master's loot table. In creative the master is removed first,
        // without drops, so breaking the partner drops nothing there either.
        if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(PART) == 1) {
            BlockPos master = masterPos(pos, state);
            if (level.getBlockState(master).is(this)) {
                level.setBlock(master, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    /** Only the master holds the game; a block entity on both halves would draw two boards. */
    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new TavlaTableBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return level.isClientSide() || state.getValue(PART) != 0 ? null
                : createTickerHelper(type, JalsatroBlocks.TAVLA_TABLE_ENTITY, TavlaTableBlockEntity::serverTick);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the main hand acts, so one click reaches the game once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return use(state, level, pos, player, stack, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return use(state, level, pos, player, player.getMainHandItem(), hit);
    }

    // Either half: the master's block entity takes the click at the world hit point.
    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player,
            ItemStack stack, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(masterPos(pos, state)) instanceof TavlaTableBlockEntity be) {
            be.interact((ServerLevel) level, player, stack, hit.getLocation());
        }
        return InteractionResult.SUCCESS;
    }
}
