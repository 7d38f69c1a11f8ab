package nn.nexora.cosmetic.render.texture;

import java.util.List;

/** Per-frame placement metadata exposed by an image reader. */
public interface FrameMetadataSource {
    /**
     * Entries are in frame index order. Any missing entry falls back to a full-frame, blended,
     * non-disposing default.
     */
    List<FrameMetadata> nxcosmetic$frames();
}
