/*
 * Stores a fixed number of transforms as parallel float arrays, one per component: position (3
 * floats), rotation and scale-rotation (4 floats each) and scale (3 floats), plus four flag bits
 * per transform packed two transforms to a byte. A component array may be null, and then every
 * transform reads that component's identity value. This keeps arrays of default data small: set
 * allocates a component only when a non-default value arrives, and compress drops any component
 * that has gone back to all defaults. get and set convert single entries to and from a Transform,
 * the bulk set copies ranges between arrays, and read and write move the whole structure through a
 * byte stream.
 */
package com.ixledex.math;

import com.ixledex.io.IByteInputStream;
import com.ixledex.io.IByteOutputStream;

import java.io.IOException;
import java.util.Arrays;

public class TransformArray implements Cloneable {

	/**
	 * Number of transforms, fixed at construction; it sizes every component array and the flag
	 * bytes.
	 */
	public final int length;
	
	/**
	 * Three floats per transform, x y z at index*3; null means every position is zero.
	 */
	protected float[] positions;
	/**
	 * Four floats per transform at index*4, the last being w; null means every entry reads as
	 * (0,0,0,1).
	 */
	protected float[] rotations;
	/**
	 * Same layout and null default as rotations.
	 */
	protected float[] scaleRotates;
	/**
	 * Three floats per transform; null means every scale is (1,1,1).
	 */
	protected float[] scales;

	/**
	 * Flag nibbles: a transform's index uses bytes[index/2], the low nibble for an even index and
	 * the high nibble for an odd one. Bits are 0x1 inverseAxis, 0x2 positionValid, 0x4
	 * rotationValid and 0x8 scaleValid.
	 */
	protected byte[] bytes;
	
	/**
	 * Starts with every component null, so all transforms read as identity with no flags set. The
	 * byte count rounds up: length 5 gives 2 + 1 = 3 bytes, and the high nibble of the last byte
	 * is unused.
	 */
	public TransformArray(int length) {
		this.length = length;
		bytes = new byte[length / 2 + (length % 2)];
	}

	/**
	 * With allocateAll false the components stay null, as clone and the sparse read path need,
	 * because they fill in only the components that are present.
	 */
	protected TransformArray(int length, boolean allocateAll) {
		this.length = length;
		bytes = new byte[length / 2 + (length % 2)];
		if (allocateAll) {
			// all components are allocated zeroed, the caller fills every value
			allocatePositions();
			allocateRotations(false);
			allocateScaleRotates(false);
			allocateScales(false);
		}
	}
	
	final private void allocatePositions() {
		positions = new float[length * 3];
	}

	/**
	 * With the flag set, w of each quaternion is 1, so unwritten slots match the (0,0,0,1) that
	 * get reports for a null array; otherwise all entries stay 0.
	 */
	final private void allocateRotations(boolean setIdentityWhenAllocated) {
		rotations = new float[length * 4];
		if (setIdentityWhenAllocated) {
			for (int n=0; n< length; n++) {
				rotations[n*4+3] = 1;
			}
		}
	}
	
	final private void allocateScaleRotates(boolean setIdentityWhenAllocated) {
		scaleRotates = new float[length * 4];
		if (setIdentityWhenAllocated) {
			for (int n=0; n< length; n++) {
				scaleRotates[n*4+3] = 1;
			}
		}
	}

	/**
	 * With the flag set, every scale is 1, so unwritten slots match the default that get reports.
	 */
	final private void allocateScales(boolean setIdentityWhenAllocated) {
		scales = new float[length * 3];
		if (setIdentityWhenAllocated) {
			Arrays.fill(scales, 1);
		}
	}

	/**
	 * Guards the later allocation of length * floatsPerTransform against negative counts and int
	 * overflow, and reports bad stream data as an IOException. With 14 floats the largest accepted
	 * count is Integer.MAX_VALUE / 14 = 153391689.
	 */
	final private static int checkLength(final int length, final int floatsPerTransform) throws IOException {
		if (length < 0 || length > Integer.MAX_VALUE / floatsPerTransform) {
			throw new IOException("Invalid transform count: " + length);
		}
		return length;
	}

