/*
 * Makes the WebPImageReader target implement FrameMetadataSource by reading its private frames
 * list through reflection and turning each element, viewed as WebpAnimationFrameAccessor, into a
 * FrameMetadata of bounds, blend and dispose. @Pseudo and remap = false let the mixin target a
 * class outside Minecraft by name.
 */
package nn.nexora.cosmetic.mixin.texture;

import java.lang.reflect.Field;
import java.util.List;

import nn.nexora.cosmetic.render.texture.FrameMetadata;
import nn.nexora.cosmetic.render.texture.FrameMetadataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Mixin(targets = "com/twelvemonkeys/imageio/plugins/webp/WebPImageReader", remap = false)
@Pseudo
public class WebpImageReaderMixin implements FrameMetadataSource {
    private static final Logger NXCOSMETIC_LOGGER =
            LoggerFactory.getLogger("NexoraCosmetic/WebP");

    @Override
    public List<FrameMetadata> nxcosmetic$frames() {
        try {
            // getDeclaredField searches only the runtime class itself, so a subclass of the reader
            // that does not declare frames makes this throw and the method returns an empty list.
            Field frames = getClass().getDeclaredField("frames");
            frames.setAccessible(true);
            @SuppressWarnings("unchecked")
            List<Object> source = (List<Object>) frames.get(this);
            return source.stream()
                    .map(frame -> (WebpAnimationFrameAccessor) frame)
                    .map(frame -> new FrameMetadata(frame.getBounds(), frame.getBlend(), frame.getDispose()))
                    .toList();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Any reflective failure or runtime failure, such as a null list or an element that is
            // not a WebpAnimationFrameAccessor, ends in a logged warning and an empty list instead
            // of an exception.
            NXCOSMETIC_LOGGER.warn("Could not inspect animated WebP metadata", exception);
            return List.of();
        }
    }
}
