/*
 * Captures a finished class_9801 as a self-contained GuiElementRenderState. The vertex bytes are
 * copied, the scissor is taken from NativeGui when the object is built, and integer bounds are
 * computed from each vertex's x and y. For indexed quad meshes it records each quad's first vertex
 * so buildVertices can replay the quads in index order. buildVertices later writes the copied
 * data, element by element, into any class_4588.
 */
package dev.sybevex.editor.minecraft.compat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_4588;
import net.minecraft.class_8030;
import net.minecraft.class_9801;

public final class NativeGuiMesh implements GuiElementRenderState
{
	private final byte[] vertices;
	private final class_293 format;
	private final NativePipeline pipeline;
	private final TextureSetup setup;
	private final class_8030 bounds;
	private final class_8030 scissor;
	private final int count;
	private final int[] quadOrder;

	/**
	 * Estimates the memory held: the copied vertex bytes plus four bytes per recorded quad.
	 */
	public long byteSize()
	{
		return vertices.length + (quadOrder == null ? 0L : quadOrder.length * 4L);
	}

	/**
	 * Gives the same estimate from a mesh before it is copied. Adding comp_750 bytes for indexed
	 * quads matches quadOrder.length * 4 when the count is a multiple of 4; for example, 8
	 * vertices give 2 entries, which is 8 bytes.
	 */
	public static long byteSize(class_9801 mesh)
	{
		return (long) mesh.method_60818().remaining()
				+ (mesh.method_60821() == null || mesh.method_60822().comp_752() != class_293.class_5596.field_27382
				? 0
				: mesh.method_60822().comp_750());
	}

	public NativeGuiMesh(class_1921 type, class_9801 mesh)
	{
		this.format = mesh.method_60822().comp_749();
		this.count = mesh.method_60822().comp_750();
		this.pipeline = NativePipeline.GUI;
		this.setup = TextureSetup.captured(type);
		this.scissor = NativeGui.scissor();
		this.vertices = new byte[mesh.method_60818().remaining()];
		// duplicate() reads from its own position, so the position of the mesh's buffer is left
		// unchanged.
		mesh.method_60818().duplicate().get(this.vertices);
		ByteBuffer indices = mesh.method_60821();
		if (indices != null && mesh.method_60822().comp_752() == class_293.class_5596.field_27382) {
			// The buffer is duplicated so the absolute reads below leave the mesh's index buffer
			// untouched, and it is read in native byte order.
			indices = indices.duplicate().order(ByteOrder.nativeOrder());
			this.quadOrder = new int[this.count / 4];
			boolean shorts = mesh.method_60822().comp_753() == class_293.class_5595.field_27372;
			int indexBytes = shorts ? 2 : 4;
			// Each quad owns six indices, but only the first is read. buildVertices assumes the
			// quad's four vertices follow that index contiguously. With 4-byte indices, quad 2
			// starts at position + 48.
			for (int quad = 0; quad < this.quadOrder.length; quad++) {
				int offset = indices.position() + quad * 6 * indexBytes;
				// Short indices are widened as unsigned, so 0xFFFF reads as 65535 rather than -1.
				this.quadOrder[quad] = shorts ? Short.toUnsignedInt(indices.getShort(offset)) : indices.getInt(offset);
			}
		} else {
			this.quadOrder = null;
		}
		ByteBuffer bytes = ByteBuffer.wrap(this.vertices).order(ByteOrder.nativeOrder());
		float left = Float.POSITIVE_INFINITY;
		float top = left;
		float right = Float.NEGATIVE_INFINITY;
		float bottom = right;
		int position = this.format.method_60835(class_296.field_52107);
		// The vertex stride is method_1362(), and x and y are the two floats at the field_52107
		// offset.
		for (int i = 0; i < this.count; i++) {
			int at = i * this.format.method_1362() + position;
			float x = bytes.getFloat(at);
			float y = bytes.getFloat(at + 4);
			left = Math.min(left, x);
			top = Math.min(top, y);
			right = Math.max(right, x);
			bottom = Math.max(bottom, y);
		}
		// Flooring the minimum and ceiling the maximum make the box cover every fractional vertex:
		// x from 1.5 to 10.2 gives left 1 and width 10.
		this.bounds = new class_8030((int) Math.floor(left), (int) Math.floor(top),
				(int) Math.ceil(right) - (int) Math.floor(left),
				(int) Math.ceil(bottom) - (int) Math.floor(top));
	}

	@Override
	public NativePipeline pipeline()
	{
		return pipeline;
	}

	@Override
	public TextureSetup textureSetup()
	{
		return setup;
	}

	@Override
	public class_8030 bounds()
	{
		return bounds;
	}

	@Override
	public class_8030 scissorArea()
	{
		return scissor;
	}

	@Override
	public void buildVertices(class_4588 output)
	{
		ByteBuffer bytes = ByteBuffer.wrap(this.vertices).order(ByteOrder.nativeOrder());
		for (int i = 0; i < this.count; i++) {
			// With a quad order, vertex i maps to quadOrder[i / 4] + i % 4; for example, i = 5
			// gives quadOrder[1] + 1.
			int vertex = this.quadOrder == null ? i : this.quadOrder[i / 4] + i % 4;
			int base = vertex * this.format.method_1362();
			int p = base + this.format.method_60835(class_296.field_52107);
			output.method_22912(bytes.getFloat(p), bytes.getFloat(p + 4), bytes.getFloat(p + 8));
			// Optional elements are written only when the format has them, always in this order.
			// Color bytes are masked to the range 0–255.
			if (this.format.method_60836(class_296.field_52108)) {
				int c = base + this.format.method_60835(class_296.field_52108);
				output.method_1336(bytes.get(c) & 0xFF, bytes.get(c + 1) & 0xFF, bytes.get(c + 2) & 0xFF, bytes.get(c + 3) & 0xFF);
			}
			if (this.format.method_60836(class_296.field_52109)) {
				int uv = base + this.format.method_60835(class_296.field_52109);
				output.method_22913(bytes.getFloat(uv), bytes.getFloat(uv + 4));
			}
			if (this.format.method_60836(class_296.field_52111)) {
				int uv = base + this.format.method_60835(class_296.field_52111);
				// Both shorts are masked so they read as unsigned values from 0 to 65535.
				output.method_60796(bytes.getShort(uv) & 0xFFFF, bytes.getShort(uv + 2) & 0xFFFF);
			}
			if (this.format.method_60836(class_296.field_52112)) {
				int uv = base + this.format.method_60835(class_296.field_52112);
				output.method_22921(bytes.getShort(uv) & 0xFFFF, bytes.getShort(uv + 2) & 0xFFFF);
			}
			if (this.format.method_60836(class_296.field_52113)) {
				int n = base + this.format.method_60835(class_296.field_52113);
				// Dividing the signed bytes by 127 gives values from roughly -1 to 1.
				output.method_22914(bytes.get(n) / 127.0F, bytes.get(n + 1) / 127.0F, bytes.get(n + 2) / 127.0F);
			}
		}
	}
}