	/**
	 * Accepts two layouts, chosen by the sign of the first int; write always produces the second,
	 * sparse one.
	 */
	final static public TransformArray read(final IByteInputStream stream) throws IOException {
		final int header = stream.readInt();
		
		// Negating Integer.MIN_VALUE overflows back to itself, so that header also enters this
		// branch, and checkLength rejects it as negative.
		if (-header <= 0) {
			// a non-negative header is the length, followed by all components interleaved per transform
			
			final TransformArray transformArray;
			
			// 14 = 3 position + 4 rotation + 4 scale-rotation + 3 scale floats per transform.
			final int length = checkLength(header, 14);
			
			transformArray = new TransformArray(length, true);
			
			// The whole interleaved block is read at once and then split, with j walking through
			// it: transform 1's position starts at fs[14].
			final float[] fs = new float[length * 14];
			stream.readFloats(fs, 0, fs.length);
			int j = 0;
			for (int n=0; n<length; n++) {
				transformArray.positions[n*3+0] = fs[j++];
				transformArray.positions[n*3+1] = fs[j++];
				transformArray.positions[n*3+2] = fs[j++];

				transformArray.rotations[n*4+0] = fs[j++];
				transformArray.rotations[n*4+1] = fs[j++];
				transformArray.rotations[n*4+2] = fs[j++];
				transformArray.rotations[n*4+3] = fs[j++];

				transformArray.scaleRotates[n*4+0] = fs[j++];
				transformArray.scaleRotates[n*4+1] = fs[j++];
				transformArray.scaleRotates[n*4+2] = fs[j++];
				transformArray.scaleRotates[n*4+3] = fs[j++];

				transformArray.scales[n*3+0] = fs[j++];
				transformArray.scales[n*3+1] = fs[j++];
				transformArray.scales[n*3+2] = fs[j++];
			}
			stream.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			return transformArray;
		} else if (-header > 0) {
			// a negative header is followed by the length and the optional components
			
			final int cleverSubLength = checkLength(stream.readInt(), 4);
			
			final TransformArray transformArray = new TransformArray(cleverSubLength, false);
	
			// Any nonzero byte means the component's floats follow; a zero byte leaves it null, so
			// it reads as defaults.
			boolean hasPositions = stream.readByte() != 0 ? true : false;
			if (hasPositions) {
				transformArray.positions = new float[cleverSubLength * 3];
				stream.readFloats(transformArray.positions, 0, transformArray.positions.length);
			}
			
			boolean hasRotations = stream.readByte() != 0 ? true : false;
			if (hasRotations) {
				transformArray.rotations = new float[cleverSubLength * 4];
				stream.readFloats(transformArray.rotations, 0, transformArray.rotations.length);
			}
			
			boolean hasScaleRotates = stream.readByte() != 0 ? true : false;
			if (hasScaleRotates) {
				transformArray.scaleRotates = new float[cleverSubLength * 4];
				stream.readFloats(transformArray.scaleRotates, 0, transformArray.scaleRotates.length);
			}
	
			boolean hasScales = stream.readByte() != 0 ? true : false;
			if (hasScales) {
				transformArray.scales = new float[cleverSubLength * 3];
				stream.readFloats(transformArray.scales, 0, transformArray.scales.length);
			}
			
			// In both layouts the flag bytes come last, after all float data.
			stream.readBytes(transformArray.bytes, 0, transformArray.bytes.length);
			return transformArray;
		} else {
			throw new IllegalStateException();
		}
	}
	
	@Override
	final public TransformArray clone() {
		// Deep copy: each non-null component gets its own array, null ones stay null, and the flag
		// bytes go into a freshly sized array, so changes to the clone never reach this object.
		final TransformArray result = new TransformArray(length, false);
		if (this.positions != null) {
			result.positions = new float[this.positions.length];
			System.arraycopy(this.positions, 0, result.positions, 0, this.positions.length);
		}
		if (this.rotations != null) {
			result.rotations = new float[this.rotations.length];
			System.arraycopy(this.rotations, 0, result.rotations, 0, this.rotations.length);
		}
		if (this.scaleRotates != null) {
			result.scaleRotates = new float[this.scaleRotates.length];
			System.arraycopy(this.scaleRotates, 0, result.scaleRotates, 0, this.scaleRotates.length);
		}
		if (this.scales != null) {
			result.scales = new float[this.scales.length];
			System.arraycopy(this.scales, 0, result.scales, 0, this.scales.length);
		}
		System.arraycopy(this.bytes, 0, result.bytes, 0, this.bytes.length);
		return result;
	}
	
