// Stand-in for Brigadier: what a command or suggestion provider sees: the source and the parsed arguments.
package com.mojang.brigadier.context;

import java.util.Map;

/** The parsed state of one command line for one source. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /**
     * The value the argument node {@code name} parsed.
     *
     * @throws IllegalArgumentException when no such argument was parsed or it is of another type
     */
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // Unlike Brigadier, a primitive class like int.class always throws here.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                + value.getClass().getSimpleName() + ", not " + clazz);
        }
        return clazz.cast(value);
    }
}
