package com.torrador.bridge;

import com.torrador.TorraDor;
import com.torrador.behavior.DittoTransformPassive;
import com.torrador.core.LineageRaids;
import com.torrador.platform.Platform;
import com.torrador.util.DittoFace;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1321;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4095;
import net.minecraft.class_4140;

/**
 * Única interfaz con Cobblemon. Todo el acceso a Cobblemon pasa por aquí, usando reflexión:
 * TorraDor funciona aunque Cobblemon no esté instalado. Cualquier operación que falle
 * se desactiva y devuelve un valor neutro.
 */
public final class CobblemonBridge {

    private CobblemonBridge() {
    }

    private static final String MODID = "cobblemon";
    private static final String POKEMON_ENTITY = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity";

    private static boolean initialised;
    private static boolean available;
    private static Class<?> pokemonEntityClass;
    private static Method getPokemon;

    /** La pose del PokemonEntity, cuando la expone la versión de Cobblemon instalada. */
    private static Method currentPoseType;
    private static boolean sleepQueryResolved;
    private static boolean sleepQueryWarned;
    private static Method isBattling;
    private static boolean isBattlingBroken;

    /** API para disparar evoluciones. Reflexiva con cacheo. */
    private static Constructor<?> evolutionAcceptedCtor;
    private static Object evolutionAcceptedObservable;
    private static Method emitEvolutionAccepted;
    private static Class<?> emitComponentType;
    private static Method isCanceled;
    private static Method forceEvolve;
    private static boolean evolutionTriggerBroken;
    private static boolean evolutionEventWarned;

    /** Partículas de entidad. Reflexivo y tolerante. */
    private static Constructor<?> entitySnowstormCtor;
    private static Method entitySendToPlayer;
    private static boolean entitySnowstormBroken;

    private static void init() {
        if (initialised) {
            return;
        }
        // Marked before the checks, so the outcome of the first call is final for the whole
        // session.
        initialised = true;
        if (!Platform.isModLoaded(MODID)) {
            TorraDor.LOGGER.warn("[TorraDor] Cobblemon no esta instalado; todos los comportamientos quedan inactivos.");
            return;
        }
        try {
            pokemonEntityClass = Class.forName(POKEMON_ENTITY);
            getPokemon = pokemonEntityClass.getMethod("getPokemon");
            available = true;
            TorraDor.LOGGER.info("[TorraDor] Cobblemon detectado; motor de comportamientos activo.");
        } catch (Throwable t) {
            TorraDor.LOGGER.error("[TorraDor] Cobblemon esta presente pero su API no coincide con " +
                    "lo esperado ({}); todos los comportamientos quedan inactivos.", t.toString());
            available = false;
        }
    }

    public static boolean isAvailable() {
        init();
        return available;
    }

    /** Si debe considerarse dormido: sueño vanilla o pose SLEEP actual del Pokémon. */
    public static boolean isSleeping(class_1308 mob) {
        // Vanilla sleep counts first and needs no Cobblemon at all.
        if (mob.method_6113()) {
            return true;
        }
        if (!isPokemon(mob)) {
            return false;
        }

        try {
            // The lookup is attempted once. After any failure the method stays null and the flag
            // stays set, so the pose is never queried again. The warning is printed only once.
            if (!sleepQueryResolved) {
                sleepQueryResolved = true;
                currentPoseType = pokemonEntityClass.getMethod("getCurrentPoseType");
            }
            if (currentPoseType == null) {
                return false;
            }
            Object pose = currentPoseType.invoke(mob);
            // Compared by enum constant name, so the pose enum class is never referenced directly.
            return pose instanceof Enum<?> value && "SLEEP".equals(value.name());
        } catch (ReflectiveOperationException | RuntimeException error) {
            if (!sleepQueryWarned) {
                sleepQueryWarned = true;
                TorraDor.LOGGER.warn(
                        "[TorraDor] Sleep pose query unavailable; vanilla sleep/rest guards remain active: {}",
                        error.toString());
            }
            currentPoseType = null;
            return false;
        }
    }

    public static boolean isPokemon(class_1297 entity) {
        if (!isAvailable()) {
            return false;
        }
        // A false result whenever Cobblemon is unavailable guarantees pokemonEntityClass and
        // getPokemon are set whenever this returns true.
        return pokemonEntityClass.isInstance(entity);
    }

    /** Conjunto NORMALIZADO de identificadores conocidos de la especie (ids, nombre, recurso...). */
    public static Set<String> speciesIds(class_1308 mob) {
        Object species = species(mob);
        if (species == null) {
            return Set.of();
        }
        // Insertion order is kept and duplicates collapse. A namespaced id "cobblemon:mr_mime"
        // contributes both "mrmime" (path) and "cobblemon:mrmime".
        Set<String> ids = new LinkedHashSet<>();
        for (String method : new String[]{"showdownId", "getShowdownId", "getName", "name"}) {
            addNormalised(ids, invokeString(species, method));
        }
        addNormalised(ids, resourcePath(species));
        addNormalised(ids, resourceId(species));
        return ids;
    }

    /** Tipos del Pokémon, normalizados, incluido el secundario. */
    public static Set<String> types(class_1308 mob) {
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return Set.of();
        }

