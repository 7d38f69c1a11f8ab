package nn.nexora.cosmetic.render;

/// Cosmetic render information carried on the vanilla living-entity render state.
public interface LoadoutRenderState {
    /**
     * LivingRenderStateMixin implements this on class_10042, and callers cast vanilla states to
     * it.
     */
    PlayerLoadout nxcosmetic$getLoadout();

    void nxcosmetic$setLoadout(PlayerLoadout loadout);

    boolean nxcosmetic$isStandalonePreview();

    void nxcosmetic$setStandalonePreview(boolean standalonePreview);

    float nxcosmetic$getAccessoryAnimationTick();

    void nxcosmetic$setAccessoryAnimationTick(float animationTick);
}
