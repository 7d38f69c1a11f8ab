/*
 * Builds the host's transforming class loader from the test classpath, sets up Mixin with the
 * mod's configuration on it, and loads a Probe class through that loader. Each test copies a
 * bundled asset into a temporary directory and asks the probe to decode it. The probe returns the
 * image height, frame height, frame count and the frame index after each of a series of ticks.
 * Results cross between the two loaders only as Object[] and int[], using the Function interface
 * that both loaders see.
 */
package nn.nexora.cosmetic.render.texture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Runs the texture inside the host's transforming loader, since it needs the mod's mixins applied. */
class LocalAssetTextureTest {
    /**
     * The field is typed as Function because the probe's own class belongs to the transforming
     * loader, so this class cannot name it directly.
     */
    private static Function<Object[], int[]> probe;
    @TempDir
    static Path dir;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void launch() throws Exception {
        ClassLoader parent = LocalAssetTextureTest.class.getClassLoader();
        // The parent's URLs are added only when the parent is a URLClassLoader. After that, each
        // non-empty entry of the surefire class path, or of java.class.path when that is unset, is
        // added.
        List<URL> urls = new ArrayList<>(parent instanceof URLClassLoader own ? List.of(own.getURLs()) : List.of());
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .split(File.pathSeparator)) {
            if (!entry.isEmpty()) urls.add(Path.of(entry).toUri().toURL());
        }
        // The loader's constructor is reached by reflection and made accessible before use.
        Constructor<?> create = Class.forName("host.launch.TransformingLoader")
                .getDeclaredConstructor(URL[].class, ClassLoader.class);
        create.setAccessible(true);
        ClassLoader loader = (ClassLoader) create.newInstance(urls.toArray(URL[]::new), parent);
        // The new loader is stored in Launcher's static loader field, so code that reads that
        // field finds this loader.
        Field field = Class.forName("host.launch.Launcher").getDeclaredField("loader");
        field.setAccessible(true);
        field.set(null, loader);
        // Mixin is set up with this loader as the context loader. The previous context loader is
        // restored in the finally block even when setup throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            Mixins.addConfiguration("nxcosmetic.mixins.json");
            // The gotoPhase method is called by reflection to move the environment to the DEFAULT
            // phase.
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        // Passing the transforming loader to Class.forName makes that loader define and initialize
        // the Probe it returns.
        probe = (Function<Object[], int[]>) Class.forName(Probe.class.getName(), true, loader)
                .getDeclaredConstructor().newInstance();
    }

    /**
     * The resource is copied to a real file under the temporary directory. If the resource is
     * missing, the stream is null and Files.copy fails.
     */
    private static int[] load(String asset, int sheetFrames) throws Exception {
        Path file = dir.resolve(asset);
        try (InputStream in = LocalAssetTextureTest.class.getResourceAsStream("/hostdata/assets/" + asset)) {
            Files.copy(in, file);
        }
        return probe.apply(new Object[] {file, sheetFrames});
    }

    @Test
    void animatedWebpStacksItsFramesAndAdvancesThemWithTicks() throws Exception {
        // Three frames of height 32 are stacked to a height of 96. The six ticks give frames
        // 0,1,1,2,2,0, so each frame shows for two ticks and the sequence wraps back to 0.
        assertArrayEquals(new int[] {96, 32, 3, 0, 1, 1, 2, 2, 0}, load("cape_tide.webp", 1));
    }

    @Test
    void pngSheetSplitsIntoFramesAndAdvancesThemWithTicks() throws Exception {
        // The sheet of height 128 is split into 4 frames of 32. Its eight ticks step through
        // 0,1,1,2,2,3,3,0.
        assertArrayEquals(new int[] {128, 32, 4, 0, 1, 1, 2, 2, 3, 3, 0}, load("cape_aurora.png", 4));
    }

    /** Loaded by the transforming loader: decodes a texture, then reports height, frame height, frame count and the frame after each tick. */
    public static final class Probe implements Function<Object[], int[]> {
        @Override
        public int[] apply(Object[] args) {
            // Inside the probe, the probe's own loader is the context loader. The caller's loader
            // is restored in the finally block.
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(Probe.class.getClassLoader());
            try {
                // The current client is reused if one exists. Otherwise a client with a random
                // UUID is created and started, so the second test reuses the client the first one
                // created.
                class_310 client = class_310.method_1551();
                if (client == null) {
                    client = new class_310(new class_320(UUID.randomUUID()));
                    client.start();
                }
                LocalAssetTexture texture = new LocalAssetTexture((Path) args[0],
                        class_2960.method_60655("nxcosmetic", "textures/gui/loading.png"), (int) args[1], 2);
                // Each round trip queues a task on the client and waits up to 5 seconds for it to
                // run, so loading that depends on the client getting to run can progress. The loop
                // stops once the texture is ready or failed, or after 100 round trips.
                for (int wait = 0; !texture.isReady() && !texture.isFailed() && wait < 100; wait++) {
                    CompletableFuture<Void> tick = new CompletableFuture<>();
                    client.execute(() -> tick.complete(null));
                    tick.get(5, TimeUnit.SECONDS);
                }
                Field frame = LocalAssetTexture.class.getDeclaredField("frame");
                frame.setAccessible(true);
                int count = texture.frameCount();
                int[] result = new int[3 + 2 * count];
                // If the texture is not ready, the first slot holds −1, so a failed load shows up
                // as a mismatch in the expected array.
                result[0] = texture.isReady() ? texture.image().method_4323() : -1;
                result[1] = texture.frameHeight();
                result[2] = count;
                // Twice the frame count gives two ticks per frame. After each call to method_4622
                // the private frame field is read.
                for (int tick = 3; tick < result.length; tick++) {
                    texture.method_4622();
                    result[tick] = frame.getInt(texture);
                }
                texture.close();
                return result;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
    }
}
