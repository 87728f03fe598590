/*
 * Counts damaging hits on a pokemon and, once enough land inside a time window, opens a fusion
 * session with a shared coordinator that gathers nearby eligible allies around it. Hits are
 * checked at end of tick by comparing health before and after, so blocked hits do not count. While
 * the session lives, the goal keeps participants marked busy, walks stragglers to the source, and
 * commits the fusion action once all have arrived and the gather time has passed. The session
 * ticket is cancelled whenever the goal ends, is interrupted or the mob is removed.
 */
package com.torrador.behavior;

import com.torrador.TorraDor;
import com.torrador.api.InstinctEvents;
import com.torrador.bridge.CobblemonBridge;
import com.torrador.core.BehaviorIcons;
import com.torrador.core.CleanupAware;
import com.torrador.core.NextUpdateRuntime;
import com.torrador.core.Params;
import com.torrador.core.PassiveBehavior;
import com.torrador.core.PokemonView;
import com.torrador.core.Retaliating;
import com.torrador.core.nextupdate.FusionCoordinator;
import com.torrador.util.Allies;
import com.torrador.util.CsData;
import com.torrador.util.EndOfTick;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_2398;
import net.minecraft.class_3218;

/** Group trigger: after enough hits within a window, a matching source gathers nearby eligible allies and commits one fusion action once they have arrived. */
public final class GroupFusionGoal extends class_1352 implements PassiveBehavior, Retaliating, CleanupAware {
    /**
     * lastHit starts at -1 so a first hit at clock 0 is not mistaken for a second hit in the same
     * tick; readyAt holds the clock value before which no new fusion may start.
     */
    private final class_1308 self; private final Params params; private FusionCoordinator.View gathering; private int hits; private long lastHit=-1, firstHit, readyAt, started;
    public GroupFusionGoal(class_1308 self,Params params){this.self=self;this.params=params;method_6265(EnumSet.of(class_1352.class_4134.field_18405,class_1352.class_4134.field_18406));}
    /**
     * Per-tick passive hook is unused; all work happens in onAttacked and the goal methods.
     */
    @Override public void tick(class_1308 mob,PokemonView view){}
    /**
     * Only one hit per clock tick counts, and only if Cobblemon or entity health dropped. A hit
     * more than hitWindowTicks after the first restarts the count, e.g. with defaults, hits at 0,
     * 150 and 260 count as 1, 2, then 1 again.
     */
    @Override public void onAttacked(class_1308 mob, class_1309 attacker) { double before=CobblemonBridge.healthFraction(mob); float entityBefore=mob.method_6032(); EndOfTick.run(()->{ long now=NextUpdateRuntime.clock(); boolean hurt=CobblemonBridge.healthFraction(mob)<before || mob.method_6032()<entityBefore; if(!NextUpdateRuntime.eligible(mob) || now==lastHit || !hurt) return; lastHit=now; if(hits==0||now-firstHit>params.getInt("hitWindowTicks",200)){hits=0;firstHit=now;} hits++; CsData.markRole(mob,"fusing",params.getInt("hitWindowTicks",200)); int required=params.getInt("hitsRequired",3); BehaviorIcons.show(mob,Math.min(hits,required)+"/"+required,class_124.field_1065); TorraDor.LOGGER.debug("[TorraDor] group_fusion hit {}/{} on {} by {}",hits,required,mob.method_5667(),attacker.method_5864()); }); }
    /**
     * Allies are added to the candidate list before the source-species check, so a non-matching
     * source builds the list and then drops it. Returns true only when the coordinator actually
     * opened a session.
     */
    @Override public boolean method_6264(){long now=NextUpdateRuntime.clock(); if(now<readyAt||!NextUpdateRuntime.eligible(self)||hits<params.getInt("hitsRequired",3)||now-firstHit>params.getInt("hitWindowTicks",200)) return false; FusionCoordinator c=NextUpdateRuntime.fusion(params.getInt("gatherTimeoutTicks",200)); if(c.activeCount()>=params.getInt("maxConcurrentFusions",8)||c.isReserved(self.method_5667())) return false; Set<String> species=params.getStringSet("groupSpecies"); ArrayList<UUID> candidates=new ArrayList<>(); candidates.add(self.method_5667()); for(class_1308 ally:Allies.nearby(self,params.getDouble("searchRadius",12),species,24)) if(NextUpdateRuntime.eligible(ally)) candidates.add(ally.method_5667()); String source=params.getString("sourceSpecies",""); if(source.isBlank()||!CobblemonBridge.speciesIds(self).contains(CobblemonBridge.normalise(source))) return false; FusionCoordinator.Start r=c.begin(self.method_5667(),candidates,self.method_37908().method_27983().method_29177().toString(),CobblemonBridge.normalise(source),params.getString("resultSpecies",""),now); gathering=r.session().orElse(null); return gathering!=null;}
    /**
     * Clearing hits means a new fusion needs a fresh series of hits.
     */
    @Override public void method_6269(){started=NextUpdateRuntime.clock();hits=0;self.method_5942().method_6340();}
    @Override public boolean method_38846(){return true;}
    /**
     * Keeps running only while the coordinator still knows this session; a timed-out or cancelled
     * session stops the goal.
     */
    @Override public boolean method_6266(){return gathering!=null&&NextUpdateRuntime.fusion(params.getInt("gatherTimeoutTicks",200)).session(gathering.ticket()).isPresent();}
    /**
     * Arrival compares squared distances, so the default arriveRange of 1.5 is checked as 2.25.
     * Busy and role marks last 40 ticks and are refreshed every 20, so they never lapse
     * mid-gather. Gathering is cleared before committing so cleanup does not cancel the ticket a
     * second time.
     */
    @Override public void method_6268(){ if(gathering==null) return; boolean arrived=true; boolean mark=(NextUpdateRuntime.clock()-started)%20==0; for(UUID id:gathering.participants()){class_1308 mob=NextUpdateRuntime.mob(id); if(!NextUpdateRuntime.eligible(mob)){cleanup();return;} if(mark){CsData.markBusy(mob,40);CsData.markRole(mob,"fusing",40);} if(mob!=self&&mob.method_5858(self)>params.getDouble("arriveRange",1.5)*params.getDouble("arriveRange",1.5)){arrived=false; if((NextUpdateRuntime.clock()-started)%10==0) mob.method_5942().method_6335(self, params.getDouble("speed",0.8));}} if(self.method_37908() instanceof class_3218 level&&(NextUpdateRuntime.clock()-started)%5==0) level.method_14199(class_2398.field_11207,self.method_23317(),self.method_23318()+.5,self.method_23321(),3,.3,.2,.3,.01); if(arrived&&NextUpdateRuntime.clock()-started>=params.getInt("gatherTicks",40)){FusionCoordinator.Ticket t=gathering.ticket(); gathering=null; InstinctEvents.action(self,"group_fusion",()->NextUpdateRuntime.fusion(params.getInt("gatherTimeoutTicks",200)).commit(t,NextUpdateRuntime.clock())); NextUpdateRuntime.fusion(params.getInt("gatherTimeoutTicks",200)).cancel(t,"action complete or canceled"); readyAt=NextUpdateRuntime.clock()+params.getInt("cooldownTicks",1200);} }
    @Override public void method_6270(){cleanup();}
    /**
     * Safe to call repeatedly: with no session it only stops navigation.
     */
    @Override public void cleanup() { if(gathering!=null)NextUpdateRuntime.fusion(params.getInt("gatherTimeoutTicks",200)).cancel(gathering.ticket(),"interrupted"); gathering=null; self.method_5942().method_6340(); }
    @Override public void remove(class_1308 mob){cleanup();}
}
