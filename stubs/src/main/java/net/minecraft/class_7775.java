// Stand-in for Minecraft's model baker; not the game's code.
package net.minecraft;

import org.joml.Vector3fc;

public interface class_7775 {
    /** resolved model by id */
    class_10819 method_45872(class_2960 id);

    /** the baked missing model */
    class_10889 method_76673();

    /** vector interner */
    class_12356 method_76674();

    /** sprite getter */
    class_9826 method_65732();

    /** compute an operation against this baker */
    <T> T method_68549(class_10897<T> operation);

    /** Shares equal vectors. */
    interface class_12356 {
        Vector3fc method_76676(Vector3fc vector);
    }

    /** An operation run against a baker. */
    @FunctionalInterface
    interface class_10897<T> {
        T compute(class_7775 baker);
    }
}
