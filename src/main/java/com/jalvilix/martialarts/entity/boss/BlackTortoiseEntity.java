/*
 * Runs a slow melee boss that switches between normal fighting, a shell stance and a counter
 * strike. A target within 12 blocks starts an 80-tick shell: tickDivineBoss holds the boss in
 * place, hurtServer cuts incoming damage, doHurtTarget deals none, and an area pulse ends the
 * stance. Unguarded hits from behind arm a 12-tick tail counter, which tickDivineBoss then runs
 * against the stored attacker. Cooldowns and shell progress are written to save data; a pending
 * counter is not.
 */
package com.jalvilix.martialarts.entity.boss;

import com.jalvilix.martialarts.entity.BeastThreatBalance;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BlackTortoiseEntity extends DivineBeastBossEntity {
    /**
     * Values are ticks. The shell cooldown starts with the shell and keeps falling during it, so
     * 220 ticks pass after the pulse before the next shell.
     */
    private static final int SHELL_COOLDOWN = 300, SHELL_DURATION = 80, TAIL_COOLDOWN = 100, TAIL_WINDUP = 12;
    /**
     * lastShellFeedbackTick starts at Integer.MIN_VALUE, so the first guarded hit always plays
     * feedback.
     */
    private int shellCooldown = 150, shellTicks, tailCooldown, tailWindup; private LivingEntity tailTarget; private int lastShellFeedbackTick = Integer.MIN_VALUE;
    /**
     * 315000 matches the value that createAttributes passes to runtimeMaxHealth, so change both
     * together.
     */
    public BlackTortoiseEntity(EntityType<? extends BlackTortoiseEntity> type, Level level){ super(type,level,140,false,315000); }
    public static AttributeSupplier.Builder createAttributes(){ return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, BeastThreatBalance.runtimeMaxHealth(315000)).add(Attributes.ATTACK_DAMAGE,675).add(Attributes.ATTACK_KNOCKBACK,1).add(Attributes.MOVEMENT_SPEED,0.19).add(Attributes.ARMOR,20).add(Attributes.ARMOR_TOUGHNESS,10).add(Attributes.KNOCKBACK_RESISTANCE,1).add(Attributes.FOLLOW_RANGE,44); }
    /**
     * The true flag makes MeleeAttackGoal keep chasing a target it cannot see.
     */
    protected void registerGoals(){ goalSelector.addGoal(0,new FloatGoal(this)); goalSelector.addGoal(2,new MeleeAttackGoal(this,1.05,true)); goalSelector.addGoal(6,new WaterAvoidingRandomStrollGoal(this,0.55)); goalSelector.addGoal(7,new LookAtPlayerGoal(this,Player.class,16)); goalSelector.addGoal(8,new RandomLookAroundGoal(this)); registerDivineTargets(); }
    /**
     * A shell tick takes the whole tick: it clears any armed counter, keeps 20% of horizontal
     * velocity while leaving vertical motion alone, and fires the pulse when the count reaches 0.
     * Otherwise a pending counter advances before the shell check, and starting a shell drops that
     * counter.
     */
    protected void tickDivineBoss(ServerLevel level){ if(shellCooldown>0) shellCooldown--; if(tailCooldown>0) tailCooldown--; if(shellTicks>0){ tailWindup=0; tailTarget=null; getNavigation().stop(); setDeltaMovement(getDeltaMovement().multiply(0.2,1,0.2)); if(shellTicks%5==0) level.sendParticles(ParticleTypes.NAUTILUS,getX(),getY()+0.75,getZ(),10,1.0,0.55,1.0,0.02); if(--shellTicks==0) releaseXuanwuPulse(level); return; } if(tailWindup>0) tickTailCounter(level); LivingEntity target=getTarget(); if(shellCooldown<=0&&target!=null&&canAttack(target)&&distanceTo(target)<=12){ shellTicks=SHELL_DURATION; shellCooldown=SHELL_COOLDOWN; tailWindup=0; tailTarget=null; getNavigation().stop(); level.playSound(null,blockPosition(),SoundEvents.SHIELD_BLOCK.value(),SoundSource.HOSTILE,1.4f,0.62f); level.sendParticles(ParticleTypes.NAUTILUS,getX(),getY()+0.75,getZ(),35,1.2,0.65,1.2,0.04); } }

    // While the shell is up, incoming damage is reduced; unguarded hits from behind prime a tail counter.
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount){
        // Damage that bypasses invulnerability ignores the shell. A guarded 100-point hit applies
        // 35. If super rejects the hit, no feedback or counter follows.
        boolean guarded=shellTicks>0&&!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY); float applied=guarded ? amount*0.35f : amount; boolean hurt=super.hurtServer(level,source,applied); if(!hurt) return false;
        // Checking tickCount limits shell feedback to once per tick when several hits land
        // together.
        if(guarded&&lastShellFeedbackTick!=tickCount){ lastShellFeedbackTick=tickCount; level.playSound(null,blockPosition(),SoundEvents.SHIELD_BLOCK.value(),SoundSource.HOSTILE,0.75f,0.58f); level.sendParticles(ParticleTypes.ENCHANTED_HIT,getX(),getY()+0.8,getZ(),8,0.8,0.45,0.8,0.03); }
        Entity attacker=source.getEntity(); if(!guarded&&tailCooldown<=0&&tailWindup<=0&&attacker instanceof LivingEntity living&&canAttack(living)&&distanceTo(living)<=6&&isBehind(living)){ tailTarget=living; tailWindup=TAIL_WINDUP; tailCooldown=TAIL_COOLDOWN; level.playSound(null,blockPosition(),SoundEvents.TURTLE_HURT,SoundSource.HOSTILE,1,0.55f); }
        return true;
    }
    /**
     * Compares horizontal facing with the horizontal direction to the attacker. A dot product
     * below -0.25 means more than about 104 degrees from the front. An attacker at the same x and
     * z does not count as behind.
     */
    private boolean isBehind(LivingEntity attacker){ Vec3 facing=getViewVector(1).multiply(1,0,1); Vec3 toAttacker=attacker.position().subtract(position()).multiply(1,0,1); if(facing.lengthSqr()<1.0E-5||toAttacker.lengthSqr()<1.0E-5) return false; return facing.normalize().dot(toAttacker.normalize())<-0.25; }
    /**
     * The counter is cancelled past 7 blocks, one more than the 6-block arming range. Sound and
     * particles play even if hurtCombatant returns false, but poison and knockback need it to
     * return true.
     */
    private void tickTailCounter(ServerLevel level){ LivingEntity victim=tailTarget; if(victim==null||!victim.isAlive()||!canAttack(victim)||distanceTo(victim)>7){ tailWindup=0; tailTarget=null; return; } if(tailWindup%3==0){ Vec3 behind=position().subtract(getViewVector(1).multiply(2,0,2)); level.sendParticles(ParticleTypes.SWEEP_ATTACK,behind.x,getY()+0.7,behind.z,2,0.55,0.35,0.55,0); } if(--tailWindup>0) return; if(hurtCombatant(level,victim,630)){ victim.addEffect(new MobEffectInstance(MobEffects.POISON,100,0)); knockAway(level,victim,1.35,630); } level.playSound(null,victim.blockPosition(),SoundEvents.PLAYER_ATTACK_SWEEP,SoundSource.HOSTILE,1.1f,0.65f); level.sendParticles(ParticleTypes.SWEEP_ATTACK,victim.getX(),victim.getY()+0.8,victim.getZ(),7,0.7,0.45,0.7,0); tailTarget=null; }
    /**
     * Victims hurt in the hitbox grown by 7 and 3 get Slowness III for 6 seconds.
     */
    private void releaseXuanwuPulse(ServerLevel level){ level.playSound(null,blockPosition(),SoundEvents.PLAYER_SPLASH_HIGH_SPEED,SoundSource.HOSTILE,1.35f,0.62f); level.sendParticles(ParticleTypes.SPLASH,getX(),getY()+0.45,getZ(),14,3.5,0.7,3.5,0.15); for(LivingEntity victim:combatants(level,getBoundingBox().inflate(7,3,7),12)) if(hurtCombatant(level,victim,390)){ victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,120,2)); knockAway(level,victim,0.8,390); } }
    /**
     * While the shell is up, melee attempts deal no damage.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target){ return shellTicks>0?false:super.doHurtTarget(level,target); }
    protected void addAdditionalSaveData(ValueOutput output){ super.addAdditionalSaveData(output); output.putInt("DivineShellCooldown",shellCooldown); output.putInt("DivineShellTicks",shellTicks); output.putInt("DivineTailCooldown",tailCooldown); }
    /**
     * Loaded values are clamped to each counter's range, so a saved 999 shell ticks loads as 80.
     * The defaults match the field starting values, and the counter always starts cleared.
     */
    protected void readAdditionalSaveData(ValueInput input){ super.readAdditionalSaveData(input); shellCooldown=Mth.clamp(input.getIntOr("DivineShellCooldown",150),0,SHELL_COOLDOWN); shellTicks=Mth.clamp(input.getIntOr("DivineShellTicks",0),0,SHELL_DURATION); tailCooldown=Mth.clamp(input.getIntOr("DivineTailCooldown",0),0,TAIL_COOLDOWN); tailWindup=0; tailTarget=null; }
}
