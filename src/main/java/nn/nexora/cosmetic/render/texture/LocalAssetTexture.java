/*
 * Loads one cosmetic image from a local file into a GPU texture and shows a bundled placeholder
 * until the file is decoded. The constructor queues startLoading on the client executor, which
 * uploads the placeholder, hands the decode to a two-thread pool and routes the result back to the
 * client executor, where replaceImage uploads it. decode turns the file into a vertical PNG sheet
 * through convert and composeFrames, then checks it against TextureDimensionLimits and
 * TextureAnimationLayout. method_4622 then steps through the frames, copying one frame-height
 * slice into the texture at a time, and close cancels pending work and frees the image.
 */
package nn.nexora.cosmetic.render.texture;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.TextureFormat;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1044;
import net.minecraft.class_1061;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

import nn.nexora.cosmetic.mixin.texture.NativeImagePixelsAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Decodes verified images off-thread, then uploads them on Minecraft's render thread. */
public final class LocalAssetTexture extends class_1044 implements class_1061 {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Texture");
    /**
     * Same cap as TextureAnimationLayout applies to the frame count read from the container.
     */
    private static final int MAX_TOTAL_FRAMES = 1_024;
    private static final AtomicInteger WORKER_ID = new AtomicInteger();
    /**
     * Two daemon threads shared by every texture, so pending decodes do not keep the JVM running.
     */
    private static final ExecutorService DECODERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Nexora Cosmetic Decoder #" + WORKER_ID.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Path source;
    private final class_2960 placeholder;
    private final int sheetFrames;
    private final int ticksPerFrame;
    /**
     * Non-null once startLoading has run, which stops a second start.
     */
    private CompletableFuture<DecodedImage> loading;
    private class_1011 image;
    private int frameHeight;
    /**
     * The image height is divided by this count, so it must stay at least 1.
     */
    private int frameCount = 1;
    private int frameStep;
    private int frame;
    private int tick;
    private boolean ready;
    private boolean failed;
    private boolean closed;

    public LocalAssetTexture(Path source, class_2960 placeholder, int sheetFrames, int ticksPerFrame) {
        this.source = source.toAbsolutePath().normalize();
        this.placeholder = placeholder;
        // sheetFrames must be 1 to 256 and ticksPerFrame 1 to 120; anything else throws before any
        // loading is queued.
        if (sheetFrames < 1 || sheetFrames > 256
                || ticksPerFrame < 1
                || ticksPerFrame > 120)
            throw new IllegalArgumentException("invalid texture animation settings");
        this.sheetFrames = sheetFrames;
        this.ticksPerFrame = ticksPerFrame;
        class_310.method_1551().execute(this::startLoading);
    }

    public boolean isReady() {
        // Stays false while only the placeholder is shown, because its upload leaves ready unset.
        return ready && !closed && !failed && field_56974 != null && field_60597 != null;
    }

    public boolean isFailed() {
        return failed || closed;
    }

    public class_1011 image() {
        // Returns null until the verified image is uploaded, so the placeholder image is never
        // handed out.
        return ready ? image : null;
    }

    public int frameHeight() {
        return frameHeight;
    }

    public int frameCount() {
        return frameCount;
    }

    private void startLoading() {
        if (closed || loading != null) return;
        try {
            // A missing or unreadable placeholder is only logged at debug level and the real
            // decode still starts.
            uploadPlaceholder();
        } catch (IOException | RuntimeException exception) {
            LOGGER.debug("Could not load texture placeholder {}", placeholder, exception);
        }
        CompletableFuture<DecodedImage> pending = new CompletableFuture<>();
        loading = pending;
        DECODERS.execute(() -> {
            // A decode cancelled before it starts is skipped. One that finishes after close()
            // cancelled the future closes its own image, since no handler will receive it.
            if (pending.isDone()) return;
            try {
                DecodedImage decoded = decode();
                // complete returns false when close() already cancelled the future; the decoded
                // image is then closed here.
                if (!pending.complete(decoded)) decoded.image().close();
            } catch (Throwable exception) {
                // Any throwable, including errors, completes the future exceptionally so the
                // handler below always runs.
                pending.completeExceptionally(exception);
            }
        });
        // The handler hops back onto the client executor, so replaceImage and the state fields are
        // only touched there.
        loading.whenComplete((decoded, failure) -> class_310.method_1551().execute(() -> {
            // close() may have run between completion and this task; the result is then discarded
            // and its image freed.
            if (closed) {
                if (decoded != null) decoded.image().close();
                return;
            }
            if (failure != null) {
                failed = true;
                LOGGER.warn("Could not decode verified cosmetic texture {}: {}", source, safeMessage(failure));
                return;
            }
            try {
                // verifiedAsset is true here, which is what makes isReady and image() report the
                // decoded image.
                replaceImage(decoded.image(), decoded.frames(), decoded.step(), true);
            } catch (RuntimeException exception) {
                ready = false;
                failed = true;
                LOGGER.warn("Could not upload verified cosmetic texture {}", source, exception);
            }
        }));
    }