	/**
	 * Drops each component whose entries all equal the default that get substitutes for a null
	 * array. Reads return the same values afterwards, but write emits a zero flag instead of the
	 * floats. Comparisons use float ==, so -0.0 counts as 0 and any NaN keeps the array. With
	 * length 0 the loops never run, and every present component is dropped.
	 */
	final public void compress() {
		if (this.positions != null) {
			boolean allEmpty = true;
			for (int n=0; n<length; n++) {
				final float a = this.positions[n*3+0], b = this.positions[n*3+1], c = this.positions[n*3+2];
				if (a!=0 || b!=0 || c!=0) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				this.positions = null;
			}
		}			
		if (this.rotations != null) {
			boolean allEmpty = true;
			for (int n=0; n<length; n++) {
				final float a = this.rotations[n*4+0], b = this.rotations[n*4+1], c = this.rotations[n*4+2], d = this.rotations[n*4+3];
				if (a!=0 || b!=0 || c!=0 || d!=1) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				this.rotations = null;
			}
		}			
		if (this.scaleRotates != null) {
			boolean allEmpty = true;
			for (int n=0; n<length; n++) {
				final float a = this.scaleRotates[n*4+0], b = this.scaleRotates[n*4+1], c = this.scaleRotates[n*4+2], d = this.scaleRotates[n*4+3];
				if (a!=0 || b!=0 || c!=0 || d!=1) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				this.scaleRotates = null;
			}
		}			
		if (this.scales != null) {
			boolean allEmpty = true;
			for (int n=0; n<length; n++) {
				final float a = this.scales[n*3+0], b = this.scales[n*3+1], c = this.scales[n*3+2];
				if (a!=1 || b!=1 || c!=1) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				this.scales = null;
			}
		}			
	}

	/**
	 * Fills the caller's result instead of allocating. A null component contributes its default:
	 * zero position, (0,0,0,1) quaternions and unit scale. index must be below length, otherwise
	 * an array access throws.
	 */
	final public Transform get(final int index, final Transform result) {
		final float a0, a1, a2;
		if (this.positions != null) {
			a0 = this.positions[index * 3 + 0];
			a1 = this.positions[index * 3 + 1];
			a2 = this.positions[index * 3 + 2];
		} else {
			a0 = 0;
			a1 = 0;
			a2 = 0;
		}

		final float b0, b1, b2, b3;
		if (this.rotations != null) {
			b0 = this.rotations[index << 2];
			b1 = this.rotations[(index << 2) + 1];
			b2 = this.rotations[(index << 2) + 2];
			b3 = this.rotations[(index << 2) + 3];
		} else {
			b0 = 0;
			b1 = 0;
			b2 = 0;
			b3 = 1;
		}

		final float c0, c1, c2, c3;
		if (this.scaleRotates != null) {
			c0 = this.scaleRotates[index << 2];
			c1 = this.scaleRotates[(index << 2) + 1];
			c2 = this.scaleRotates[(index << 2) + 2];
			c3 = this.scaleRotates[(index << 2) + 3];
		} else {
			c0 = 0;
			c1 = 0;
			c2 = 0;
			c3 = 1;
		}

		final float d0, d1, d2;
		if (this.scales != null) {
			d0 = this.scales[index * 3 + 0];
			d1 = this.scales[index * 3 + 1];
			d2 = this.scales[index * 3 + 2];
		} else {
			d0 = 1;
			d1 = 1;
			d2 = 1;
		}

		boolean inverseAxis; 
		boolean positionValid; 
		boolean rotationValid; 
		boolean scaleValid; 
		
		int packedValid;
		// For index 5 the flags sit in bytes[2], shifted right by 4. For index 4 they are the
		// whole of bytes[2], whose upper bits are ignored because only bits 0x1 to 0x8 are tested
		// below.
		int valid = (bytes[index / 2] & 0xFF); 
		if (index % 2 == 1) {
			packedValid = valid >> 4;
		} else {
			packedValid = valid;
		}
		inverseAxis = (packedValid & 0x1) != 0; 
		positionValid = (packedValid & 0x2) != 0; 
		rotationValid = (packedValid & 0x4) != 0; 
		scaleValid = (packedValid & 0x8) != 0; 
		
		result.set(a0, a1, a2, b0, b1, b2, b3, c0, c1, c2, c3, d0, d1, d2, inverseAxis, positionValid, rotationValid, scaleValid);
		return result;
	}
	
