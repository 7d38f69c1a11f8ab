/*
 * Holds one accessory's parsed model source, its bounds and an optional animation, and turns them
 * into baked geometry only once the texture is a ready LocalAssetTexture. Both state() and submit
 * go through bakedModel, which caches either the baked parts or a permanent failure flag, so the
 * first call after the texture becomes ready pays the bake cost. submit places the geometry on the
 * pose stack relative to a body part. It draws the static part first, then each animated bone
 * under the transform sampled for the given tick. parseSource and fromSource build instances from
 * JSON text.
 */
package nn.nexora.cosmetic.render.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_1044;
import net.minecraft.class_10889;
import net.minecraft.class_10893;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_793;

import nn.nexora.cosmetic.render.RenderAssetState;
import nn.nexora.cosmetic.render.texture.LocalAssetTexture;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AccessoryModel {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Model");
	private static final Vector3f Y_AXIS = new Vector3f(0.0f, 1.0f, 0.0f);

	private final class_2960 texture;
	private final class_793 source;
	private final class_238 bounds;
	private final AccessoryModelAnimation animation;
	/**
	 * Stays null until a bake succeeds, and also stays null after a failed bake.
	 */
	private BakedParts baked;
	/**
	 * Set when a bake throws and never cleared, so from then on the model reports FAILED and draws
	 * nothing.
	 */
	private boolean bakeFailed;

	private AccessoryModel(class_2960 texture, class_793 source, class_238 bounds,
			AccessoryModelAnimation animation) {
		this.texture = texture;
		this.source = source;
		this.bounds = bounds;
		this.animation = animation;
	}

	public static Source parseSource(String json) {
		return AccessoryModelDocument.parse(json);
	}

	/**
	 * Both arguments must be non-null. Source already validated its metrics on construction, so
	 * only the model, bounds and animation are kept here.
	 */
	public static AccessoryModel fromSource(class_2960 texture, Source source) {
		Objects.requireNonNull(texture, "texture");
		Source checked = Objects.requireNonNull(source, "source");
		return new AccessoryModel(texture, checked.model(), checked.bounds(),
				checked.animation());
	}

	public class_238 bounds() {
		return this.bounds;
	}

	/**
	 * The checks run in order: earlier bake failure; texture missing, not a LocalAssetTexture, or
	 * failed; texture not ready, which gives LOADING; then the cached bake. The last line can
	 * trigger the bake itself, so calling state() may bake the model.
	 */
	public RenderAssetState state() {
		if (this.bakeFailed) return RenderAssetState.FAILED;
		class_1044 registered = class_310.method_1551().method_1531().method_4619(this.texture);
		if (!(registered instanceof LocalAssetTexture texture)) return RenderAssetState.FAILED;
		if (texture.isFailed()) return RenderAssetState.FAILED;
		if (!texture.isReady()) return RenderAssetState.LOADING;
		if (this.baked != null) return RenderAssetState.READY;
		return this.bakedModel() == null ? RenderAssetState.FAILED : RenderAssetState.READY;
	}

	public void submit(class_630 bodyPart, class_4587 poses, class_11659 collector, int packedLight,
			float x, float y, float z, boolean mirrored) {
		// Draws any animation as it stands at tick 0.
		this.submit(bodyPart, poses, collector, packedLight, x, y, z, mirrored, 0.0f);
	}

	public void submit(class_630 bodyPart, class_4587 poses, class_11659 collector, int packedLight,
			float x, float y, float z, boolean mirrored, float animationTick) {
		BakedParts models = this.bakedModel();
		if (models == null) return;
		// Everything below is wrapped in one push/pop pair, so callers get the pose stack back
		// unchanged. Nothing is pushed when models is null.
		poses.method_22903();
		bodyPart.method_22703(poses);
		// Combined with the half turn about Y below, this maps a model point (x, y, z) to (-x, -y,
		// z) in the body part's space. When mirrored it maps to (x, -y, z), because the mirror
		// scale sits between the two steps.
		poses.method_22905(1.0f, -1.0f, -1.0f);
		if (mirrored) poses.method_22905(-1.0f, 1.0f, 1.0f);
		poses.method_22907(new Quaternionf(new AxisAngle4f((float) StrictMath.PI, Y_AXIS)));
		poses.method_46416(x, y, z);
		// Being the last transform pushed, this one acts first on the geometry, moving it by
		// (-0.5, -0.25, -0.5) in model space before the offset and the flips apply.
		poses.method_22904(-0.5D, -0.25D, -0.5D);
		if (models.staticPart() != null) {
			this.submitPart(poses, collector, packedLight, models.staticPart());
		}
		// Animated bones are drawn only when an animation exists. Each bone gets its own push/pop,
		// so one bone's transform never carries over into the next.
		if (this.animation != null) {
			for (AnimatedPart part : models.animatedParts()) {
				poses.method_22903();
				apply(poses, part.bone(), this.animation.sample(part.bone(), animationTick));
				this.submitPart(poses, collector, packedLight, part.model());
				poses.method_22909();
			}
		}
		poses.method_22909();
	}

	private void submitPart(class_4587 poses, class_11659 collector, int packedLight, class_10889 model) {
		// All colour multipliers are 1, with the given light, the fixed overlay
		// class_4608.field_21444 and a final argument of 0. The render type is built from this
		// model's texture on every call.
		collector.method_73484(poses, class_12249.method_75978(this.texture), new class_10893(model),
				1.0f, 1.0f, 1.0f, packedLight, class_4608.field_21444, 0);
	}

	/**
	 * Transforms about the bone's pivot: move to pivot plus translation, rotate, scale, then move
	 * back by the pivot. Values are in sixteenths of a block and rotations in degrees. Example:
	 * pivot (8, 0, 8) with zero rotation and unit scale moves by 0.5 and back, leaving only
	 * translation / 16.
	 */
	private static void apply(class_4587 poses, AccessoryModelAnimation.Bone bone,
			AccessoryModelAnimation.Transform transform) {
		AccessoryModelAnimation.Vec pivot = bone.pivot();
		AccessoryModelAnimation.Vec translation = transform.translation();
		AccessoryModelAnimation.Vec rotation = transform.rotation();
		AccessoryModelAnimation.Vec scale = transform.scale();
		poses.method_46416((pivot.x() + translation.x()) / 16.0f,
				(pivot.y() + translation.y()) / 16.0f,
				(pivot.z() + translation.z()) / 16.0f);
		poses.method_22907(new Quaternionf().rotationXYZ(
				rotation.x() * (0.017453292f),
				rotation.y() * (0.017453292f),
				rotation.z() * (0.017453292f)));
		poses.method_22905(scale.x(), scale.y(), scale.z());
		poses.method_46416(-pivot.x() / 16.0f, -pivot.y() / 16.0f, -pivot.z() / 16.0f);
	}

	/**
	 * Returns the cached bake. It returns null after a failure, and also null while the texture is
	 * absent or not ready; that last case sets no flag, so later calls retry. An unanimated model
	 * bakes to a single part. An animated one bakes the optional static model plus one part per
	 * bone, all against the same texture.
	 */
	private BakedParts bakedModel() {
		if (this.baked != null || this.bakeFailed) return this.baked;
		class_1044 registered = class_310.method_1551().method_1531().method_4619(this.texture);
		if (!(registered instanceof LocalAssetTexture texture) || !texture.isReady()) return null;
		try {
			if (this.animation == null) {
				this.baked = new BakedParts(
						AccessoryModelBakery.bake(this.texture, this.source, texture), List.of());
			} else {
				class_10889 staticPart = this.animation.staticModel() == null ? null
						: AccessoryModelBakery.bake(this.texture, this.animation.staticModel(), texture);
				List<AnimatedPart> animatedParts = new ArrayList<>(this.animation.bones().size());
				for (AccessoryModelAnimation.Bone bone : this.animation.bones()) {
					animatedParts.add(new AnimatedPart(
							AccessoryModelBakery.bake(this.texture, bone.model(), texture), bone));
				}
				this.baked = new BakedParts(staticPart, List.copyOf(animatedParts));
			}
		} catch (RuntimeException exception) {
			// Catches any RuntimeException, including the one BakedParts throws for an empty
			// result. The model is marked failed for good and the texture id is logged.
			this.bakeFailed = true;
			LOGGER.warn("Could not bake accessory model {}", this.texture, exception);
		}
		return this.baked;
	}

	public record Source(class_793 model, class_238 bounds, int elementCount, int faceCount, int textureWidth,
			int textureHeight, int uvFaceCount, int rotatedElementCount, int flatElementCount,
			AccessoryModelAnimation animation) {
		/**
		 * Requires at least one element and one face, a UV entry for every face, positive texture
		 * sizes, and rotated and flat element counts that each lie within 0..elementCount.
		 */
		public Source {
			Objects.requireNonNull(model, "model");
			Objects.requireNonNull(bounds, "bounds");
			if (elementCount < 1 || faceCount < 1 || uvFaceCount != faceCount
					|| textureWidth < 1 || textureHeight < 1
					|| rotatedElementCount < 0 || rotatedElementCount > elementCount
					|| flatElementCount < 0 || flatElementCount > elementCount) {
				throw new IllegalArgumentException("invalid accessory model source metrics");
			}
		}

		public boolean animated() {
			return this.animation != null;
		}
	}

	/**
	 * Always holds at least one part. The list is copied, so it cannot change after construction.
	 */
	private record BakedParts(class_10889 staticPart, List<AnimatedPart> animatedParts) {
		private BakedParts {
			animatedParts = List.copyOf(animatedParts);
			if (staticPart == null && animatedParts.isEmpty()) {
				throw new IllegalArgumentException("baked accessory model has no parts");
			}
		}
	}

	private record AnimatedPart(class_10889 model, AccessoryModelAnimation.Bone bone) {
		private AnimatedPart {
			Objects.requireNonNull(model, "model");
			Objects.requireNonNull(bone, "bone");
		}
	}
}
