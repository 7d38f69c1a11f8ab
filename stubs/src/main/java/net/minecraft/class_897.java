// Stand-in for Minecraft's entity renderer base: extracts a render state, then submits it; not the game's code.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897(class_5617.class_5618 context) {
    }

    /** createRenderState */
    public abstract S method_55269();

    /** getAndUpdateRenderState: a fresh state filled from the entity */
    public S method_62425(T entity, float partialTick) {
        S state = method_55269();
        method_62355(entity, state, partialTick);
        return state;
    }

    /** updateRenderState */
    public void method_62355(T entity, S state, float partialTick) {
        state.field_53328 = entity.age + partialTick;
        state.field_53329 = entity.width();
        state.field_53330 = entity.height();
        state.field_61820 = 15728880;
    }

    /** Submits one frame of the state to the queue. */
    public void submit(S state, class_4587 poses, class_11659 queue) {
    }
}