	/**
	 * A null component is allocated only when the incoming value needs storage. For position,
	 * rotation and scale the Transform's has methods decide this, so storing identity transforms
	 * keeps the arrays sparse.
	 */
	final public void set(final int index, final Transform transform) {

		if (positions != null) {
			positions[index * 3 + 0] = transform.posX;
			positions[index * 3 + 1] = transform.posY;
			positions[index * 3 + 2] = transform.posZ;
		} else if (transform.hasPosition()) {
			allocatePositions();
			positions[index * 3 + 0] = transform.posX;
			positions[index * 3 + 1] = transform.posY;
			positions[index * 3 + 2] = transform.posZ;
		}

		if (rotations != null) {
			rotations[(index << 2)] = transform.rotX;
			rotations[(index << 2) + 1] = transform.rotY;
			rotations[(index << 2) + 2] = transform.rotZ;
			rotations[(index << 2) + 3] = transform.rotW;
		} else if (transform.hasRotation()) {
			// Allocating with identity keeps every other slot reading the same (0,0,0,1) it
			// reported while the array was null.
			allocateRotations(true);
			rotations[(index << 2)] = transform.rotX;
			rotations[(index << 2) + 1] = transform.rotY;
			rotations[(index << 2) + 2] = transform.rotZ;
			rotations[(index << 2) + 3] = transform.rotW;
		}

		if (scaleRotates != null) {
			scaleRotates[(index << 2)] = transform.srX;
			scaleRotates[(index << 2) + 1] = transform.srY;
			scaleRotates[(index << 2) + 2] = transform.srZ;
			scaleRotates[(index << 2) + 3] = transform.srW;
		} else {
			// This is the same test compress uses to drop the component: anything other than
			// (0,0,0,1) needs storage.
			if (transform.srX != 0 || transform.srY != 0 || transform.srZ != 0 || transform.srW != 1) {
				allocateScaleRotates(true);
				scaleRotates[(index << 2)] = transform.srX;
				scaleRotates[(index << 2) + 1] = transform.srY;
				scaleRotates[(index << 2) + 2] = transform.srZ;
				scaleRotates[(index << 2) + 3] = transform.srW;
			}
		}

		if (scales != null) {
			scales[index * 3 + 0] = transform.sclX;
			scales[index * 3 + 1] = transform.sclY;
			scales[index * 3 + 2] = transform.sclZ;
		} else if (transform.hasScale()) {
			allocateScales(true);
			scales[index * 3 + 0] = transform.sclX;
			scales[index * 3 + 1] = transform.sclY;
			scales[index * 3 + 2] = transform.sclZ;
		}

		// Packs the flags into one nibble with the same bit layout that get decodes.
		int valid = 0;
		valid |= transform.inverseAxis ? 0x1 : 0x0;
		valid |= transform.positionValid ? 0x2 : 0x0;
		valid |= transform.rotationValid ? 0x4 : 0x0;
		valid |= transform.scaleValid ? 0x8 : 0x0;
		
		int mask = 0x0F;
		if (index % 2 == 1) {
			valid = valid << 4;
			mask = mask << 4;
		}
		
		// The mask keeps the neighbour's nibble. For index 3 with position and rotation valid,
		// valid becomes 0x60 and bytes[1] = 0x60 | (old & 0x0F).
		bytes[index / 2] = (byte) (valid | (bytes[index / 2] & ~mask));
	}

	
	/**
	 * Copies from index 0 of both arrays, with the count taken as MathFunc.min of the two lengths,
	 * so the shorter array bounds the copy and any extra transforms here keep their values.
	 */
	final public void set(final TransformArray transformArray) {
		set(transformArray, 0, 0, MathFunc.min(this.length, transformArray.length));
	}