        Set<String> types = new LinkedHashSet<>();
        Object iterable = invoke(pokemon, "getTypes");
        if (iterable instanceof Iterable<?> it) {
            for (Object type : it) {
                addTypeName(types, type);
            }
        }
        // The species types are used only when getTypes gives nothing. A null secondary type is
        // ignored by addTypeName.
        if (types.isEmpty()) {
            Object species = invoke(pokemon, "getSpecies");
            if (species != null) {
                addTypeName(types, invoke(species, "getPrimaryType"));
                addTypeName(types, invoke(species, "getSecondaryType"));
            }
        }
        return types;
    }

    private static boolean moveSetWarned;

    /** Movimientos equipados, normalizados. Devuelve un conjunto vacío si no hay API de movimientos. */
    public static Set<String> equippedMoves(class_1308 mob) {
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return Set.of();
        }
        try {
            Object moveSet = invoke(pokemon, "getMoveSet");
            if (moveSet == null) {
                return Set.of();
            }

            Iterable<?> moves = null;
            if (invoke(moveSet, "getMoves") instanceof Iterable<?> list) {
                moves = list;
            } else if (moveSet instanceof Iterable<?> it) {
                moves = it;
            }
            if (moves == null) {
                return Set.of();
            }
            Set<String> out = new LinkedHashSet<>();
            for (Object move : moves) {
                if (move == null) {
                    continue;
                }
                for (String method : new String[]{"showdownId", "getShowdownId", "getName", "name"}) {
                    addNormalised(out, invokeString(move, method));
                }
                // Collects both the move's own names and its template's names, so one move can
                // contribute several ids.
                Object template = invoke(move, "getTemplate");
                if (template != null) {
                    for (String method : new String[]{"showdownId", "getShowdownId", "getName", "name"}) {
                        addNormalised(out, invokeString(template, method));
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            if (!moveSetWarned) {
                moveSetWarned = true;
                TorraDor.LOGGER.warn("[TorraDor] Pokemon#getMoveSet no disponible ({}); " +
                        "los instintos que filtran por movimientos equipados quedaran inactivos.", describe(t));
            }
            return Set.of();
        }
    }

    /** ¿Tiene el Pokémon al menos uno de los movimientos indicados (ya normalizados) EQUIPADO? */
    public static boolean hasAnyEquippedMove(class_1308 mob, Set<String> normalizedMoveIds) {
        // Both sets must already be normalised; normaliseAll builds the argument.
        if (normalizedMoveIds == null || normalizedMoveIds.isEmpty()) {
            return false;
        }
        Set<String> equipped = equippedMoves(mob);
        // An empty set means "unknown" as well as "none", and both answer false.
        if (equipped.isEmpty()) {
            return false; // no hay manera de saberlo: mejor no aplicar
        }
        for (String move : equipped) {
            if (normalizedMoveIds.contains(move)) {
                return true;
            }
        }
        return false;
    }

    public static Set<String> eggGroups(class_1308 mob) {
        Object species = species(mob);
        if (species == null) {
            return Set.of();
        }
        Set<String> out = new LinkedHashSet<>();
        if (invoke(species, "getEggGroups") instanceof Iterable<?> groups) {
            for (Object group : groups) {
                // Non-enum entries are skipped.
                if (group instanceof Enum<?> e) {
                    addNormalised(out, e.name());
                }
            }
        }
        return out;
    }

    private static Method getTethering;
    private static boolean getTetheringBroken;

    /** ¿El Pokémon está pastoreado (tethered)? */
    public static boolean isPastured(class_1308 mob) {
        if (!isPokemon(mob) || getTetheringBroken) {
            return false;
        }
        try {
            if (getTethering == null) {
                getTethering = pokemonEntityClass.getMethod("getTethering");
            }
            // Any non-null tethering counts as pastured.
            return getTethering.invoke(mob) != null;
        } catch (Throwable t) {
            getTetheringBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] PokemonEntity#getTethering no disponible ({}); " +
                    "skipPastured no tendra efecto.", t.toString());
            return false;
        }
    }

    private static Method setBehaviourFlag;
    private static Object flyingFlag;
    private static boolean setBehaviourFlagBroken;

    /** Marca el flag FLYING del Pokémon para que adopte la pose de vuelo. */
    public static void setFlying(class_1308 mob, boolean flying) {
        if (!isPokemon(mob) || setBehaviourFlagBroken) {
            return;
        }
        try {
            if (setBehaviourFlag == null) {
                Class<?> flagClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonBehaviourFlag");
                setBehaviourFlag = pokemonEntityClass.getMethod("setBehaviourFlag", flagClass, boolean.class);
                // If any of the three lookups fails, the broken flag stops the partially filled
                // cache from ever being used.
                flyingFlag = flagClass.getField("FLYING").get(null);
            }
            setBehaviourFlag.invoke(mob, flyingFlag, flying);
        } catch (Throwable t) {
            setBehaviourFlagBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] PokemonEntity#setBehaviourFlag no disponible ({}); " +
                    "sin pose de vuelo.", t.toString());
        }
    }

    /**
     * Conmuta un ASPECTO de instinto sobre el Pokémon. Un AspectProvider registrado por nosotros
     * devuelve el conjunto de instinto del Pokémon, y {@code updateAspects()} lo resincroniza.
     */
    public static void setInstinctAspect(class_1308 mob, String aspect, boolean on) {
        if (aspectsBroken) {
            return;
        }
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return;
        }
        try {
            // The provider is registered before the map changes, so the first updateAspects
            // already sees the new set.
            registerAspectProvider();
            boolean changed;
            // The provider proxy reads this same map under the same lock while Cobblemon resyncs.
            synchronized (INSTINCT_ASPECTS) {
                Set<String> set = INSTINCT_ASPECTS.computeIfAbsent(pokemon, k -> new HashSet<>());
                changed = on ? set.add(aspect) : set.remove(aspect);
                // Empty sets are dropped, so the absence of an entry means "no instinct aspects".
                // clearInstinctAspects relies on that to skip resyncs.
                if (set.isEmpty()) {
                    INSTINCT_ASPECTS.remove(pokemon);
                }
            }
            // Resyncs only on a real change. Repeating the same toggle costs no updateAspects
            // call.
            if (changed) {
                pokemon.getClass().getMethod("updateAspects").invoke(pokemon);
            }
        } catch (Throwable t) {
            aspectsBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] Aspectos de instinto no disponibles ({}); " +
                    "sin capas visuales.", t.toString());
        }
    }

    /** Aspectos del propio Pokémon [0] y de la entidad viva [1]; null donde no se pueden leer. */
    public static Set<String>[] readAspects(class_1308 mob) {
        // out[0] stays null when the mob is not a Pokémon. Either slot is null when getAspects
        // cannot be read.
        Set<String>[] out = new Set[2];
        Object pokemon = pokemon(mob);
        if (pokemon != null) {
            out[0] = asStringSet(invoke(pokemon, "getAspects"));
        }
        out[1] = asStringSet(invoke(mob, "getAspects"));
        return out;
    }

    public static String formName(class_1308 mob) {
        return invokeString(invoke(pokemon(mob), "getForm"), "getName");
    }

    private static Set<String> asStringSet(Object value) {
        if (value instanceof Iterable<?> items) {
            // Sorted, so two reads with the same aspects compare equal in the same order.
            // Non-string entries are dropped.
            Set<String> out = new TreeSet<>();
            for (Object item : items) {
                if (item instanceof String s) {
                    out.add(s);
                }
            }
            return out;
        }
        return null;
    }

    /** Retira todos los aspectos de instinto del Pokémon, si los hay. */
    public static void clearInstinctAspects(class_1308 mob) {
        if (aspectsBroken) {
            return;
        }
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return;
        }
        boolean had;
        synchronized (INSTINCT_ASPECTS) {
            // The entry is removed before updateAspects, so the provider already returns an empty
            // set during the resync.
            had = INSTINCT_ASPECTS.remove(pokemon) != null;
        }
        if (!had) {
            return; // nunca llegó a teñirse: no hay nada que resincronizar
        }
        try {
            pokemon.getClass().getMethod("updateAspects").invoke(pokemon);
        } catch (Throwable t) {
            aspectsBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] Aspectos de instinto no disponibles ({}); " +
                    "sin capas visuales.", describe(t));
        }
    }

    /** Copia de los aspectos de instinto activos del Pokémon. */
    public static Set<String> instinctAspects(class_1308 mob) {
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return Set.of();
        }
        synchronized (INSTINCT_ASPECTS) {
            Set<String> existing = INSTINCT_ASPECTS.get(pokemon);
            // An immutable copy is taken inside the lock, so callers never touch the shared set.
            return existing == null ? Set.of() : Set.copyOf(existing);
        }
    }

    /** Si la API de aspectos falló y quedó desactivada. */
    public static boolean aspectsUnavailable() {
        return aspectsBroken;
    }

    /** Aspectos de instinto por Pokémon, que el provider devuelve al sincronizar. */
    private static final Map<Object, Set<String>> INSTINCT_ASPECTS = new WeakHashMap<>();
    private static boolean aspectProviderRegistered;
    private static boolean aspectsBroken;
    /** Resolución reflexiva, cacheada. */
    private static Method isEvolving;
    private static Method getEvolutionEntity;
    private static boolean isEvolvingBroken;
    private static Method recallWithAnimation;
    private static boolean recallBroken;
    /** Resultado cacheado de {@link #forceEvolveNeedsOwner()}. */
    private static Boolean forceEvolveNeedsOwner;

    private static synchronized void registerAspectProvider() throws ReflectiveOperationException {
        if (aspectProviderRegistered) {
            return;
        }
        Class<?> providerClass = Class.forName("com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider");
        Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
        // A one-slot holder lets the handler return the proxy itself before the proxy variable
        // exists. It is filled right after creation.
        Object[] self = new Object[1];
        Object provider = Proxy.newProxyInstance(providerClass.getClassLoader(),
                new Class[]{providerClass}, (proxy, method, args) -> switch (method.getName()) {
                    case "provide" -> {
                        if (args == null || args.length != 1 || !pokemonClass.isInstance(args[0])) {
                            yield Set.of();
                        }
                        synchronized (INSTINCT_ASPECTS) {
                            Set<String> set = INSTINCT_ASPECTS.get(args[0]);
                            // Returns a copy, so Cobblemon never holds the live set that
                            // setInstinctAspect mutates.
                            yield set == null ? Set.<String>of() : Set.copyOf(set);
                        }
                    }
                    // Calls to register on the provider itself return the provider.
                    case "register" -> self[0];
                    // Identity hashCode and equals keep the proxy distinct in any registry
                    // collection.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "TorraDor aspect provider";
                    default -> null;
                });
        self[0] = provider;
        Object companion = providerClass.getField("Companion").get(null);
        companion.getClass().getMethod("register", providerClass).invoke(companion, provider);
        // Set only after register succeeds. A failure propagates to the caller, which disables
        // aspects for good.
        aspectProviderRegistered = true;
    }

    public static boolean isOwned(class_1308 mob) {
        // Uses the vanilla tamable owner, not Cobblemon's owner UUID.
        return mob instanceof class_1321 tamable && tamable.method_6139() != null;
    }

    /**
     * Devuelve la entidad del Pokémon del {@code slot} de la party de {@code player}, o
     * {@code null}. Vía {@code Cobblemon.getStorage()}; si la API no encaja, devuelve {@code null}.
     */
    public static class_1308 partyEntity(class_3222 player, int slot) {
        if (!isAvailable()) {
            return null;
        }
        try {
            Class<?> cobblemon = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object storage = invoke(cobblemon.getField("INSTANCE").get(null), "getStorage");
            if (storage == null) {
                return null;
            }

            Object party = null;
            // The first getParty overload whose parameter accepts this player object is used.
            for (Method m : storage.getClass().getMethods()) {
                if (m.getName().equals("getParty") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(player)) {
                    party = m.invoke(storage, player);
                    break;
                }
            }
            if (party == null) {
                return null;
            }
            Object pokemon = null;
            for (Method m : party.getClass().getMethods()) {
                // The slot goes straight to get(int). Any exception it throws, such as an
                // out-of-range slot, is caught and yields null.
                if (m.getName().equals("get") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == int.class) {
                    pokemon = m.invoke(party, slot);
                    break;
                }
            }
            // Null when the slot holds no live entity.
            return invoke(pokemon, "getEntity") instanceof class_1308 mob ? mob : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** ¿Está el Pokémon en combate? Si la API no está disponible, devuelve false. */
    public static boolean isBattling(class_1308 mob) {
        if (!isPokemon(mob) || isBattlingBroken) {
            return false;
        }
        try {
            if (isBattling == null) {
                isBattling = pokemonEntityClass.getMethod("isBattling");
            }
            Object result = isBattling.invoke(mob);
            return result instanceof Boolean b && b;
        } catch (Throwable t) {
            isBattlingBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] PokemonEntity#isBattling no disponible ({}); " +
                    "los comportamientos no podran evitar interrumpir combates.", t.toString());
            return false;
        }
    }

    /** Si el Pokémon está evolucionando: {@code isEvolving()} o, si no existe, {@code getEvolutionEntity()}. */
    public static boolean isEvolving(class_1308 mob) {
        if (!isPokemon(mob) || isEvolvingBroken) {
            return false;
        }
        try {
            // isEvolving is preferred. getEvolutionEntity is looked up only when isEvolving is
            // missing. If both are missing, the outer catch disables the check.
            if (isEvolving == null && getEvolutionEntity == null) {
                try {
                    isEvolving = pokemonEntityClass.getMethod("isEvolving");
                } catch (NoSuchMethodException e) {
                    getEvolutionEntity = pokemonEntityClass.getMethod("getEvolutionEntity");
                }
            }
            if (isEvolving != null) {
                return isEvolving.invoke(mob) instanceof Boolean b && b;
            }
            return getEvolutionEntity.invoke(mob) != null;
        } catch (Throwable t) {
            isEvolvingBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] no se puede saber si un Pokemon evoluciona ({}); " +
                    "los comportamientos no se pausaran durante la evolucion.", t.toString());
            return false;
        }
    }

    /** Debilita al Pokémon: vida de Minecraft a 0 y, si se puede, también sus PS de Cobblemon. */
    public static void faint(class_1308 mob) {
        // Vanilla health is always zeroed, even for non-Pokémon or when Cobblemon HP cannot be
        // set.
        mob.method_6033(0.0F); // 1. vida de Minecraft

        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return;
        }
        try {
            pokemon.getClass().getMethod("setCurrentHealth", int.class).invoke(pokemon, 0); // 2. salud de Cobblemon
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] no se pudo dejar sin PS al Pokemon: {}", describe(t));
        }
    }

    /**
     * Guarda un Pokémon con dueño en su Poké Ball con animación. Si la variante animada no está
     * disponible, se usa {@code Pokemon#recall}.
     */
    public static boolean recall(class_1308 mob) {
        if (!isPokemon(mob) || !isOwned(mob)) {
            return false;
        }
        // After one failure the animated variant is skipped for good and plain recall is used,
        // without logging its failures.
        if (!recallBroken) {
            try {
                if (recallWithAnimation == null) {
                    recallWithAnimation = pokemonEntityClass.getMethod("recallWithAnimation");
                }
                recallWithAnimation.invoke(mob);
                return true;
            } catch (Throwable t) {
                recallBroken = true;
                TorraDor.LOGGER.warn("[TorraDor] PokemonEntity#recallWithAnimation no disponible " +
                        "({}); se usa Pokemon#recall sin animacion.", describe(t));
            }
        }
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return false;
        }
        try {
            pokemon.getClass().getMethod("recall").invoke(pokemon);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Disparo de evoluciones por comportamiento ----

    /** Evolución disparada por comportamiento, avisando a los mods de animación. */
    public static boolean triggerEvolutionTo(class_1308 mob, String targetSpeciesId) {
        return triggerEvolutionTo(mob, targetSpeciesId, true);
    }

    /**
     * Fuerza una evolución hacia la especie indicada ({@code targetSpeciesId}, se normaliza).
     *
     * Busca, entre las evoluciones definidas para el Pokémon, la que lleve a esa especie. Si el
     * Pokémon no tiene dueño y forzar requiere dueño, aplica el resultado con
     * {@code PokemonProperties#apply}. Si no, emite {@code EVOLUTION_ACCEPTED} (cuando
     * {@code notifyAnimationMods}) y, si nadie lo cancela, aplica {@code forceEvolve}.
     *
     * @return {@code true} si la evolución quedó aplicada, ya era de esa especie o la reclamó otro
     * mod al cancelar el evento; {@code false} en otro caso.
     */
    public static boolean triggerEvolutionTo(class_1308 mob, String targetSpeciesId, boolean notifyAnimationMods) {
        if (!isAvailable() || evolutionTriggerBroken) {
            return false;
        }
        // The constructor serves as the "resolved" marker. If a later lookup in
        // resolveEvolutionTrigger throws, the broken flag keeps the partial cache from being
        // reused.
        if (evolutionAcceptedCtor == null) {
            try {
                resolveEvolutionTrigger();
            } catch (Throwable t) {
                evolutionTriggerBroken = true;
                TorraDor.LOGGER.warn("[TorraDor] no se pudo resolver la API de evolucion de " +
                        "Cobblemon ({}); las evoluciones disparadas por comportamiento quedan inactivas.", t.toString());
                return false;
            }
        }
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return false;
        }
        Object evolution = findEvolutionTo(pokemon, targetSpeciesId);
        if (evolution == null) {
            TorraDor.LOGGER.info("[TorraDor] Cobblemon no define ninguna evolucion hacia '{}' para " +
                    "este Pokemon; no se fuerza nada.", targetSpeciesId);
            return false;
        }
        // The wild path is taken only when there is no owner UUID and the owner heuristic says
        // forceEvolve needs one.
        if (invoke(pokemon, "getOwnerUUID") == null && forceEvolveNeedsOwner()) {
            // Checked before applying, so a repeated call on an already evolved wild Pokémon
            // returns true without reapplying.
            if (hasSpecies(pokemon, targetSpeciesId)) {
                return true;
            }
            // Salvaje: se aplica el resultado de la evolución directamente sobre el Pokémon.
            Object result = invoke(evolution, "getResult");
            if (result == null) {
                return false;
            }
            try {
                // The first apply overload whose parameter accepts this Pokémon is used.
                for (Method m : result.getClass().getMethods()) {
                    if (m.getName().equals("apply") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(pokemon)) {
                        m.invoke(result, pokemon);
                        return true;
                    }
                }
                TorraDor.LOGGER.warn("[TorraDor] PokemonProperties#apply(Pokemon) no encontrado; no " +
                        "se evoluciona al salvaje hacia '{}'.", targetSpeciesId);
                return false;
            } catch (Throwable t) {
                TorraDor.LOGGER.warn("[TorraDor] no se pudo evolucionar al salvaje hacia '{}': {}",
                        targetSpeciesId, describe(t), unwrap(t));
            }
            return false;
        }

        // Anuncio cancelable: si otro mod lo cancela, se da por reclamado.
        boolean claimedByAnimation = false;
        if (notifyAnimationMods) {
            try {
                Object event = evolutionAcceptedCtor.newInstance(pokemon, evolution);
                // Emit takes varargs, so the array must have the exact component type of the
                // resolved method. A plain Object[] fails the reflective call with an argument
                // type mismatch.
                Object args = Array.newInstance(emitComponentType, 1);
                Array.set(args, 0, event);
                emitEvolutionAccepted.invoke(evolutionAcceptedObservable, args);
                // A cancelled event counts as claimed by another mod, and forceEvolve is skipped.
                claimedByAnimation = isCanceled.invoke(event) instanceof Boolean b && b;
            } catch (Throwable t) {
                // An event failure is logged once and does not stop the evolution. Execution falls
                // through to forceEvolve.
                if (!evolutionEventWarned) {
                    evolutionEventWarned = true;
                    TorraDor.LOGGER.warn("[TorraDor] EVOLUTION_ACCEPTED fallo ({}); se evoluciona " +
                            "igualmente por Evolution#forceEvolve, pero sin cinematica.", describe(t), unwrap(t));
                }
            }
        }
        if (claimedByAnimation) {
            return true;
        }
        // Checked after the event, in case a listener already changed the species. This avoids
        // evolving twice.
        if (hasSpecies(pokemon, targetSpeciesId)) {
            return true;
        }

        try {
            forceEvolve.invoke(evolution, pokemon);
            return true;
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] Evolution#forceEvolve fallo hacia '{}': {}",
                    targetSpeciesId, describe(t), unwrap(t));
            return false;
        }
    }

    /**
     * ¿Hace falta dueño para forzar una evolución? Se considera que sí cuando Cobblemon expone el
     * evento {@code POKEMON_GAINED}.
     */
    private static boolean forceEvolveNeedsOwner() {
        // The Boolean is tri-state: null means not probed yet. The probe runs once and is cached
        // either way.
        if (forceEvolveNeedsOwner == null) {
            boolean needs;
            try {
                // Only the presence of this field is tested. Its value is never read.
                Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents").getField("POKEMON_GAINED");
                needs = true;
            } catch (Throwable t) {
                needs = false;
            }
            forceEvolveNeedsOwner = needs;
        }
        return forceEvolveNeedsOwner;
    }

    /** ¿Ya es de la especie pedida? */
    private static boolean hasSpecies(Object pokemon, String speciesId) {
        String wanted = normalise(speciesId);
        if (wanted == null) {
            return false;
        }
        Object species = invoke(pokemon, "getSpecies");
        if (species == null) {
            return false;
        }
        for (String method : new String[]{"showdownId", "getShowdownId", "getName", "name"}) {
            if (wanted.equals(normalise(invokeString(species, method)))) {
                return true;
            }
        }
        // Covers both forms: "cobblemon:ditto" matches the resource id, and "ditto" matches the
        // showdown id, name or resource path.
        return wanted.equals(normalise(resourcePath(species))) || wanted.equals(normalise(resourceId(species)));
    }

    /** La causa real de un {@code InvocationTargetException}. */
    private static Throwable unwrap(Throwable t) {
        return t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
    }

    private static String describe(Throwable t) {
        return unwrap(t).toString();
    }

    /** Resuelve, vía reflexión, el evento y el método de forzado de evolución. */
    private static void resolveEvolutionTrigger() throws Exception {
        Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
        Class<?> evolutionInterfaceClass = Class.forName("com.cobblemon.mod.common.api.pokemon.evolution.Evolution");
        Class<?> eventClass = Class.forName(
                "com.cobblemon.mod.common.api.events.pokemon.evolution.EvolutionAcceptedEvent");
        evolutionAcceptedCtor = eventClass.getConstructor(pokemonClass, evolutionInterfaceClass);

        Class<?> eventsClass = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents");
        evolutionAcceptedObservable = eventsClass.getField("EVOLUTION_ACCEPTED").get(null);
        resolveEmit(evolutionAcceptedObservable.getClass());
        isCanceled = eventClass.getMethod("isCanceled");

        forceEvolve = evolutionInterfaceClass.getMethod("forceEvolve", pokemonClass);
    }

    /**
     * Localiza {@code emit(...)} con un único parámetro array, prefiriendo el método que no sea
     * puente ni sintético.
     */
    private static void resolveEmit(Class<?> observableClass) throws NoSuchMethodException {
        // getMethods can list a generic bridge copy of emit next to the concrete one. The
        // non-bridge method is preferred, and the first bridge or synthetic match is used only
        // when no other exists.
        Method fallback = null;
        for (Method method : observableClass.getMethods()) {
            if ("emit".equals(method.getName())
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isArray()) {
                if (!method.isBridge() && !method.isSynthetic()) {
                    emitEvolutionAccepted = method;
                    emitComponentType = method.getParameterTypes()[0].getComponentType();
                    return;
                }
                if (fallback == null) {
                    fallback = method;
                }
            }
        }
        if (fallback == null) {
            throw new NoSuchMethodException("emit(...) en " + observableClass.getName());
        }
        emitEvolutionAccepted = fallback;
        emitComponentType = fallback.getParameterTypes()[0].getComponentType();
    }

    /** Devuelve la {@code Evolution} del Pokémon cuyo destino es la especie indicada, o null. */
    private static Object findEvolutionTo(Object pokemon, String targetSpeciesId) {
        Object evolutions = invoke(pokemon, "getEvolutions");
        if (!(evolutions instanceof Iterable<?> it)) {
            return null;
        }
        // The target is compared with the normalised species string of each evolution result, and
        // the first match wins. "Mr. Mime" matches "mr_mime", but a namespaced target such as
        // "cobblemon:mrmime" does not match a bare "mrmime".
        String target = normalise(targetSpeciesId);
        if (target == null) {
            return null;
        }
        for (Object evolution : it) {
            Object result = invoke(evolution, "getResult");
            if (target.equals(normalise(invokeString(result, "getSpecies")))) {
                return evolution;
            }
        }
        return null;
    }

    // ---- Partículas de entidad ----

    /**
     * Envía un snowstorm de partícula anclado a la entidad a los jugadores en un radio de 48 bloques.
     * Ante cualquier fallo, las partículas de entidad quedan desactivadas.
     */
    public static void trySendEntityParticle(class_1308 mob, String fullId, String locator) {
        // Runs only on the server level. Any failure disables entity particles permanently and
        // silently.
        if (!isAvailable() || entitySnowstormBroken || mob.method_31481()) {
            return;
        }
        if (!(mob.method_37908() instanceof class_3218 level)) {
            return;
        }
        class_2960 rl = class_2960.method_12829(fullId);
        // A null from the parse sends nothing.
        if (rl == null) {
            return;
        }
        try {
            if (entitySnowstormCtor == null) {
                resolveEntityParticle();
            }
            // One packet is built and sent to each nearby player.
            Object packet = entitySnowstormCtor.newInstance(rl, mob.method_5628(), locator);
            for (class_3222 p : level.method_8390(class_3222.class,
                    mob.method_5829().method_1014(48.0), x -> true)) {
                entitySendToPlayer.invoke(packet, p);
            }
        } catch (Throwable t) {
            entitySnowstormBroken = true;
        }
    }

    private static void resolveEntityParticle() throws Exception {
        Class<?> cls = Class.forName(
                "com.cobblemon.mod.common.net.messages.client.effect.SpawnSnowstormEntityParticlePacket");
        for (Constructor<?> c : cls.getConstructors()) {
            Class<?>[] params = c.getParameterTypes();
            // Matched on the exact parameter list (id, int, String).
            if (params.length == 3 && params[0] == class_2960.class
                    && params[1] == int.class && params[2] == String.class) {
                entitySnowstormCtor = c;
                break;
            }
        }
        if (entitySnowstormCtor == null) {
            throw new NoSuchMethodException("ctor");
        }
        entitySendToPlayer = cls.getMethod("sendToPlayer", class_3222.class);
    }

    // ---- Estado vivo: vida, etiquetas y estadísticas ----

    public static int level(class_1308 mob, int fallback) {
        return invoke(pokemon(mob), "getLevel") instanceof Integer i ? i : fallback;
    }

    /** Fracción 0-1 de los PS de Cobblemon; 1 si no se puede leer. */
    public static float healthFraction(class_1308 mob) {
        Object pokemon = pokemon(mob);
        return invoke(pokemon, "getCurrentHealth") instanceof Number current
                && maxHealth(pokemon) instanceof Number max && max.intValue() > 0
                ? Math.min(1F, current.floatValue() / max.floatValue()) : 1F;
    }

    /** PS máximos: {@code getMaxHealth()} o, si no existe, {@code getHp()}. */
    private static Object maxHealth(Object pokemon) {
        Object max = invoke(pokemon, "getMaxHealth");
        return max != null ? max : invoke(pokemon, "getHp");
    }

    /** ¿Lleva algún estado persistente? */
    public static boolean hasPersistentStatus(class_1308 mob) {
        return invoke(pokemon(mob), "getStatus") != null;
    }

    /** ¿Puede dormirse, según Cobblemon? */
    public static boolean canSleep(class_1308 mob) {
        if (!isPokemon(mob)) {
            return false;
        }
        try {
            return pokemonEntityClass.getMethod("canSleep").invoke(mob) instanceof Boolean sleeps && sleeps;
        } catch (Throwable t) {
            return false;
        }
    }

    /** ¿Tiene el estado persistente Dormido de Cobblemon? Distinto del sueño vanilla del mob. */
    public static boolean hasSleepStatus(class_1308 mob) {
        // The first getStatus returns the persistent status holder and the second returns the
        // status inside it. Any missing step yields null.
        Object status = invoke(invoke(pokemon(mob), "getStatus"), "getStatus");
        // The null check matters: without it, an unreadable status and an unresolved SLEEP (both
        // null) would compare equal and report sleep. The comparison is by identity against the
        // single SLEEP object.
        return status != null && status == sleepStatus();
    }

    private static Object sleepStatusObject;
    private static boolean sleepStatusBroken;

    /**
     * Resolved once. After a failure it stays null and callers treat sleep as unsupported.
     */
    private static Object sleepStatus() {
        if (sleepStatusObject != null || sleepStatusBroken) {
            return sleepStatusObject;
        }
        try {
            Class<?> statuses = Class.forName("com.cobblemon.mod.common.api.pokemon.status.Statuses");
            Object instance = statuses.getField("INSTANCE").get(null);
            sleepStatusObject = statuses.getMethod("getSLEEP").invoke(instance);
        } catch (Throwable t) {
            sleepStatusBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] Statuses.SLEEP no disponible ({}); roost sin pose de sueno.",
                    t.toString());
        }
        return sleepStatusObject;
    }

    /** Aplica o retira el estado Dormido; {@code true} si cambió algo. */
    public static boolean setSleepStatus(class_1308 mob, boolean asleep) {
        Object pokemon = pokemon(mob);
        Object sleep = sleepStatus();
        if (pokemon == null || sleep == null) {
            return false;
        }
        try {
            if (asleep) {
                // Never overwrites another status: any existing status makes this a no-op that
                // returns false.
                if (invoke(pokemon, "getStatus") != null) {
                    return false;
                }
                for (Method m : pokemon.getClass().getMethods()) {
                    if (m.getName().equals("applyStatus") && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(sleep)) {
                        m.invoke(pokemon, sleep);
                        return true;
                    }
                }
                return false;
            }
            // Waking clears the status only when it is sleep, so other statuses are left in place.
            if (!hasSleepStatus(mob)) {
                return false;
            }
            for (Method m : pokemon.getClass().getMethods()) {
                if (m.getName().equals("setStatus") && m.getParameterCount() == 1) {
                    // The one-element array passes a single null argument. A bare null would be
                    // read as "no arguments" and the call would fail on argument count.
                    m.invoke(pokemon, new Object[]{null});
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] no se pudo cambiar el estado Sueno: {}", describe(t));
            return false;
        }
    }

    /**
     * Sana una fracción de los PS máximos y, si se pidió, el estado persistente. Si cambió algo,
     * sana también la misma fracción de la vida de Minecraft.
     */
    public static boolean healPokemon(class_1308 mob, double fraction, boolean cureStatus) {
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return false;
        }
        boolean changed = false;
        try {
            if (invoke(pokemon, "getCurrentHealth") instanceof Number current
                    && maxHealth(pokemon) instanceof Number max
                    && max.intValue() > 0 && current.intValue() < max.intValue()) {
                // Heals at least 1 HP and never past the maximum. With max 120 and fraction 0.1,
                // ceil(12) = 12 HP. With fraction 0.001, ceil(0.12) gives 1 HP. With current 115,
                // the result caps at 120. A fraction of zero or below still heals 1 HP.
                int next = Math.min(max.intValue(), current.intValue()
                        + Math.max(1, (int) Math.ceil(max.intValue() * fraction)));
                pokemon.getClass().getMethod("setCurrentHealth", int.class).invoke(pokemon, next);
                changed = true;
            }
            // Any persistent status is cleared, not only sleep, through the first one-argument
            // setStatus found.
            if (cureStatus && invoke(pokemon, "getStatus") != null) {
                for (Method m : pokemon.getClass().getMethods()) {
                    if (m.getName().equals("setStatus") && m.getParameterCount() == 1) {
                        // The one-element array passes a single null argument rather than an empty
                        // argument list.
                        m.invoke(pokemon, new Object[]{null});
                        changed = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] no se pudo curar al Pokemon: {}", describe(t));
            return false;
        }
        // The vanilla heal is applied only when Cobblemon state changed and vanilla health is
        // below its maximum. It uses the same fraction of the vanilla maximum.
        if (changed && mob.method_6032() < mob.method_6063()) {
            mob.method_6025((float) (mob.method_6063() * fraction));
        }
        return changed;
    }

    /** Memoria PATH_COOLDOWN de Cobblemon, buscada una sola vez. */
    private static volatile Object pathCooldownMemory;
    private static volatile boolean pathCooldownLooked;

    /**
     * Congela un rato la marcha: borra el objetivo de paseo del cerebro y, si existe, fija
     * PATH_COOLDOWN durante {@code ticks}.
     */
    @SuppressWarnings("unchecked")
    public static void holdBrainMovement(class_1308 mob, int ticks) {
        if (mob == null) {
            return;
        }
        try {
            class_4095<?> brain = mob.method_18868();
            if (brain.method_18896(class_4140.field_18445)) {
                brain.method_18875(class_4140.field_18445);
            }
            // Volatile flags mean two threads may both do the lookup. They store the same result,
            // so only the first finished lookup matters.
            if (!pathCooldownLooked) {
                Object found = null;
                try {
                    found = Class.forName("com.cobblemon.mod.common.CobblemonMemories")
                            .getField("PATH_COOLDOWN").get(null);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    // Opcional: sin esta memoria basta con borrar el objetivo de paseo.
                }
                // Anything that is not of the expected memory type is treated as absent.
                pathCooldownMemory = found instanceof class_4140 ? found : null;
                pathCooldownLooked = true;
            }
            if (pathCooldownMemory instanceof class_4140<?> type) {
                // The memory expires after at least 1 tick; 0 or negative ticks still hold for one
                // tick.
                brain.method_24525((class_4140<Object>) type, Boolean.TRUE, Math.max(1, ticks));
            }
        } catch (RuntimeException | LinkageError failed) {
            // Best-effort: nunca debe romper el tick.
        }
    }

    public static int speedStat(class_1308 mob, int fallback) {
        return invoke(pokemon(mob), "getSpeed") instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * Género del Pokémon en minúsculas, o null si no se puede leer.
     */
    public static String gender(class_1308 mob) {
        Object gender = invoke(pokemon(mob), "getGender");
        if (gender instanceof Enum<?> e) {
            return e.name().toLowerCase(Locale.ROOT);
        }
        // Non-enum values fall back to their toString, lowercased.
        return gender == null ? null : gender.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Naturaleza del Pokémon, normalizada (p. ej. "timid"). Usa {@code getEffectiveNature} y, si
     * no existe, {@code getNature}. Vacía si no se puede leer.
     */
    public static String nature(class_1308 mob) {
        Object pokemon = pokemon(mob);
        // The effective nature is preferred.
        Object nature = invoke(pokemon, "getEffectiveNature");
        if (nature == null) {
            nature = invoke(pokemon, "getNature");
        }
        return nameOf(invoke(nature, "getName"));
    }

    /** Habilidad del Pokémon, normalizada (p. ej. "guts", "levitate"). Vacía si no se puede leer. */
    public static String ability(class_1308 mob) {
        return nameOf(invoke(invoke(pokemon(mob), "getAbility"), "getName"));
    }

    /** Nombre dado como recurso (se usa su ruta) o como texto, normalizado; vacío si no hay. */
    private static String nameOf(Object name) {
        // Only the path of a resource name is used: "cobblemon:timid" gives "timid". Unreadable
        // names give an empty string, never null.
        String raw = name instanceof class_2960 location ? location.method_12832()
                : name instanceof String s ? s : null;
        String id = normalise(raw);
        return id == null ? "" : id;
    }

    /** Tamaño relativo del Pokémon ({@code scaleModifier}). {@code fallback} si no se puede leer. */
    public static double scale(class_1308 mob, double fallback) {
        return invoke(pokemon(mob), "getScaleModifier") instanceof Number n ? n.doubleValue() : fallback;
    }

    /** Fija el {@code scaleModifier} del Pokémon; {@code false} si no se puede. */
    public static boolean setScale(class_1308 mob, float scale) {
        Object pokemon = pokemon(mob);
        if (pokemon == null) {
            return false;
        }
        try {
            pokemon.getClass().getMethod("setScaleModifier", float.class).invoke(pokemon, scale);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Materialización de los minions ----

    /** Crea un Pokémon salvaje sin jugador causante. */
    public static class_1308 spawnWild(class_3218 level, String speciesId, int pokemonLevel,
                                       double x, double y, double z) {
        return spawnWild(level, speciesId, pokemonLevel, x, y, z, null);
    }

    /**
     * Crea un Pokémon salvaje por {@code PokemonProperties.parse("especie level=N")} +
     * {@code createEntity}, lo coloca en la posición dada y lo añade al mundo. {@code null} si
     * Cobblemon no existe o la reflexión falla.
     */
    public static class_1308 spawnWild(class_3218 level, String speciesId, int pokemonLevel,
                                       double x, double y, double z, class_3222 cause) {
        return spawnWildPrepared(level, speciesId, pokemonLevel, x, y, z, cause, mob -> {});
    }

    /**
     * Como {@link #spawnWild}, pero aplica {@code prepare} antes de añadirlo al mundo. Si
     * {@code prepare} lanza, se descarta la entidad ya creada.
     */
    public static class_1308 spawnWildPrepared(class_3218 level, String speciesId, int pokemonLevel,
                                               double x, double y, double z, class_3222 cause,
                                               Consumer<class_1308> prepare) {
        if (!isAvailable() || spawnBroken) {
            return null;
        }
        try {
            if (propsParse == null) {
                Class<?> props = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
                propsCompanion = props.getField("Companion").get(null);
                // propsParse acts as the "resolved" marker. If a later lookup fails, spawning is
                // disabled, so the partial cache is never used.
                propsParse = propsCompanion.getClass().getMethod("parse", String.class);
                // createEntity(level, player) es opcional.
                try {
                    propsCreateEntityFor = props.getMethod("createEntity", class_1937.class, class_3222.class);
                } catch (NoSuchMethodException gone) {
                    propsCreateEntityFor = null;
                }
                propsCreateEntity = props.getMethod("createEntity", class_1937.class);
            }
            // The level is clamped to at least 1: a level of 0 produces "ditto level=1" for
            // species "ditto". The species id is inserted as given.
            Object parsed = propsParse.invoke(propsCompanion, speciesId + " level=" + Math.max(1, pokemonLevel));
            // The player-aware createEntity is used only when a cause is given and that overload
            // exists. Otherwise the level-only overload is used.
            Object created = cause != null && propsCreateEntityFor != null
                    ? propsCreateEntityFor.invoke(parsed, level, cause) : propsCreateEntity.invoke(parsed, level);
            if (!(created instanceof class_1308 mob)) {
                return null;
            }
            // Positioned before prepare and before joining the world, with a random yaw in [0,
            // 360).
            mob.method_5808(x, y, z, level.field_9229.method_43057() * 360.0F, 0.0F);
            try {
                // Runs before the entity joins the world, so its changes are in place when it
                // first appears. A RuntimeException discards only this entity. Any other Throwable
                // reaches the outer catch and disables spawning.
                prepare.accept(mob);
            } catch (RuntimeException rejected) {
                mob.method_31472();
                return null;
            }
            if (level.method_8649(mob)) {
                return mob;
            }
            // A rejected add discards the entity but does not disable later spawns.
            mob.method_31472();
            return null;
        } catch (Throwable t) {
            spawnBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] no se pudo crear un Pokemon por PokemonProperties " +
                    "({}); las hordas al aparecer quedan inactivas.", describe(t));
            return null;
        }
    }

    /** Jugador que causó la aparición (vía {@code getSpawnCause()}), o {@code null} si no lo hay. */
    public static class_3222 spawnCausePlayer(class_1308 mob) {
        Object cause = invoke(mob, "getSpawnCause");
        return invoke(cause, "getEntity") instanceof class_3222 player ? player : null;
    }

    private static Object propsCompanion;
    private static Method propsParse;
    private static Method propsCreateEntity;
    /** {@code createEntity(level, player)}; null si la versión no lo tiene. */
    private static Method propsCreateEntityFor;
    private static boolean spawnBroken;

    private static Constructor<?> transformCtor;
    private static Class<?> transformClass;
    private static boolean transformBroken;

    /**
     * Transformación nativa de Cobblemon ({@code TransformEffect}) del Pokémon en {@code target}.
     *
     * @return {@code true} si la transformación quedó aplicada; {@code false} si ya estaba
     * transformado o la API no está disponible.
     */
    public static boolean transformInto(class_1308 ditto, class_1308 target) {
        if (transformBroken || !isPokemon(ditto) || !isPokemon(target)) {
            return false;
        }
        Object targetPokemon = pokemon(target);
        if (targetPokemon == null) {
            return false;
        }
        try {
            if (transformCtor == null) {
                transformClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.effects.TransformEffect");
                transformCtor = transformClass.getConstructor(
                        Class.forName("com.cobblemon.mod.common.pokemon.Pokemon"), boolean.class);
            }
            // Checked on every call, so an already transformed Pokémon is never restarted.
            if (isTransformed(ditto)) {
                return false;
            }
            Object effect = transformCtor.newInstance(targetPokemon, false);
            // Read before start, because the transform changes what the species lookup reports.
            boolean dittoBefore = speciesIds(ditto).contains("ditto");
            transformClass.getMethod("start", pokemonEntityClass).invoke(effect, ditto);
            // Si antes era Ditto, se marca su cara.
            if (dittoBefore) {
                DittoFace.mark(ditto);
            }
            return true;
        } catch (Throwable t) {
            // Any failure, including the class lookup, disables native transforms.
            // nativeTransformAvailable reports this.
            transformBroken = true;
            TorraDor.LOGGER.warn("[TorraDor] Transformacion nativa de Cobblemon no disponible ({}); " +
                    "ditto_transform necesita DittoForms.", describe(t));
            return false;
        }
    }

    /** Si la transformación nativa de Cobblemon no ha fallado todavía. */
    public static boolean nativeTransformAvailable() {
        return !transformBroken;
    }

    public static boolean isTransformed(class_1308 mob) {
        Object effects = invoke(mob, "getEffects");
        Object mock = effects == null ? null : invoke(effects, "getMockEffect");
        // Matched by class-name suffix, so the check works even before TransformEffect has been
        // loaded by transformInto.
        return mock != null && mock.getClass().getName().endsWith(".TransformEffect");
    }

    public static void revertTransform(class_1308 mob) {
        if (!isTransformed(mob)) {
            return;
        }
        try {
            Object mock = invoke(invoke(mob, "getEffects"), "getMockEffect");
            // A failure here is logged but does not disable future reverts.
            mock.getClass().getMethod("end", pokemonEntityClass).invoke(mock, mob);
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] no se pudo deshacer la transformacion: {}", describe(t));
        }
    }

    /** ¿Es la especie de inicio de su línea? {@code getPreEvolution()} == {@code null}. */
    public static boolean isFirstStage(class_1308 mob) {
        Object pokemon = pokemon(mob);
        // A mob whose Pokémon cannot be read counts as a first stage.
        return pokemon == null || invoke(pokemon, "getPreEvolution") == null;
    }

    /**
     * Tipos de una especie por nombre ({@code PokemonSpecies.getByName}), normalizados y con el
     * primario primero. Vacío si la especie no existe o Cobblemon no está.
     */
    public static java.util.List<String> speciesTypes(String speciesId) {
        Object species = speciesByName(speciesId);
        if (species == null) {
            return java.util.List.of();
        }
        Set<String> types = new LinkedHashSet<>();
        addTypeName(types, invoke(species, "getPrimaryType"));
        addTypeName(types, invoke(species, "getSecondaryType"));
        return java.util.List.copyOf(types);
    }

    /**
     * La primera etapa de la línea de {@code speciesId}, siguiendo {@code getPreEvolution()} hasta
     * el final, como nombre apto para {@code "<especie> level=1"}. La propia especie, tal como
     * llega, si no tiene preevolución o no se conoce.
     */
    public static String firstStage(String speciesId) {
        Object species = speciesByName(speciesId);
        if (species == null) {
            return speciesId;
        }
        Object base = species;
        // Bounded walk, so a data pack with a pre-evolution loop cannot hang the hatch.
        for (int i = 0; i < 8; i++) {
            Object previous = invoke(invoke(base, "getPreEvolution"), "getSpecies");
            if (previous == null) {
                break;
            }
            base = previous;
        }
        if (base == species) {
            return speciesId;
        }
        String path = resourcePath(base);
        String name = path != null ? path : normalise(invokeString(base, "getName"));
        return name != null ? name : speciesId;
    }

    /** {@code PokemonSpecies.getByName} for a species id, or null when unknown or Cobblemon is absent. */
    private static Object speciesByName(String speciesId) {
        String id = normalise(speciesId);
        if (id == null || !isAvailable()) {
            return null;
        }
        try {
            Class<?> registry = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonSpecies");
            // A namespaced id is looked up by its path, the name Cobblemon registers it under.
            return registry.getMethod("getByName", String.class)
                    .invoke(registry.getField("INSTANCE").get(null), id.substring(id.indexOf(':') + 1));
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- Reflexión genérica con resultado nullable ----

    private static Object pokemon(class_1308 mob) {
        if (!isPokemon(mob)) {
            return null;
        }
        try {
            return getPokemon.invoke(mob);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object species(class_1308 mob) {
        Object pokemon = pokemon(mob);
        return pokemon == null ? null : invoke(pokemon, "getSpecies");
    }

    /** Invoca un método público sin argumentos y devuelve {@code null} ante cualquier fallo. */
    private static Object invoke(Object target, String method) {
        if (target == null) {
            return null;
        }
        try {
            Method m = target.getClass().getMethod(method);
            // getMethod only finds public methods, but the runtime class is often a non-public
            // implementation class, and invoking its public method reflectively needs
            // accessibility. Any failure returns null, so null means both "no such method" and
            // "returned null".
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String invokeString(Object target, String method) {
        Object result = invoke(target, method);
        return result instanceof String s ? s : null;
    }

    private static String resourceId(Object species) {
        Object rl = invoke(species, "getResourceIdentifier");
        if (rl == null) {
            rl = invoke(species, "resourceIdentifier");
        }
        // Tries the getter first, then the property-style name, in the same order as resourcePath.
        return rl instanceof class_2960 location ? location.toString() : null;
    }

    private static String resourcePath(Object species) {
        Object rl = invoke(species, "getResourceIdentifier");
        if (rl == null) {
            rl = invoke(species, "resourceIdentifier");
        }
        return rl instanceof class_2960 location ? location.method_12832() : null;
    }

    private static void addTypeName(Set<String> out, Object type) {
        if (type == null) {
            return;
        }
        // Se prefiere el primer nombre que exponga Cobblemon; si no hay, el nombre del enum.
        for (String method : new String[]{"showdownId", "getShowdownId", "getName", "name"}) {
            String name = invokeString(type, method);
            if (name != null) {
                addNormalised(out, name);
                return;
            }
        }
        if (type instanceof Enum<?> e) {
            addNormalised(out, e.name());
        }
    }

    private static void addNormalised(Set<String> out, String raw) {
        String id = normalise(raw);
        if (id != null) {
            out.add(id);
        }
    }

    /**
     * Normaliza un id o nombre a formato comparable: minúsculas y solo letras y dígitos; un
     * namespace opcional se normaliza por separado. "Mr. Mime" y "mr_mime" se vuelven "mrmime";
     * "cobblemon:mr_mime" se vuelve "cobblemon:mrmime".
     */
    public static String normalise(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // The split happens only when the colon is neither first nor last. ":fire" or "cobblemon:"
        // fall through and lose the colon, becoming "fire" and "cobblemon". If either side
        // normalises to nothing, the whole string is normalised instead; "!!:fire" gives "fire".
        int colon = raw.indexOf(':');
        if (colon > 0 && colon < raw.length() - 1) {
            String ns = normalise(raw.substring(0, colon));
            String path = normalise(raw.substring(colon + 1));
            if (ns != null && path != null) {
                return ns + ":" + path;
            }
        }
        StringBuilder sb = new StringBuilder(raw.length());
        // Locale.ROOT keeps 'I' lowercasing to 'i' in any default locale. Only ASCII letters and
        // digits survive, so "Flabébé" becomes "flabb".
        for (char c : raw.toLowerCase(Locale.ROOT).toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        // Returns null rather than an empty string when nothing survives, e.g. "!!!" or "   ".
        // Callers skip nulls.
        return sb.isEmpty() ? null : sb.toString();
    }

    /** {@link #normalise} sobre una colección, para construir el conjunto a consultar. */
    public static Set<String> normaliseAll(Iterable<String> raw) {
        // A null collection throws. Null or empty entries are skipped. The result can be passed
        // straight to hasAnyEquippedMove.
        Set<String> out = new HashSet<>();
        for (String s : raw) {
            String id = normalise(s);
            if (id != null) {
                out.add(id);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Hooks de captura
    // ---------------------------------------------------------------------

    /**
     * Se suscribe a {@code POKEMON_CAPTURED} y {@code THROWN_POKEBALL_HIT} de Cobblemon para
     * Lineage Raids y el pasivo de Ditto. Solo se registra una vez; si la API falta, solo se avisa.
     */
    public static void registerNextUpdateEvents() {
        if (nextUpdateEventsRegistered) {
            return;
        }
        // Set before the attempt, so a failed registration is not retried. Both subscriptions
        // share one try, so if the first fails the second is never attempted.
        nextUpdateEventsRegistered = true;
        try {
            subscribeNext("POKEMON_CAPTURED", event -> {
                Object player = invoke(event, "getPlayer");
                Object pokemon = invoke(event, "getPokemon");
                Object species = invoke(invoke(pokemon, "getSpecies"), "getResourceIdentifier");
                if (!(player instanceof class_3222 p) || species == null) {
                    return;
                }
                Object ball = invoke(event, "getPokeBallEntity");
                UUID source = ball instanceof class_1297 entity
                        ? entity.method_5667() : UUID.randomUUID();
                LineageRaids.captured(p, species.toString(), source);
            });

            subscribeNext("THROWN_POKEBALL_HIT", event -> {
                Object pokemon = invoke(event, "getPokemon");
                // In this event getPokemon is only acted on when it is a live entity. The Ditto
                // passive runs before the raid release.
                if (pokemon instanceof class_1308 mob) {
                    DittoTransformPassive.onBallHit(mob);
                    LineageRaids.releaseForCapture(mob);
                }
            });
        } catch (Throwable t) {
            TorraDor.LOGGER.warn("[TorraDor] Lineage capture hooks unavailable: {}", describe(t));
        }
    }

    private static boolean nextUpdateEventsRegistered;

    private static void subscribeNext(String field, Consumer<Object> callback) throws ReflectiveOperationException {
        Object observable = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents")
                .getField(field).get(null);
        Class<?> fn = Class.forName("kotlin.jvm.functions.Function1");
        Class<?> priority = Class.forName("com.cobblemon.mod.common.api.Priority");
        Object unit = Class.forName("kotlin.Unit").getField("INSTANCE").get(null);
        Object handler = Proxy.newProxyInstance(fn.getClassLoader(), new Class<?>[]{fn},
                (proxy, method, args) -> {
                    if (method.getName().equals("invoke")) {
                        try {
                            // A callback exception is logged and swallowed, so it never escapes
                            // into Cobblemon's event dispatch.
                            callback.accept(args[0]);
                        } catch (RuntimeException error) {
                            TorraDor.LOGGER.warn("[TorraDor] Capture callback skipped", error);
                        }
                        // Kotlin Function1 callers expect Unit back, never null.
                        return unit;
                    }
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    }
                    // Every other method, toString included, returns a label naming the event.
                    return "TorraDor:" + field;
                });
        Class.forName("com.cobblemon.mod.common.api.reactive.Observable")
                .getMethod("subscribe", priority, fn)
                .invoke(observable, priority.getField("NORMAL").get(null), handler);
    }
}
