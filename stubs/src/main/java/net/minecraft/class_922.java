// Stand-in for Minecraft's living entity renderer: a model and its render layers; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, S extends class_10042, M extends class_583<? super S>>
        extends class_897<T, S> implements class_3883<S, M> {
    protected M field_4737;
    protected final List<class_3887<S, M>> field_4738 = new ArrayList<>();
    protected final float shadowRadius;

    public class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    /** addFeature */
    protected boolean method_4046(class_3887<S, M> layer) {
        return field_4738.add(layer);
    }

    public List<class_3887<S, M>> layers() {
        return List.copyOf(field_4738);
    }

    /** The texture the model itself is drawn with. */
    public abstract class_2960 texture(S state);

    @Override
    public void method_62355(T entity, S state, float partialTick) {
        super.method_62355(entity, state, partialTick);
        state.field_53446 = entity.bodyYaw;
        state.field_53450 = entity.age + partialTick;
        state.field_53451 = 0.0f;
    }

    @Override
    public void submit(S state, class_4587 poses, class_11659 queue) {
        // Unlike the game's living entity renderer, the pose is never turned by the stored body
        // yaw before the model and its layers are drawn.
        poses.method_22903();
        poses.method_22905(-1.0f, -1.0f, 1.0f);
        poses.method_22904(0.0, -1.501, 0.0);
        field_4737.setAngles(state);
        if (!state.field_53333) {
            queue.submitModelPart(field_4737.root, poses, class_12249.method_75978(texture(state)), state.field_61820, class_4608.field_21444);
        }
        for (class_3887<S, M> layer : field_4738) {
            layer.method_4199(poses, queue, state.field_61820, state, state.field_53450, state.field_53451);
        }
        poses.method_22909();
    }
}
