/*
 * Sets up one Forge SimpleChannel that carries four packet types and gives the platform layer its
 * send helpers. register must run before anything can be sent, because each helper quietly drops
 * the message while the channel is null. Each incoming packet queues its work on the main thread
 * and is marked handled. Client-only handlers go through DistExecutor, so a dedicated server never
 * runs client classes. ConfigPacket is handled on whichever side receives it, depending on the
 * direction it travelled.
 */
package com.torrador.forge;

import com.torrador.client.InstinctAnimationClient;
import com.torrador.client.RemoteConfig;
import com.torrador.client.VisualStateRenderer;
import com.torrador.core.ServerConfigService;
import com.torrador.net.ConfigPacket;
import com.torrador.net.PlayAnimationPacket;
import com.torrador.net.TailAnchorPacket;
import com.torrador.net.VisualStatePacket;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * TorraDor networking on Forge's {@link SimpleChannel}.
 */
final class ForgeNetwork {

	/**
	 * The channel checks this version string, and acceptMissingOr also lets a peer connect when it
	 * lacks the channel altogether.
	 */
	private static final String VERSION = "1";
	private static SimpleChannel channel;

	private ForgeNetwork() {
	}

	static void register() {
		// Repeat calls return here, so messages are never registered twice.
		if (channel != null) return;
		channel = NetworkRegistry.newSimpleChannel(
				new ResourceLocation("torrador", "main"),
				() -> VERSION, NetworkRegistry.acceptMissingOr(VERSION), NetworkRegistry.acceptMissingOr(VERSION));

		// Message IDs come from registration order, 0 to 3. Both sides must register in the same
		// order, because reordering or inserting a packet shifts the IDs on the wire.
		int id = 0;
		channel.registerMessage(id++, VisualStatePacket.class, VisualStatePacket::encode, VisualStatePacket::decode, ForgeNetwork::handleVisualState);
		channel.registerMessage(id++, TailAnchorPacket.class, TailAnchorPacket::encode, TailAnchorPacket::decode, ForgeNetwork::handleTailAnchor);
		channel.registerMessage(id++, PlayAnimationPacket.class, PlayAnimationPacket::encode, PlayAnimationPacket::decode, ForgeNetwork::handlePlayAnimation);
		channel.registerMessage(id++, ConfigPacket.class, ConfigPacket::encode, ConfigPacket::decode, ForgeNetwork::handleConfig);
	}

	static void sendToTracking(Entity entity, Object message) {
		if (channel == null) return;
		channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), message);
	}

	static void sendToPlayer(ServerPlayer player, Object message) {
		if (channel == null) return;
		channel.send(PacketDistributor.PLAYER.with(() -> player), message);
	}

	static void sendToServer(Object message) {
		if (channel == null) return;
		channel.sendToServer(message);
	}

	private static void handleVisualState(VisualStatePacket msg, Supplier<NetworkEvent.Context> ctx) {
		// enqueueWork moves the renderer update onto the main thread, and marking the packet
		// handled stops Forge from treating it as unhandled.
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VisualStateRenderer.accept(msg)));
		ctx.get().setPacketHandled(true);
	}

	private static void handlePlayAnimation(PlayAnimationPacket msg, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> InstinctAnimationClient.accept(msg)));
		ctx.get().setPacketHandled(true);
	}

	private static void handleConfig(ConfigPacket msg, Supplier<NetworkEvent.Context> ctx) {
		NetworkEvent.Context context = ctx.get();
		// A ConfigPacket arriving on the server came from a client and is handled together with
		// its sender. One arriving on the client goes to RemoteConfig.
		if (context.getDirection().getReceptionSide().isServer()) {
			context.enqueueWork(() -> ServerConfigService.handle(context.getSender(), msg));
		} else {
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteConfig.accept(msg)));
		}
		context.setPacketHandled(true);
	}

	private static void handleTailAnchor(TailAnchorPacket msg, Supplier<NetworkEvent.Context> ctx) {
		// Unlike the other handlers, this one has no side check, and the sender is read inside the
		// queued task.
		ctx.get().enqueueWork(() -> TailAnchorPacket.apply(msg, ctx.get().getSender()));
		ctx.get().setPacketHandled(true);
	}
}