	/**
	 * Copies count transforms from src, starting at srcIndex,
	 * into this array starting at tarIndex.
	 */
	final public void set(final TransformArray src, final int srcIndex, final int tarIndex, final int count) {

		// When both sides are null nothing is written, since the target range already reads as
		// defaults. When only the source is null, the target range is reset to the default value
		// instead of copied. Ranges must fit: srcIndex + count must lie within src.length and
		// tarIndex + count within this.length, otherwise arraycopy or fill throws.
		if (this.positions != null || src.positions != null) {
			if (src.positions != null) {
				if (this.positions == null) {
					this.allocatePositions();
				}
				// System.arraycopy copies as if through a temporary array, so overlapping ranges
				// are handled when src is this object.
				System.arraycopy(src.positions, srcIndex * 3, this.positions, tarIndex * 3, count * 3);
			} else {
				Arrays.fill(this.positions, tarIndex * 3, (tarIndex + count) * 3, 0);
			}
		}

		if (this.rotations != null || src.rotations != null) {
			if (src.rotations != null) {
				if (this.rotations == null) {
					// The identity fill keeps slots outside the copied range reading as they did
					// while the array was null.
					this.allocateRotations(true);
				}
				System.arraycopy(src.rotations, srcIndex << 2, this.rotations, tarIndex << 2, count << 2);
			} else {
				Arrays.fill(this.rotations, tarIndex << 2, (tarIndex + count) << 2, 0);
				for (int n=tarIndex; n<tarIndex+count;n++) {
					this.rotations[n*4+3] = 1;
				}
			}
		}

		if (this.scaleRotates != null || src.scaleRotates != null) {
			if (src.scaleRotates != null) {
				if (this.scaleRotates == null) {
					this.allocateScaleRotates(true);
				}
				System.arraycopy(src.scaleRotates, srcIndex << 2, this.scaleRotates, tarIndex << 2, count << 2);
			} else {
				Arrays.fill(this.scaleRotates, tarIndex << 2, (tarIndex + count) << 2, 0);
				for (int n=tarIndex; n<tarIndex+count;n++) {
					this.scaleRotates[n*4+3] = 1;
				}
			}
		}

		if (this.scales != null || src.scales != null) {
			if (src.scales != null) {
				if (this.scales == null) {
					this.allocateScales(true);
				}
				System.arraycopy(src.scales, srcIndex * 3, this.scales, tarIndex * 3, count * 3);
			} else {
				Arrays.fill(this.scales, tarIndex * 3, (tarIndex + count) * 3, 1);
			}
		}
		
		final int sStart, s;
		// Nibbles are copied one at a time, so when src is this object and the ranges overlap, the
		// direction matters. With srcIndex 0, tarIndex 1 and count 2, copying forwards would
		// overwrite nibble 1 before it is read. Walking backwards copies 1 to 2 and then 0 to 1.
		if (tarIndex > srcIndex) {
			// copy from higher index to lower index
			sStart = (count -1);
			s = -1;
		} else {
			// copy from lower index to higher index
			sStart = 0;
			s = 1;
		}
		for (int n=0; n<count; n++) {
			final int ss = sStart + srcIndex + (s * n);
			final int tt = sStart + tarIndex + (s * n);
			
			int sBytePart;
			// For an odd source index the high nibble is shifted down. For an even index the upper
			// bits belong to the neighbour, so they are cleared to keep only this nibble.
			sBytePart = src.bytes[ss / 2] & 0xFF; 
			if (ss % 2 == 1) {
				sBytePart = sBytePart >> 4;
			}
			sBytePart &= 0x0F;
			
			int tMult, tMask = 0x0F;
			if (tt % 2 == 1) {
				tMult = 4;
				tMask = tMask << 4;
			} else {
				tMult = 0;
			}

			// Writes the nibble into the target's half of the byte and keeps the other half, as
			// the single-index set does.
			this.bytes[tt/2] = (byte) ((sBytePart << tMult) | (this.bytes[tt/2] & ~tMask));
		}
	}

	/**
	 * Always uses the sparse layout: header -1, then length, then for each component a flag byte
	 * of -1 or 0, followed by its floats only when present, and finally the flag bytes. read
	 * restores the same null pattern.
	 */
	final public void write(final IByteOutputStream stream) throws IOException {
		stream.writeInt(-1);
		stream.writeInt(length);

		boolean hasPositions = this.positions != null ? true : false;
		stream.writeByte(hasPositions ? (byte) -1 : (byte) 0);
		if (hasPositions) {
			stream.writeFloats(this.positions, 0, this.positions.length);
		}

		boolean hasRotations = this.rotations != null ? true : false;
		stream.writeByte(hasRotations ? (byte) -1 : (byte) 0);
		if (hasRotations) {
			stream.writeFloats(this.rotations, 0, this.rotations.length);
		}

		boolean hasScaleRotates = this.scaleRotates != null ? true : false;
		stream.writeByte(hasScaleRotates ? (byte) -1 : (byte) 0);
		if (hasScaleRotates) {
			stream.writeFloats(this.scaleRotates, 0, this.scaleRotates.length);
		}

		boolean hasScales = this.scales != null ? true : false;
		stream.writeByte(hasScales ? (byte) -1 : (byte) 0);
		if (hasScales) {
			stream.writeFloats(this.scales, 0, this.scales.length);
		}

		stream.writeBytes(this.bytes, 0, this.bytes.length);
	}
}
