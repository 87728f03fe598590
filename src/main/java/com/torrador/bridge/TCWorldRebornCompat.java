package com.torrador.bridge;

import com.torrador.CIConfig;
import com.torrador.TorraDor;
import com.torrador.platform.Platform;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1308;

/**
 * Compatibility with TC World Reborn. Registers a listener on its {@code ON_AI_FILTER_CHECK} event,
 * looked up reflectively so the mod stays optional, that keeps its AI off mobs we have reserved and,
 * when configured, off any mob while it rains. A missing or incompatible API leaves TC World Reborn's
 * AI untouched.
 */
public final class TCWorldRebornCompat {
	private static final String MODID = "tc_reborn";
	private static final String EVENTS_CLASS = "com.toancao.pokemonai.api.PokemonAIEvents";
	private static final String CALLBACK_CLASS = "com.toancao.pokemonai.api.PokemonAIEvents$AIFilterCheckCallback";

	// Weak keys: reserved mobs never leak, even if a release is missed.
	private static final Set<class_1308> RESERVED =
			Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));

	private static boolean initialised;
	private static boolean available;

	private TCWorldRebornCompat() {}

	private static void init() {
		if (initialised) return;
		// Set first, so registration is attempted once. After a failed attempt, available stays
		// false for the session and nothing is retried.
		initialised = true;
		if (!Platform.isModLoaded(MODID)) {
			TorraDor.LOGGER.info("[TorraDor] TC World Reborn no detectado; sin veto de vuelo que registrar.");
			return;
		}
		try {
			Class<?> eventsClass = Class.forName(EVENTS_CLASS);
			Object event = eventsClass.getField("ON_AI_FILTER_CHECK").get(null);
			Class<?> callbackType = Class.forName(CALLBACK_CLASS);
			// The proxy routes every interface call to handleFilterCheck, so the mod receives an
			// ordinary callback without this class compiling against its API.
			Object listener = Proxy.newProxyInstance(callbackType.getClassLoader(),
					new Class<?>[]{callbackType}, TCWorldRebornCompat::handleFilterCheck);
			Method register = findRegister(event.getClass(), callbackType);
			register.invoke(event, listener);
			available = true;
			TorraDor.LOGGER.info("[TorraDor] TC World Reborn detectado; veto de vuelo registrado "
					+ "(nuestros comportamientos aereos toman control exclusivo mientras cazan).");
		} catch (Throwable t) {
			available = false;
			TorraDor.LOGGER.warn("[TorraDor] TC World Reborn presente pero su API de veto no "
					+ "coincidio con lo esperado; los comportamientos aereos podrian pelear con su IA de vuelo. ({})", t.toString(), t);
		}
	}

	/**
	 * Finds a single-argument {@code register} accepting the callback on {@code eventRuntimeType} or a
	 * superclass, preferring one declared on an invokable class. Otherwise the first match found is made
	 * accessible.
	 */
	private static Method findRegister(Class<?> eventRuntimeType, Class<?> callbackType) throws NoSuchMethodException {
		Method inaccessible = null;
		// Walks from the runtime class up through its superclasses, because the event object may
		// be a subclass of the type that declares register.
		for (Class<?> c = eventRuntimeType; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals("register") && m.getParameterCount() == 1
						&& m.getParameterTypes()[0].isAssignableFrom(callbackType)) {
					// A match on a public, exported class is returned at once. setAccessible is
					// used on the first match seen only when no such class exists.
					if (isInvokable(c)) {
						return m;
					}
					if (inaccessible == null) {
						inaccessible = m;
					}
				}
			}
		}
		if (inaccessible == null) {
			throw new NoSuchMethodException("register(" + callbackType.getSimpleName() + ") en " + eventRuntimeType);
		}
		inaccessible.setAccessible(true);
		return inaccessible;
	}

	/** True when {@code c} is public and its package is exported to our module, so a normal reflective call works. */
	private static boolean isInvokable(Class<?> c) {
		return Modifier.isPublic(c.getModifiers())
				&& c.getModule().isExported(c.getPackageName(), TCWorldRebornCompat.class.getModule());
	}

	/**
	 * Answers TC World Reborn's filter check: {@code false} keeps its AI off reserved mobs and, with
	 * {@code tcFlightOffInRain} enabled, off any mob while it rains; {@code true} otherwise, including
	 * when the argument is not a mob.
	 */
	private static Object handleFilterCheck(Object proxy, Method method, Object[] args) {
		Object entity = args.length > 0 ? args[0] : null;
		if (!(entity instanceof class_1308 mob)) {
			return Boolean.TRUE;
		}
		// Both checks veto. Testing the reservation first only spares the config and world lookup.
		if (isReserved(mob)) {
			return Boolean.FALSE;
		}
		if (CIConfig.tcFlightOffInRain() && mob.method_37908().method_8419()) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/** Registers the filter listener if TC World Reborn is present. */
	public static void bootstrap() {
		init();
	}

	private static boolean isAvailable() {
		init();
		return available;
	}

	/**
	 * Reserves {@code mob} so TC World Reborn's AI stands down for it. No-op (safe) when TC World Reborn
	 * isn't available.
	 */
	public static void reserve(class_1308 mob) {
		// Without a registered listener nothing reads the set, so adding would only hold entries.
		if (!isAvailable()) return;
		RESERVED.add(mob);
	}

	/** Returns a mob to TC World Reborn's own AI. Safe to call when it was never reserved. */
	public static void release(class_1308 mob) {
		// Runs even when unavailable, since removing from an empty set does nothing.
		RESERVED.remove(mob);
	}

	/** True when our filter currently vetoes TC World Reborn's AI for this mob. */
	public static boolean isReserved(class_1308 mob) {
		return RESERVED.contains(mob);
	}
}
