package com.torrador.behavior;

import com.torrador.TorraDor;
import com.torrador.core.AmbientQuota;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.Dormancy;
import com.torrador.core.Params;
import com.torrador.core.PokemonView;
import com.torrador.core.SuffocationGuard;
import com.torrador.util.Anim;
import com.torrador.util.BlockScan;
import com.torrador.util.EndOfTick;
import com.torrador.util.Players;
import com.torrador.util.Riding;
import com.torrador.util.StateMarks;
import com.torrador.util.ThreadLeads;
import com.torrador.util.VisualState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1352;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.server.MinecraftServer;

/**
 * Cuelga al mob bajo una hoja (campo {@code anchor}):
 *
 * <ul>
 * <li>{@code leaves} (defecto): busca una hoja con aire debajo, llega hasta
 * ella, sube y queda colgado de un hilo visual de {@code threadLength}
 * bloques. Al terminar el tiempo baja; si lo atacan, cae.</li>
 * <li>{@code ceiling}: se pega boca abajo bajo un bloque sólido oscuro sin
 * cielo visible. Con {@code dropRange} se lanza contra un jugador cercano.</li>
 * </ul>
 *
 * Los no exentos pasan por la {@link AmbientQuota}.
 */
public final class HangFromLeavesGoal extends class_1352 implements CleanupAware {

	private enum Phase {
		SEEK,
		UP,
		HANG,
		FALLING,
		DOWN
	}

	/** Hojas reservadas por mobs colgados. */
	private static final Map<class_2338, class_1308> OCCUPIED_LEAVES = new HashMap<>();

	/** Tag que identifica nuestras anclas de hilo, huérfanas o no. */
	public static final String THREAD_TAG = "torrador_thread";

	private static final int SEEK_TIMEOUT_TICKS = 300;
	private static final double ARRIVE_RANGE = 2.0;
	private static final double ARRIVE_RANGE_SETTLED = 2.8;
	private static final int REPATH_INTERVAL_TICKS = 20;

	private final class_1308 mob;
	private final PokemonView view;
	private final boolean wildOnly;
	private final int searchRadius;
	private final double seekSpeed;
	private final double climbSpeed;
	private final int maxSearchHeight;
	private final int hangTicks;
	private final int cooldownTicks;
	private final int attemptIntervalTicks;
	private final double chance;
	private final double swayAmplitude;
	private final boolean snapOnSpawn;
	private final int spawnSearchRadius;
	private final double threadLength;
	private final boolean thread;
	private final boolean ceiling;
	private final int maxLight;
	private final double dropRange;
	private final double swoopSpeed;
	private final boolean leafBornOnly;
	private final boolean icon;
	private boolean swoopPending; // la dormición despertó por un jugador cercano

	private boolean legacyChecked; // ya se soltó un colgado previo

	private int seekFailures; // búsquedas fallidas hasta rendirse

	private Phase phase = Phase.SEEK;
	private class_2338 leaf;
	private double anchorX, anchorZ, baseY, hangY;
	private int phaseTicks;
	private int attemptTimer;
	private int cooldown;
	private int repathTimer;
	private boolean finished;
	private float hangYaw;
	private boolean dormantEntered; // entró en dormición durante el hang
	private boolean hangMarked; // marca "hang" aplicada
	private boolean dormantRefused; // la dormición fue rechazada o cortada
	private boolean hangExpired; // expiró el tiempo en hang
	private long hangEndsAt; // tick de juego en que termina el hang
	private WeakReference<class_1297> threadAnchor = new WeakReference<>(null);
	private boolean snapPending = true; // snap se intenta una vez por spawn
	private boolean snapping; // esta activación es el snap

