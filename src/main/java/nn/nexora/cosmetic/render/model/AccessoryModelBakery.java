/*
 * Bakes one accessory model against a single texture. bake wraps the texture's image in a
 * StandaloneModelSprite and hands the baking routine a one-off baker. In that baker every model
 * lookup returns the given model with no parent, every material lookup returns that same sprite,
 * and vector interning lasts only for this one call.
 */
package nn.nexora.cosmetic.render.model;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import net.minecraft.class_1058;
import net.minecraft.class_10813;
import net.minecraft.class_10819;
import net.minecraft.class_10889;
import net.minecraft.class_1100;
import net.minecraft.class_2960;
import net.minecraft.class_4730;
import net.minecraft.class_7775;
import net.minecraft.class_793;
import net.minecraft.class_813;
import net.minecraft.class_9826;

import nn.nexora.cosmetic.render.texture.LocalAssetTexture;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3fc;

final class AccessoryModelBakery {
	private AccessoryModelBakery() {
	}

	static class_10889 bake(class_2960 texture, class_793 model, LocalAssetTexture localTexture) {
		// Mirrors the readiness check in AccessoryModel.bakedModel and also rejects a null image.
		// AccessoryModel turns this exception into a permanent bake failure.
		if (!localTexture.isReady() || localTexture.image() == null) {
			throw new IllegalStateException("accessory texture is not ready");
		}
		class_1058 sprite = new StandaloneModelSprite(
				texture, localTexture.image(), localTexture.frameHeight(), localTexture.frameCount());
		String debugName = texture.toString();
		// class_813 is created from the texture id, and method_68510 runs the bake with the baker
		// defined below.
		return new class_813(texture).method_68510(new class_7775() {
			// A strong interner scoped to this baker: equal vectors produced during this single
			// bake share one instance and are released together with it.
			private final class_12356 cache = new class_12356() {
				private final Interner<Vector3fc> vectors = Interners.newStrongInterner();

				@Override
				public Vector3fc method_76676(Vector3fc vector) {
					return vectors.intern(vector);
				}
			};

			@Override
			public class_10819 method_45872(class_2960 location) {
				// Any location resolves to the accessory model itself, so references inside it
				// never reach other models.
				return new class_10819() {
					@Override
					public class_1100 method_68031() {
						return model;
					}

					@Nullable
					@Override
					public class_10819 method_68038() {
						// No parent model; the accessory model is used as it is.
						return null;
					}

					@Override
					public String debugName() {
						return debugName;
					}
				};
			}

			@Override
			public class_10889 method_76673() {
				// Requesting the missing model aborts the bake with this exception, which
				// AccessoryModel records as a failure.
				throw new IllegalStateException("accessory model referenced the missing model");
			}

			@Override
			public class_12356 method_76674() {
				return cache;
			}

			@Override
			public class_9826 method_65732() {
				return new class_9826() {
					// Every material and texture reference maps to the one sprite, so all faces
					// sample the accessory's own texture.
					@Override
					public class_1058 method_65739(class_4730 material, class_10813 name) {
						return sprite;
					}

					@Override
					public class_1058 method_65740(String reference, class_10813 name) {
						return sprite;
					}
				};
			}

			@Override
			public <T> T method_68549(class_10897<T> operation) {
				return operation.compute(this);
			}
		});
	}
}