    private void uploadPlaceholder() throws IOException {
        class_3298 resource = class_310.method_1551().method_1478().getResourceOrThrow(placeholder);
        try (InputStream input = resource.method_14482()) {
            replaceImage(class_1011.method_4309(input), 1, 0, false);
        }
    }

    /**
     * Failures are wrapped in TextureDecodeException; safeMessage later unwraps it to the
     * innermost message.
     */
    private DecodedImage decode() {
        try (InputStream file = new BufferedInputStream(Files.newInputStream(source))) {
            ConvertedImage converted = convert(file);
            class_1011 nativeImage;
            try (InputStream png = converted.png()) {
                nativeImage = class_1011.method_4309(png);
            }
            final TextureAnimationLayout layout;
            try {
                // Checks run on the decoded image, which also covers PNG files that convert passes
                // through without inspecting.
                TextureDimensionLimits.requireValid(nativeImage.method_4307(), nativeImage.method_4323(), sheetFrames,
                        converted.frames());
                layout = TextureAnimationLayout.resolve(
                        sheetFrames,
                        converted.frames(),
                        nativeImage.method_4323());
            } catch (IllegalArgumentException exception) {
                // The native image is freed before rethrowing, since no DecodedImage will carry
                // it.
                nativeImage.close();
                throw new IOException(exception.getMessage(), exception);
            }
            // layout.frameHeight is not used; replaceImage recomputes it as height / frames, which
            // gives the same value because resolve requires an exact division.
            return new DecodedImage(nativeImage, layout.frameCount(), layout.frameStep());
        } catch (IOException | ArithmeticException exception) {
            throw new TextureDecodeException(exception);
        }
    }

    private void replaceImage(class_1011 next, int frames, int step, boolean verifiedAsset) {
        class_1011 previous = image;
        // When a texture already exists, the inherited close runs before its handles are
        // overwritten below.
        if (field_56974 != null) super.close();
        image = next;
        frameCount = frames;
        frameStep = step;
        // The texture is one frame tall, so e.g. a 64-wide, 768-tall sheet with 12 frames gets a
        // 64×64 texture.
        frameHeight = next.method_4323() / frames;
        frame = 0;
        tick = 0;
        GpuDevice device = RenderSystem.getDevice();
        field_56974 = device.createTexture(
                (String) null,
                5,
                TextureFormat.RGBA8,
                next.method_4307(),
                frameHeight,
                1,
                1);
        field_63613 = RenderSystem.getSamplerCache().method_75297(FilterMode.NEAREST);
        field_60597 = device.createTextureView(field_56974);
        uploadFrame();
        // Set only after the upload so a throw leaves ready false, and the placeholder path keeps
        // it false.
        ready = verifiedAsset;
        // The old image is closed last, after the new one is in place, and not when both are the
        // same object.
        if (previous != null && previous != next) previous.close();
    }

    private void uploadFrame() {
        // A zero pixel pointer means the native buffer is already released, so nothing is copied.
        if (field_56974 == null || image == null
                || ((NativeImagePixelsAccessor) image)
                .nxcosmetic$pixels() == 0L) return;
        // Copies one frame from the sheet: with frameHeight 64 and frame 2, the source is offset
        // by 128 rows.
        RenderSystem.getDevice().createCommandEncoder()
                .writeToTexture(field_56974, image, 0, 0, 0, 0, image.method_4307(),
                        frameHeight, 0, frameHeight * frame);
    }

    @Override
    public void method_4622() {
        // Single-frame images and images not yet ready never advance.
        if (!ready || frameCount <= 1 || frameStep == 0 || image == null) return;
        // With ticksPerFrame 3, tick runs 1, 2, 0, so the frame advances on every third call.
        tick = (tick + 1) % ticksPerFrame;
        if (tick == 0) {
            // Example with sheetFrames 4 and 3 container frames: frameCount 12 and frameStep 4
            // give frames 0, 4, 8, 0; with one container frame the step is 1 and every frame is
            // visited in turn.
            frame = (frame + frameStep) % frameCount;
            uploadFrame();
        }
    }

    @Override
    public void close() {
        // Set before cancelling so a completion handler queued afterwards sees closed and frees
        // its image.
        closed = true;
        CompletableFuture<DecodedImage> current = loading;
        // cancel(true) completes the future with a CancellationException; the handler then sees
        // closed, and a decode still running closes its own result.
        if (current != null) current.cancel(true);
        class_1011 currentImage = image;
        image = null;
        // Skip images whose native buffer has already been released.
        if (currentImage != null && ((NativeImagePixelsAccessor) currentImage)
                .nxcosmetic$pixels() != 0L)
            currentImage.close();
        super.close();
    }