	public HangFromLeavesGoal(class_1308 mob, PokemonView view, Params params) {
		this.mob = mob;
		this.view = view;
		this.wildOnly = params.getBoolean("wildOnly", true);
		this.searchRadius = Math.max(2, params.getInt("searchRadius", 8));
		this.seekSpeed = params.getDouble("seekSpeed", 0.9D);
		this.climbSpeed = params.getDouble("climbSpeed", 0.06D);
		this.maxSearchHeight = Math.max(2, params.getInt("maxSearchHeight", 8));
		this.hangTicks = Math.max(200, params.getInt("hangTicks", 12000));
		this.cooldownTicks = Math.max(0, params.getInt("cooldownTicks", 300));
		this.attemptIntervalTicks = Math.max(10, params.getInt("attemptIntervalTicks", 100));
		this.chance = params.getDouble("chance", 0.5D);
		this.swayAmplitude = params.getDouble("swayAmplitude", 0.03D);
		this.snapOnSpawn = params.getBoolean("snapOnSpawn", true);
		this.spawnSearchRadius = Math.max(2, params.getInt("spawnSearchRadius", 16));
		// Any anchor value other than "ceiling" (case ignored) means leaves.
		this.ceiling = "ceiling".equalsIgnoreCase(params.getString("anchor", "leaves"));
		// Ceiling mode forces threadLength to 0 and turns the thread off, which also shrinks the
		// air needed below.
		this.threadLength = this.ceiling ? 0.0D : Math.max(0.0D, params.getDouble("threadLength", 0.6D));
		this.thread = !this.ceiling && params.getBoolean("thread", true);
		this.maxLight = Math.max(0, Math.min(15, params.getInt("maxLight", 7)));
		this.dropRange = Math.max(0.0D, params.getDouble("dropRange", 6.0D));
		this.swoopSpeed = Math.max(0.1D, params.getDouble("swoopSpeed", 0.9D));
		// leafBornOnly defaults to true for leaves and false for ceiling.
		this.leafBornOnly = params.getBoolean("leafBornOnly", !this.ceiling);
		this.icon = params.getBoolean("icon", false);
		this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18407));
	}

	@Override
	public boolean method_6264() {
		if (this.cooldown > 0) {
			this.cooldown--;
			return false;
		}

		if (this.wildOnly && this.view.owned()) {
			return false;
		}

		// Exentos de la cuota: nacidos en hoja, o techo sin leafBornOnly.
		boolean exempt = this.mob.method_5752().contains("torrador_leafborn")
				|| (this.ceiling && !this.leafBornOnly);
		if (!exempt && naturalClosed()) {
			return false;
		}
		if (Riding.isBusy(this.mob) || this.mob.method_5799()) {
			return false;
		}

		// Primer intento tras aparecer: radio amplio y colocarse sin navegar.
		if (this.snapPending) {
			this.snapPending = false;
			// snapPending is cleared before the checks, so the snap is tried at most once per goal
			// instance, even when the quota or scan budget says no.
			if (this.snapOnSpawn && (exempt || quotaSays()) && BlockScan.reserveScan()) {
				this.leaf = findHangSpot(this.spawnSearchRadius, this.maxSearchHeight);
				if (this.leaf == null) {
					seekFailed(exempt);
				} else if (claimLeaf(exempt)) {
					this.snapping = true;
					return true;
				} else {
					this.leaf = null;
				}
			}
		}

		// attemptTimer starts at 0, so the first pre-decrement gives -1 and the first regular
		// attempt happens at once. After that there is one attempt every attemptIntervalTicks
		// calls (at least 10).
		if (--this.attemptTimer > 0) {
			return false;
		}
		this.attemptTimer = this.attemptIntervalTicks;

		if (this.mob.method_6051().method_43058() > this.chance) {
			return false;
		}

		if (!exempt && !quotaSays()) {
			return false;
		}

		if (!BlockScan.reserveScan()) {
			return false;
		}

		this.leaf = findHangSpot(this.searchRadius, this.maxSearchHeight);
		if (this.leaf == null) {
			seekFailed(exempt);
			return false;
		}
		if (!claimLeaf(exempt)) {
			this.leaf = null;
			return false;
		}

		return true;
	}

	/**
	 * Closed for every ceiling or leafBornOnly mob. Because exempt covers ceiling only without
	 * leafBornOnly, a ceiling or leafBornOnly mob without the leafborn tag never starts, and only
	 * leaf mobs reach the quota path. The first closed result also releases any earlier hang, once
	 * per goal.
	 */
	private boolean naturalClosed() {
		boolean closed = this.leafBornOnly || this.ceiling
				|| !AmbientQuota.naturalEnabled()
				|| this.mob.method_5752().contains("torrador_hang_no");
		if (closed && !this.legacyChecked) {
			this.legacyChecked = true;
			releaseLegacyHang();
		}
		return closed;
	}

	private boolean quotaSays() {
		if (AmbientQuota.decide(this.mob) == AmbientQuota.Verdict.YES) {
			return true;
		}
		// Any verdict other than YES also lets go of a leftover hang, on every call.
		releaseLegacyHang();
		return false;
	}

	private void seekFailed(boolean exempt) {
		if (exempt) {
			return; // los exentos no cuentan fallos
		}
		// seekFailures is never reset here. Once it reaches the limit, giveUp is called again on
		// every later failure.
		if (++this.seekFailures >= AmbientQuota.rules().maxSeekFailures()) {
			AmbientQuota.giveUp(this.mob);
		}
	}

	/**
	 * Ocupa el nodo en la cuota (salvo en techo) y reserva la hoja en el registro.
	 */
	private boolean claimLeaf(boolean exempt) {
		// Ceiling spots skip the quota but are still reserved in OCCUPIED_LEAVES, so two ceiling
		// mobs never share one block.
		if (!this.ceiling && !AmbientQuota.occupy(this.mob, this.leaf, exempt)) {
			return false;
		}
		reserveLeaf();
		return true;
	}

	@Override
	public boolean method_6266() {
		return !this.finished;
	}

	@Override
	public boolean method_38846() {
		return true;
	}

	@Override
	public void method_6269() {
		this.phaseTicks = 0;
		this.finished = false;
		this.repathTimer = 0;
		if (this.snapping) {
			this.snapping = false;
			snapToTree(); // colocarse directamente, sin navegar
			return;
		}
		if (horizontalDistanceToLeaf() <= ARRIVE_RANGE) {
			beginClimb();
		} else {
			this.phase = Phase.SEEK;
			this.repathTimer = REPATH_INTERVAL_TICKS;
			// The path targets the centre of the block under the leaf.
			this.mob.method_5942().method_6337(
					this.leaf.method_10263() + 0.5D, this.leaf.method_10264() - 1, this.leaf.method_10260() + 0.5D,
					this.seekSpeed);
		}
	}

	@Override
	public void method_6268() {
		this.phaseTicks++;
		switch (this.phase) {
			case SEEK -> tickSeek();
			case UP -> tickUp();
			case HANG -> tickHang();
			case FALLING -> tickFalling();
			case DOWN -> tickDown();
		}
		// This runs after the phase tick, so a phase change in the same tick updates the mark at
		// once.
		syncHangMark();
	}

	/** Mantiene la marca "hang" alineada con la fase. */
	private void syncHangMark() {
		boolean hanging = this.phase == Phase.HANG;
		if (hanging == this.hangMarked) {
			return;
		}
		this.hangMarked = hanging;
		if (hanging) {
			StateMarks.mark(this.mob, "hang");
		} else {
			StateMarks.unmark(this.mob, "hang");
		}
	}

	@Override
	public void method_6270() {
		if (this.ceiling) {
			VisualState.clear(this.mob);
		}
		this.swoopPending = false;
		if (this.hangMarked) {
			this.hangMarked = false;
			StateMarks.unmark(this.mob, "hang");
		}
		Dormancy.wake(this.mob);
		this.dormantEntered = false;
		this.dormantRefused = false;
		this.hangExpired = false;
		cutThread();
		releaseLeaf();
		this.mob.method_5875(false);
		this.mob.field_5960 = false;
		SuffocationGuard.release(this.mob);
		this.mob.method_5942().method_6340();
		this.cooldown = this.cooldownTicks;
		this.finished = false;
		this.phase = Phase.SEEK;
		this.phaseTicks = 0;
		this.repathTimer = 0;
		this.leaf = null;
	}

	@Override
	public void cleanup() {
		// Drops only the thread and the reservations; movement flags are left unchanged.
		cutThread();
		releaseLeaf();
	}

	// ---------------------------------------------------------------- fases

	private void tickSeek() {
		// The spot is checked again every tick. If it stops being a valid hang spot, the goal
		// ends.
		if (!isHangSpot(this.mob.method_37908(), this.leaf)) {
			this.finished = true;
			return;
		}
		if (horizontalDistanceToLeaf() <= ARRIVE_RANGE) {
			beginClimb();
			return;
		}
		// phaseTicks is raised before this runs, so the seek ends on tick 301.
		if (this.phaseTicks > SEEK_TIMEOUT_TICKS) {
			this.finished = true;
			return;
		}
		// After each path request, isIdle is checked only once every 21 ticks.
		if (this.repathTimer > 0) {
			this.repathTimer--;
			return;
		}
		if (this.mob.method_5942().method_6357()) {
			// Navegación terminada cerca: basta para subir
			if (horizontalDistanceToLeaf() <= ARRIVE_RANGE_SETTLED) {
				beginClimb();
				return;
			}
			this.repathTimer = REPATH_INTERVAL_TICKS;
			this.mob.method_5942().method_6337(
					this.leaf.method_10263() + 0.5D, this.leaf.method_10264() - 1, this.leaf.method_10260() + 0.5D,
					this.seekSpeed);
		}
	}

	private void tickUp() {
		this.mob.method_18800(0.0D, 0.0D, 0.0D);
		this.mob.method_5942().method_6340();

		// The climb is clamped at hangY. For example, a 2-block rise at 0.06 per tick takes about
		// 34 ticks.
		double y = Math.min(this.hangY, this.mob.method_23318() + this.climbSpeed);
		this.mob.method_5814(this.anchorX, y, this.anchorZ);

		if (y >= this.hangY - 0.01D) {
			this.phase = Phase.HANG;
			this.phaseTicks = 0;
			tieThread();
			flip();
		}
	}

	/**
	 * Suspensión: quieto colgado, con picado en techo si hay un jugador cerca.
	 * Si lo atacan, cae; al expirar el tiempo, baja.
	 */
	private void tickHang() {
		// Dormancy that ended on its own marks the hang as refused, so parkWhileHanging will not
		// try to enter again during this hang.
		if (this.dormantEntered && !Dormancy.isDormant(this.mob)) {
			// La dormición terminó: no volver a entrar en este hang
			this.dormantEntered = false;
			this.dormantRefused = true;
		}
		if (this.ceiling && (this.swoopPending
				|| (this.dropRange > 0.0D && Players.nearest(this.mob, this.dropRange) != null))) {
			beginSwoop();
			return;
		}
		this.mob.method_18800(0.0D, 0.0D, 0.0D);
		this.mob.method_5942().method_6340();
		applyHangYaw();

		// Oscilación mínima
		double sway = Math.sin(this.phaseTicks * 0.02D) * this.swayAmplitude;
		this.mob.method_5814(this.anchorX + sway, this.mob.method_23318(), this.anchorZ);

		if (this.mob.method_6065() != null || this.mob.field_6235 > 0) {
			// Atacado: caer
			beginFalling();
			return;
		}

		// The hang ends when phaseTicks reaches hangTicks, or when the dormancy callback flagged
		// the end time as passed.
		if (!this.hangExpired && this.phaseTicks < this.hangTicks) {
			parkWhileHanging(); // espera dormida hasta el fin del hang
			return;
		}

		// Hang cumplido: soltar el hilo y descender
		this.hangExpired = false;
		cutThread();
		this.phase = Phase.DOWN;
		this.phaseTicks = 0;
	}

	/**
	 * Entra en dormición hasta el fin del hang; despierta cada 20 ticks para
	 * comprobar jugadores cercanos (techo) y el fin del tiempo.
	 */
	private void parkWhileHanging() {
		if (this.dormantEntered || this.dormantRefused) {
			return;
		}
		// This is an absolute game time, so the end is measured by the clock and not by
		// phaseTicks. For example, with hangTicks 12000 and phaseTicks 11990, the max gives 20
		// more ticks, not 10.
		this.hangEndsAt = this.mob.method_37908().method_8510()
				+ Math.max(20, this.hangTicks - this.phaseTicks);
		this.dormantEntered = Dormancy.enter(this.mob,
				new Dormancy.Hold() {
					@Override
					public int intervalTicks() {
						return 20;
					}

					@Override
					public boolean shouldWake(class_1308 m) {
						if (HangFromLeavesGoal.this.ceiling
								&& HangFromLeavesGoal.this.dropRange > 0.0D
								&& Players.nearest(m,
										HangFromLeavesGoal.this.dropRange) != null) {
							HangFromLeavesGoal.this.swoopPending = true;
							return true;
						}
						if (m.method_37908().method_8510() < HangFromLeavesGoal.this.hangEndsAt) {
							return false; // todavía cuelga
						}
						HangFromLeavesGoal.this.hangExpired = true; // toca soltar el hilo
						return true;
					}
				});
		// If enter fails, later calls do nothing and the hang ends only through phaseTicks
		// reaching hangTicks.
		this.dormantRefused = !this.dormantEntered;
	}

	private void beginFalling() {
		unflip();
		cutThread();
		this.mob.method_5875(false);
		this.mob.field_5960 = false;
		this.phase = Phase.FALLING;
		this.phaseTicks = 0;
	}

	/** Caída por gravedad; el goal termina al tocar suelo. */
	private void tickFalling() {
		// En techo se da por terminada a los 40 ticks aunque no toque suelo.
		if (this.mob.method_24828() || (this.ceiling && this.phaseTicks > 40)) {
			this.finished = true;
		}
	}

	/**
	 * Picado: suelta la suspensión y se lanza hacia el jugador más cercano.
	 */
	private void beginSwoop() {
		this.swoopPending = false;
		unflip();
		this.mob.method_5875(false);
		this.mob.field_5960 = false;
		// The search radius is at least 8, wider than dropRange, so a swoop woken by dormancy
		// still finds a player who stepped back a little. With no player, the mob simply falls.
		class_1657 target = Players.nearest(this.mob, Math.max(this.dropRange, 8.0D));
		if (target != null) {
			// This is a unit vector from the mob toward the player's eyes. With swoopSpeed 0.9 the
			// mob moves 0.9 blocks per tick that way, pushed down by 0.15.
			class_243 dir = target.method_33571()
					.method_1020(this.mob.method_19538()).method_1029();
			this.mob.method_18799(dir.method_1021(this.swoopSpeed).method_1031(0.0D, -0.15D, 0.0D));
			this.mob.field_6037 = true;
			this.mob.method_5988().method_35111(target);
		}
		Anim.play(this.mob, "ci_swoop", "ci_hang_from_leaves");
		this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(),
				this.mob.method_23321(), class_3417.field_14610, class_3419.field_15254, 0.8F, 0.8F);
		this.phase = Phase.FALLING;
		this.phaseTicks = 0;
	}

	/** Pone el modelo boca abajo (solo en techo). */
	private void flip() {
		if (!this.ceiling) {
			return;
		}
		VisualState.pitch(this.mob, 180.0F);
		VisualState.fade(this.mob, 1.0F, this.mob.method_17682(), 0);
	}

	private void unflip() {
		if (this.ceiling) {
			VisualState.clear(this.mob);
		}
	}

	private void tickDown() {
		this.mob.method_18800(0.0D, 0.0D, 0.0D);
		this.mob.method_5942().method_6340();

		// This descends 1.5 times faster than it climbs: 0.09 blocks per tick with the default
		// climbSpeed.
		double y = Math.max(this.baseY, this.mob.method_23318() - this.climbSpeed * 1.5D);
		this.mob.method_5814(this.anchorX, y, this.anchorZ);

		if (y <= this.baseY + 0.01D) {
			this.finished = true;
		}
	}

	/**
	 * Suelta un colgado previo que quedó con noGravity.
	 */
	private void releaseLegacyHang() {
		// Acts only on a mob that still has gravity off.
		if (!this.mob.method_5740()) {
			return;
		}
		this.mob.method_5875(false);
		this.mob.field_5960 = false;
		this.mob.field_6017 = 0.0F;
	}

	// ------------------------------------------------------------- helpers

	/**
	 * Al aparecer: colocarse directamente colgado de la hoja, sin navegar ni subir.
	 */
	private void snapToTree() {
		computeAnchors();
		// After a snap, the descent ends on the ground found under the leaf, not at the spawn
		// height.
		this.baseY = groundBelowLeaf();
		this.hangY = computeHangY();
		holdPosition();
		this.mob.method_5808(this.anchorX, this.hangY, this.anchorZ, this.mob.method_36454(), 0.0F);
		this.phase = Phase.HANG;
		this.phaseTicks = 0;
		tieThread();
		flip();
		if (this.icon && !this.ceiling) {
			BehaviorIcons.show(this.mob);
		}
	}

	private void beginClimb() {
		double targetY = computeHangY();
		// This also covers a target lower than the mob: the UP phase is skipped and the mob is set
		// straight to hangY.
		if (targetY <= this.mob.method_23318() + 0.3D) {
			// Ya está a la altura de colgar: sin ascenso
			computeAnchors();
			// baseY is the starting height, so the DOWN phase returns the mob here.
			this.baseY = this.mob.method_23318();
			this.hangY = targetY;
			holdPosition();
			this.mob.method_5814(this.anchorX, this.hangY, this.anchorZ);
			this.phase = Phase.HANG;
			this.phaseTicks = 0;
			tieThread();
			flip();
			if (this.icon) {
				BehaviorIcons.show(this.mob);
			}
			return;
		}
		this.phase = Phase.UP;
		this.phaseTicks = 0;
		computeAnchors();
		this.baseY = this.mob.method_23318();
		this.hangY = targetY;
		this.mob.method_5814(this.anchorX, this.mob.method_23318(), this.anchorZ);
		holdPosition();
		if (this.icon) {
			BehaviorIcons.show(this.mob);
		}
		this.mob.method_37908().method_43128(null, this.mob.method_23317(), this.mob.method_23318(),
				this.mob.method_23321(), class_3417.field_23061, class_3419.field_15254, 0.4F, 0.8F);
	}

	/** Aplica la yaw fija del colgado a cuerpo y cabeza. */
	private void applyHangYaw() {
		this.mob.method_36456(this.hangYaw);
		this.mob.method_5636(this.hangYaw);
		this.mob.method_5847(this.hangYaw);
	}

	/** Posición fija + yaw aleatoria + noGravity/noClip. */
	private void holdPosition() {
		// A new random yaw is picked every time the mob starts holding its position.
		this.hangYaw = this.mob.method_6051().method_43057() * 360.0F;
		applyHangYaw();
		this.mob.method_5942().method_6340();
		this.mob.method_5875(true);
		this.mob.field_5960 = true;
		SuffocationGuard.protect(this.mob);
	}

	// ------------------------------------------------------------ el hilo

	private void tieThread() {
		if (!this.thread || this.leaf == null) {
			return;
		}
		if (!(this.mob.method_37908() instanceof class_3218)) {
			return;
		}
		// This is the gap from the top of the head to the bottom of the leaf. For example, a leaf
		// at y 70, threadLength 0.6 and height 0.6 give hangY 68.8, a head at 69.4 and a thread of
		// 0.6. The length never goes below 0.05.
		float length = (float) (this.leaf.method_10264() - (this.mob.method_23318() + this.mob.method_17682()));
		VisualState.thread(this.mob, Math.max(0.05F, length));
	}

	/**
	 * Hilo con correa real atada a un soporte de armadura invisible en la hoja.
	 */
	@SuppressWarnings("unused")
	private void tieLegacyLeash(class_3218 level) {
		if (this.threadAnchor.get() != null) {
			return;
		}
		class_1531 anchor = (class_1531) class_1299.field_6131.method_5883(level);
		if (anchor == null) {
			return;
		}

		anchor.method_5648(true);
		anchor.method_5875(true);
		anchor.method_5684(true);
		anchor.method_5803(true);
		class_2487 tag = new class_2487();
		tag.method_10556("Marker", true);
		tag.method_10556("Invisible", true);
		tag.method_10556("NoGravity", true);
		tag.method_10556("Invulnerable", true);
		anchor.method_5651(tag);
		anchor.method_5808(this.leaf.method_10263() + 0.5D, this.leaf.method_10264(),
				this.leaf.method_10260() + 0.5D, 0.0F, 0.0F);
		anchor.method_5780(THREAD_TAG);

		level.method_8649(anchor);
		this.threadAnchor = new WeakReference<>(anchor);
		this.mob.method_5954(anchor, true);
		ThreadLeads.register(this.mob, anchor);
	}

	/**
	 * The reference is cleared before discarding, so a repeated call finds no anchor and discards
	 * nothing twice.
	 */
	private void cutThread() {
		VisualState.thread(this.mob, 0.0F); // hilo visual fuera

		class_1297 anchor = this.threadAnchor.get();
		this.threadAnchor = new WeakReference<>(null);

		if (this.mob.method_5934()) {
			this.mob.method_5932(true, false);
		}
		if (anchor != null) {
			EndOfTick.discard(anchor);
		}
		ThreadLeads.unregister(this.mob);
	}

	/**
	 * Descarta al final del tick un ancla de hilo cargada desde disco.
	 */
	public static void discardOrphanAnchor(class_1297 entity, boolean loadedFromDisk) {
		// Only tagged armor stands loaded from disk are removed, and only at the end of the tick.
		if (loadedFromDisk && entity instanceof class_1531
				&& entity.method_5752().contains(THREAD_TAG)) {
			EndOfTick.run(entity::method_31472);
		}
	}

	/**
	 * This removes every tagged armor stand in every world at once, including anchors still in
	 * use.
	 */
	public static void sweep(MinecraftServer server) {
		int count = 0;
		for (class_3218 world : server.method_3738()) {
			// Copied first, so discarding does not change the world's entity iteration while it runs.
			List<class_1297> entities = new ArrayList<>();
			world.method_27909().forEach(entities::add);
			for (class_1297 entity : entities) {
				if (entity instanceof class_1531
						&& entity.method_5752().contains(THREAD_TAG)) {
					entity.method_31472();
					count++;
				}
			}
		}
		if (count > 0) {
			TorraDor.LOGGER.info("[TorraDor] {} soportes de hilo huerfanos eliminados.", count);
		}
	}

	private double horizontalDistanceToLeaf() {
		double dx = this.mob.method_23317() - (this.leaf.method_10263() + 0.5D);
		double dz = this.mob.method_23321() - (this.leaf.method_10260() + 0.5D);
		return Math.sqrt(dx * dx + dz * dz);
	}

	private void computeAnchors() {
		this.anchorX = this.leaf.method_10263() + 0.5D;
		this.anchorZ = this.leaf.method_10260() + 0.5D;
	}

	/**
	 * Y de los pies al colgar: bajo la hoja, restando hilo y altura del mob.
	 */
	private double computeHangY() {
		// For example, a leaf at y 70 with threadLength 0.6 and height 0.6 gives 70 - 0.6 - 0.6 =
		// 68.8.
		return this.leaf.method_10264() - this.threadLength - this.mob.method_17682();
	}

	/**
	 * Primera posición con suelo debajo bajo la hoja, hasta 24 bloques; si no
	 * la hay, la Y actual del mob.
	 */
	private double groundBelowLeaf() {
		class_1937 level = this.mob.method_37908();
		class_2338 cursor = this.leaf.method_10074();
		// This scans at most 24 blocks starting one below the leaf and stops at the world floor.
		// It returns the Y of the first cell whose lower neighbour is not air, which is where the
		// feet rest.
		for (int i = 0; i < 24; i++) {
			if (cursor.method_10264() <= level.method_31607()) {
				break;
			}
			if (!level.method_8320(cursor.method_10074()).method_26215()) {
				return cursor.method_10264();
			}
			cursor = cursor.method_10074();
		}
		return this.mob.method_23318();
	}

	private class_2338 findHangSpot(int horizontalRange, int verticalRange) {
		return BlockScan.findNearest(this.mob.method_37908(), this.mob.method_24515(), horizontalRange, verticalRange,
				(level, pos) -> isHangSpot(level, pos) && isAvailable(pos));
	}

	private static boolean isAvailable(class_2338 pos) {
		class_1308 occupant = OCCUPIED_LEAVES.get(pos);
		// A reservation by a dead or removed mob counts as free, so entries left by mobs that
		// never ran stop do not block the leaf.
		return occupant == null || !occupant.method_5805() || occupant.method_31481();
	}

	private void reserveLeaf() {
		OCCUPIED_LEAVES.put(this.leaf, this.mob);
	}

	private void releaseLeaf() {
		if (this.leaf != null) {
			// Two-argument remove drops the entry only while this mob still holds it, so a mob
			// that took over a stale reservation keeps its claim.
			OCCUPIED_LEAVES.remove(this.leaf, this.mob);
		}
		if (!this.ceiling) {
			AmbientQuota.release(this.mob);
		}
	}

	private boolean isHangSpot(class_1937 level, class_2338 pos) {
		if (pos == null || !level.method_22340(pos)) {
			return false;
		}
		if (this.ceiling) {
			// Techo: bloque sólido por abajo que no sea hoja, sin cielo visible
			// debajo y con luz no mayor que maxLight.
			class_2680 state = level.method_8320(pos);
			// A ceiling spot must not be leaves and must have a full solid face pointing down.
			if (state.method_26164(class_3481.field_15503)
					|| !state.method_26206(level, pos, class_2350.field_11033)) {
				return false;
			}
			class_2338 below = pos.method_10074();
			// The block below must not see the sky, and its light must not exceed maxLight
			// (clamped to 0–15).
			if (level.method_8311(below)
					|| level.method_8314(class_1944.field_9282, below) > this.maxLight) {
				return false;
			}
		} else if (!level.method_8320(pos).method_26164(class_3481.field_15503)) {
			return false;
		}
		// Aire suficiente debajo para el hilo y el cuerpo
		int needed = 1 + (int) Math.ceil(this.threadLength + this.mob.method_17682());
		for (int dy = 1; dy <= needed; dy++) {
			if (!level.method_8320(pos.method_10087(dy)).method_26215()) {
				return false;
			}
		}
		return true;
	}
}
