// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity implements Leashable {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl moveControl;
    protected LookControl lookControl;
    private final Sensing sensing;
    protected int xpReward;
    private LivingEntity target;
    private boolean aggressive;
    private boolean noAi;
    private EntitySpawnReason spawnType;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.sensing = new Sensing(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    // ---- target ----
    public LivingEntity getTarget() {
        return target;
    }

    /** LivingChangeTargetEvent may replace the new target or cancel the change. */
    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public LivingEntity getTargetUnchecked() {
        return target;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    /** Hits the target with this mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() / 2.0D + target.getBbWidth() / 2.0D + 0.83D;
        return distanceToSqr(target) <= reach * reach;
    }

    // ---- persistence, AI flag ----
    /** Mobs never despawn in the stand-in, so there is nothing to prevent. */
    public void setPersistenceRequired() {
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public void stopInPlace() {
        getNavigation().stop();
        setXxa(0.0F);
        setYya(0.0F);
        setZza(0.0F);
        setSpeed(0.0F);
    }

    /** A mob without AI runs neither its goals nor its navigation and controls. */
    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    /**
     * On the server, after the living step: the target and goal selectors (a full pass every other
     * tick, the goals that need it in between), then navigation, move control and look control.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (noAi || !(level() instanceof ServerLevel)) {
            return;
        }
        boolean fullPass = (tickCount + getId()) % 2 == 0 || tickCount <= 1;
        for (GoalSelector selector : new GoalSelector[] {targetSelector, goalSelector}) {
            if (fullPass) selector.tick();
            else selector.tickRunningGoals(false);
        }
        navigation.tick();
        moveControl.tick();
        lookControl.tick();
    }

    /** Leads are not modelled: no mob is ever leashed. */
    @Override
    public boolean isLeashed() {
        return false;
    }

    public void dropLeash() {
    }

    public void removeLeash() {
    }

    /** Mobs drop no equipment here (only their loot table), so the chance is not kept. */
    public void setDropChance(EquipmentSlot slot, float chance) {
    }

    // ---- interaction and spawning ----
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        InteractionResult result = mobInteract(player, hand);
        return result.consumesAction() ? result : super.interact(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData groupData) {
        this.spawnType = reason;
        return groupData;
    }

    /** How the mob was spawned; null until it was finalized. */
    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }
}
