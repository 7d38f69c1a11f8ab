/*
 * Parses accessory model JSON and checks both the rejections and the result. Foreign formats,
 * parent references, texture reference cycles and bad bone keyframes each throw
 * IllegalArgumentException, and the tests look for a word in the message. A valid animated
 * document splits into a static model and its bones.
 */
package nn.nexora.cosmetic.render.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccessoryModelDocumentTest {
    /**
     * There are three elements: a slab from y 4 to 6, and two crossed bars from y 8 to 8.5.
     */
    private static final String ELEMENTS = """
            "elements":[{"from":[4,4,4],"to":[12,6,12],"faces":{"up":{"uv":[0,8,8,10],"texture":"#0"}}},
            {"from":[2,8,7.5],"to":[14,8.5,8.5],"faces":{"up":{"uv":[0,0,12,1],"texture":"#0"}}},
            {"from":[7.5,8,2],"to":[8.5,8.5,14],"faces":{"up":{"uv":[0,1,12,2],"texture":"#0"}}}]""";
    /**
     * This template takes the elements and then the keyframes. The rotor bone claims elements 1
     * and 2, which leaves element 0 as the only static element.
     */
    private static final String PROPELLER = """
            {"texture_size":[16,16],"textures":{"0":"nxcosmetic:accessory/propeller"},%s,
            "nxcosmetic":{"version":1,"animation":{"duration":20,"loop":true,"interpolation":"linear",
            "bones":{"rotor":{"pivot":[8,8,8],"elements":[1,2],"keyframes":[%s]}}}}}""";
    private static final String KEYFRAMES = """
            {"tick":0,"rotation":[0,0,0]},{"tick":10,"rotation":[0,180,0],"translation":[0,0.5,0]},
            {"tick":20,"rotation":[0,360,0]}""";

    /**
     * The method asserts that parseSource throws IllegalArgumentException and returns the message,
     * so callers can check its wording.
     */
    private static String rejection(String json) {
        return assertThrows(IllegalArgumentException.class, () -> AccessoryModel.parseSource(json)).getMessage();
    }

    @Test
    void rejectsForeignModelFormats() {
        assertTrue(rejection("{\"type\":\"PlayerItem\",\"models\":[]}").contains("PlayerItem"));
        assertTrue(rejection("{\"format_version\":\"1.12.0\",\"minecraft:geometry\":[]}").contains("unsupported"));
        assertTrue(rejection("{\"parent\":\"block/cube\"," + ELEMENTS + "}").contains("parent"));
    }

    @Test
    void rejectsATextureReferenceCycle() {
        String json = "{\"textures\":{\"0\":\"#a\",\"a\":\"#b\",\"b\":\"#a\"}," + ELEMENTS + "}";
        assertTrue(rejection(json).contains("cycle"));
    }

    @Test
    void validatesBoneKeyframes() {
        // The cases are, in order: a first keyframe at tick 5 instead of 0, ticks given as 0, 10,
        // 5, and a scale component of zero.
        assertTrue(rejection(PROPELLER.formatted(ELEMENTS, "{\"tick\":5,\"rotation\":[0,0,0]}")).contains("tick 0"));
        String unordered = "{\"tick\":0,\"scale\":[1,1,1]},{\"tick\":10,\"scale\":[2,2,2]},{\"tick\":5,\"scale\":[1,1,1]}";
        assertTrue(rejection(PROPELLER.formatted(ELEMENTS, unordered)).contains("ordered"));
        assertTrue(rejection(PROPELLER.formatted(ELEMENTS, "{\"tick\":0,\"scale\":[0,1,1]}")).contains("greater than zero"));
    }

    @Test
    void parsesAnAnimatedModelIntoStaticPartAndBones() {
        AccessoryModel.Source source = AccessoryModelDocument.parse(PROPELLER.formatted(ELEMENTS, KEYFRAMES));
        AccessoryModelAnimation animation = source.animation();
        assertEquals(1, animation.staticModel().elements().size());
        AccessoryModelAnimation.Bone rotor = animation.bones().getFirst();
        assertEquals("rotor", rotor.name());
        assertEquals(2, rotor.model().elements().size());
        assertEquals(3, rotor.keyframes().size());
        // The expected 9.0 matches the bars' top at 8.5 raised by the 0.5 translation of the tick
        // 10 keyframe.
        assertEquals(9.0, source.bounds().maxY, 1e-4);
        // A model without the nxcosmetic block still parses, and its animation is null.
        assertNull(AccessoryModel.parseSource("{\"textures\":{\"0\":\"x:y\"}," + ELEMENTS + "}").animation());
    }
}
