/*
 * When NativePayloadRegistry reports fallback mode, this mixin extends the tasks that class_2535
 * passes to Channel.writeAndFlush in method_56330 and method_56329. The extended tasks also call
 * NativePayloadRegistry.configure with the connection, the handler context and the protocol
 * argument. The inbound hook passes true and the outbound hook passes false.
 */
package dev.sybevex.editor.fabric.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.sybevex.editor.fabric.NativePayloadRegistry;

import net.minecraft.class_2535;
import net.minecraft.class_9127;
import net.minecraft.class_9130;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_2535.class)
abstract class NativePayloadConnectionMixin {
	@ModifyArg(
			method = "method_56330",
			at = @At(
					value = "INVOKE",
					target = "Lio/netty/channel/Channel;writeAndFlush(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"
			)
	)
	private Object sybevex$inbound(Object task, @Local(argsOnly = true) class_9127<?> protocol) {
		// Checked on every call, so with fallback off the task reaches writeAndFlush unchanged.
		if (!NativePayloadRegistry.usesFallback()) {
			return task;
		}
		// The double cast lets the mixin treat itself as the connection it is applied to, which
		// the added step captures.
		class_2535 connection = (class_2535) (Object) this;
		// The task is cast to class_9130.class_9132, and the step it gains runs configure in
		// inbound mode with this call's protocol.
		return ((class_9130.class_9132) task)
				.andThen(context -> NativePayloadRegistry.configure(connection, context, protocol, true));
	}

	@ModifyArg(
			method = "method_56329",
			at = @At(
					value = "INVOKE",
					target = "Lio/netty/channel/Channel;writeAndFlush(Ljava/lang/Object;)Lio/netty/channel/ChannelFuture;"
			)
	)
	private Object sybevex$outbound(Object task, @Local(argsOnly = true) class_9127<?> protocol) {
		if (!NativePayloadRegistry.usesFallback()) {
			return task;
		}
		class_2535 connection = (class_2535) (Object) this;
		// The outbound counterpart casts to class_9130.class_9134 and passes false to configure.
		return ((class_9130.class_9134) task)
				.andThen(context -> NativePayloadRegistry.configure(connection, context, protocol, false));
	}
}
