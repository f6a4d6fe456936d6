package top.telrilio.jukeboxmuse.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import top.telrilio.jukeboxmuse.JukeboxMuse;

/**
 * 一个 payload 的路径 + 编解码。{@code jukeboxmuse} 命名空间下的资源路径由 {@code JukeboxMuse.id(name)} 构造。
 * 类型参数 {@code T} 让处理器拿到具体 payload 类型而无需强转。
 */
public final class PayloadType<T extends MusePayloads.Payload> {
    private final String name;
    private final MuseCodec<T> codec;
    private Identifier id;
    private CustomPacketPayload.Type<McPacket> mcType;

    PayloadType(String name, MuseCodec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    /** 本 payload 的资源路径（延迟构造）。 */
    public Identifier id() {
        // Built on first use rather than in the constructor, so the static TYPE fields can be
        // created without calling JukeboxMuse.id.
        if (id == null) id = JukeboxMuse.id(name);
        return id;
    }

    public T decode(ByteBuf buf) {
        return codec.decode(buf);
    }

    public void encode(ByteBuf buf, MusePayloads.Payload payload) {
        codec.encode(buf, cast(payload));
    }

    /** 本 payload 的 {@link CustomPacketPayload.Type}（延迟构造）。 */
    public CustomPacketPayload.Type<McPacket> mcType() {
        // Derived from id(), so its channel is jukeboxmuse:<name>. McPacket.type() returns this
        // instance.
        if (mcType == null) mcType = new CustomPacketPayload.Type<>(id());
        return mcType;
    }

    /** 编/解 {@link McPacket} 的 stream codec —— 把内含 payload 交给 {@link #encode}/{@link #decode}。 */
    public StreamCodec<ByteBuf, McPacket> streamCodec() {
        // Delegates to this type's codec, so this type must be the one registered for the
        // payload's channel.
        return StreamCodec.of(
                (buf, packet) -> encode(buf, packet.payload()),
                buf -> new McPacket(decode(buf)));
    }

    @Override
    public String toString() {
        return name;
    }

    // 调用方须传入本类型对应的 payload。
    @SuppressWarnings("unchecked")
    private T cast(MusePayloads.Payload payload) {
        // T erases to Payload, so this cast checks nothing. A mismatched payload fails with
        // ClassCastException inside the codec lambda instead.
        return (T) payload;
    }
}
