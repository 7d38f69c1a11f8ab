package nn.nexora.cosmetic.render;

/// Effective load state of a complete renderable loadout.
public enum RenderAssetState {
    /**
     * RenderAssetRegistry combines these as FAILED over LOADING over READY.
     */
    LOADING,
    READY,
    FAILED
}