    /**
     * Returns a PNG stream and the frame count; PNG input keeps a count of 1 because its frames
     * come from the sheet layout instead.
     */
    private ConvertedImage convert(InputStream source) throws IOException {
        BufferedInputStream buffered = source instanceof BufferedInputStream input ? input
                : new BufferedInputStream(source);
        // The eight bytes are only peeked; reset rewinds so the reader sees the whole file.
        buffered.mark(8);
        byte[] magic = buffered.readNBytes(8);
        buffered.reset();
        // PNG input is passed through unchanged.
        if (isPng(magic)) return new ConvertedImage(buffered, 1);
        // The WebP canvas size is peeked the same way; an empty result falls back to the first
        // frame's size.
        buffered.mark(WebpHeader.HEADER_BYTES);
        Optional<WebpHeader.Dimensions> header = WebpHeader.canvas(buffered);
        buffered.reset();
        int frames;
        BufferedImage flattened;
        try (ImageInputStream input = ImageIO.createImageInputStream(buffered)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("unsupported image format");
            ImageReader reader = readers.next();
            try {
                // Metadata is ignored on this reader, and frame placement comes from
                // FrameMetadataSource instead.
                reader.setInput(input, false, true);
                frames = reader.getNumImages(true);
                // getNumImages(true) scans the whole container; counts below 1 or above 1,024 are
                // rejected before any pixels are drawn.
                if (frames < 1 || frames > MAX_TOTAL_FRAMES) throw new IOException("invalid image frame count");
                BufferedImage first = reader.read(0);
                int width = header.map(WebpHeader.Dimensions::width).orElse(first.getWidth());
                int height = header.map(WebpHeader.Dimensions::height).orElse(first.getHeight());
                // Validated against the full sheet, height times frames, before composeFrames
                // allocates it.
                validateDimensions(width, height, frames);
                // A single frame already filling the canvas is encoded as is, with no copy onto a
                // new canvas.
                if (frames == 1 && first.getWidth() == width && first.getHeight() == height) {
                    flattened = first;
                } else {
                    flattened = composeFrames(reader, first, width, height, frames);
                }
            } finally {
                reader.dispose();
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The sheet is re-encoded as PNG in memory so decode can read every format the same way.
        if (!ImageIO.write(flattened, "png", output)) throw new IOException("PNG encoder is unavailable");
        return new ConvertedImage(new ByteArrayInputStream(output.toByteArray()), frames);
    }

    private static BufferedImage composeFrames(ImageReader reader, BufferedImage first, int width,
            int height, int frames) throws IOException {
        // multiplyExact throws ArithmeticException on overflow, which decode turns into a decode
        // failure.
        BufferedImage flattened = new BufferedImage(width, Math.multiplyExact(height, frames), BufferedImage.TYPE_INT_ARGB);
        // The canvas persists across frames, so each frame is drawn over what the earlier ones
        // left.
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        List<FrameMetadata> metadata = reader instanceof FrameMetadataSource source ? source.nxcosmetic$frames() : List.of();
        Graphics2D output = flattened.createGraphics();
        try {
            for (int index = 0; index < frames; index++) {
                BufferedImage frame = index == 0 ? first : reader.read(index);
                // Frames without metadata are drawn at the origin at their own size, blended and
                // not disposed.
                FrameMetadata details = index < metadata.size() ? metadata.get(index)
                        : new FrameMetadata(new Rectangle(0, 0, frame.getWidth(), frame.getHeight()), true, false);
                var canvasGraphics = canvas.createGraphics();
                try {
                    // A non-blending frame first clears its own rectangle so it replaces, rather
                    // than overlays, what is beneath.
                    if (!details.blend()) {
                        canvasGraphics.setComposite(AlphaComposite.Clear);
                        canvasGraphics.fill(details.bounds());
                        canvasGraphics.setComposite(AlphaComposite.SrcOver);
                    }
                    canvasGraphics.drawImage(frame, details.bounds().x, details.bounds().y, null);
                } finally {
                    canvasGraphics.dispose();
                }
                // Frame index lands at row index * height of the sheet, e.g. frame 3 of a 64-tall
                // canvas at row 192.
                output.drawImage(canvas, 0, index * height, null);
                // Disposal clears the rectangle only after the copy, so it affects the next frame
                // and not this one.
                if (details.dispose()) {
                    canvasGraphics = canvas.createGraphics();
                    try {
                        canvasGraphics.setComposite(AlphaComposite.Clear);
                        canvasGraphics.fill(details.bounds());
                    } finally {
                        canvasGraphics.dispose();
                    }
                }
            }
        } finally {
            output.dispose();
        }
        return flattened;
    }

    private void validateDimensions(int width, int height, int frames) throws IOException {
        try {
            // Overflow of height * frames and limit failures both surface as the same IOException.
            TextureDimensionLimits.requireValid(width, Math.multiplyExact(height, frames), sheetFrames, frames);
        } catch (IllegalArgumentException | ArithmeticException exception) {
            throw new IOException("image dimensions exceed renderer limits");
        }
    }

    private static boolean isPng(byte[] bytes) {
        byte[] expected = new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        return Arrays.equals(bytes, expected);
    }

    private static String safeMessage(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null && current != current.getCause()) current = current.getCause();
        String message = current.getMessage();
        // A missing or blank message falls back to the exception's simple class name.
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private record ConvertedImage(InputStream png, int frames) {}

    private record DecodedImage(class_1011 image, int frames, int step) {}

    private static final class TextureDecodeException extends RuntimeException {
        private TextureDecodeException(Throwable cause) { super(cause); }
    }
}
