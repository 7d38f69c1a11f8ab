/*
 * Describes a keyframe animation for an accessory: a positive duration, a loop flag, step or
 * linear interpolation, an optional unanimated model and a non-empty list of bones. sample turns a
 * tick into a bone's transform. It wraps or clamps the tick into the duration, binary-searches the
 * bone's keyframes, and interpolates between the two neighbours. A looping animation blends from
 * the last keyframe back to the first across the end of the cycle. The nested records validate
 * their own fields, so every bone has at least one keyframe and every vector is finite.
 */
package nn.nexora.cosmetic.render.model;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_793;

final class AccessoryModelAnimation {
	private final float duration;
	private final boolean loop;
	private final Interpolation interpolation;
	private final class_793 staticModel;
	private final List<Bone> bones;

	AccessoryModelAnimation(float duration, boolean loop, Interpolation interpolation,
			class_793 staticModel, List<Bone> bones) {
		if (!Float.isFinite(duration) || duration <= 0.0f) {
			throw new IllegalArgumentException("animation duration must be positive and finite");
		}
		this.duration = duration;
		this.loop = loop;
		this.interpolation = Objects.requireNonNull(interpolation, "interpolation");
		// May be null; AccessoryModel then bakes no static part.
		this.staticModel = staticModel;
		this.bones = List.copyOf(Objects.requireNonNull(bones, "bones"));
		if (this.bones.isEmpty()) throw new IllegalArgumentException("animation must contain bones");
	}

	float duration() {
		return this.duration;
	}

	boolean loop() {
		return this.loop;
	}

	Interpolation interpolation() {
		return this.interpolation;
	}

	class_793 staticModel() {
		return this.staticModel;
	}

	List<Bone> bones() {
		return this.bones;
	}

	Transform sample(Bone bone, float animationTick) {
		List<Keyframe> keyframes = bone.keyframes();
		// A single keyframe or a non-finite tick needs no search. getFirst is safe because Bone
		// rejects an empty keyframe list.
		if (keyframes.size() == 1 || !Float.isFinite(animationTick)) return keyframes.getFirst().transform();
		// Example with duration 20: tick 45 wraps to 5 when looping, and clamps to 20 otherwise.
		float time = this.loop
				? wrapped(animationTick, this.duration)
				: Math.clamp(animationTick, 0.0f, this.duration);
		int low = 0;
		int high = keyframes.size();
		// Upper-bound search: low ends at the first keyframe whose tick is greater than time. This
		// relies on the keyframes being in ascending tick order.
		while (low < high) {
			int middle = (low + high) >>> 1;
			if (keyframes.get(middle).tick() <= time) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		int rightIndex = low;
		if (rightIndex > 0 && keyframes.get(rightIndex - 1).tick() == time) {
			return keyframes.get(rightIndex - 1).transform();
		}
		// time falls before the first keyframe, so the first transform is held, even when looping.
		if (rightIndex == 0) return keyframes.getFirst().transform();
		if (rightIndex == keyframes.size()) {
			Keyframe left = keyframes.getLast();
			if (!this.loop || left.tick() >= this.duration) return left.transform();
			// Example: duration 20, keyframes at 0 and 10, looping, time 15. rightIndex is 2, so
			// it blends from tick 10 toward the first keyframe, ending at 20, with progress (15 -
			// 10) / 10 = 0.5.
			return interpolate(left, keyframes.getFirst(), time, this.duration);
		}
		return interpolate(keyframes.get(rightIndex - 1), keyframes.get(rightIndex), time,
				keyframes.get(rightIndex).tick());
	}

	private Transform interpolate(Keyframe left, Keyframe right, float time, float rightTick) {
		// STEP holds the left keyframe's transform until the next keyframe is reached.
		if (this.interpolation == Interpolation.STEP) return left.transform();
		float span = rightTick - left.tick();
		// A span of zero or less, such as two keyframes on the same tick, returns the right
		// transform instead of dividing.
		if (span <= 0.0f) return right.transform();
		float progress = Math.clamp((time - left.tick()) / span, 0.0f, 1.0f);
		return Transform.lerp(left.transform(), right.transform(), progress);
	}

	private static float wrapped(float value, float modulus) {
		float result = value % modulus;
		// Java's % keeps the sign of the dividend, so -5 % 20 is -5, and adding the modulus gives
		// 15.
		return result < 0.0f ? result + modulus : result;
	}

	enum Interpolation { LINEAR, STEP }

	record Bone(String name, Vec pivot, List<Integer> elements, class_793 model, List<Keyframe> keyframes) {
		Bone {
			name = Objects.requireNonNull(name, "name");
			pivot = Objects.requireNonNull(pivot, "pivot");
			elements = List.copyOf(Objects.requireNonNull(elements, "elements"));
			model = Objects.requireNonNull(model, "model");
			keyframes = List.copyOf(Objects.requireNonNull(keyframes, "keyframes"));
			if (name.isBlank() || elements.isEmpty() || keyframes.isEmpty()) {
				throw new IllegalArgumentException("animation bone is incomplete");
			}
		}
	}

	record Keyframe(float tick, Transform transform) {
		Keyframe {
			if (!Float.isFinite(tick) || tick < 0.0f) {
				throw new IllegalArgumentException("animation keyframe tick is invalid");
			}
			Objects.requireNonNull(transform, "transform");
		}
	}

	record Transform(Vec translation, Vec rotation, Vec scale) {
		Transform {
			Objects.requireNonNull(translation, "translation");
			Objects.requireNonNull(rotation, "rotation");
			Objects.requireNonNull(scale, "scale");
		}

		private static Transform lerp(Transform left, Transform right, float progress) {
			return new Transform(
					Vec.lerp(left.translation, right.translation, progress),
					Vec.lerp(left.rotation, right.rotation, progress),
					Vec.lerp(left.scale, right.scale, progress));
		}
	}

	record Vec(float x, float y, float z) {
		static final Vec ZERO = new Vec(0.0f, 0.0f, 0.0f);
		static final Vec ONE = new Vec(1.0f, 1.0f, 1.0f);

		Vec {
			if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
				throw new IllegalArgumentException("animation vector must be finite");
			}
		}

		private static Vec lerp(Vec left, Vec right, float progress) {
			// fma computes (right - left) * progress + left with one rounding; progress 0 returns
			// left exactly.
			return new Vec(
					Math.fma(right.x - left.x, progress, left.x),
					Math.fma(right.y - left.y, progress, left.y),
					Math.fma(right.z - left.z, progress, left.z));
		}
	}
}
