// Stand-in for Brigadier: a decimal-number argument with optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/** A double between a minimum and a maximum (both inclusive). */
public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * This is the only factory in this stub, so the bounds are always the full double range;
     * Brigadier also offers doubleArg(min) and doubleArg(min, max).
     */
    public static DoubleArgumentType doubleArg() {
        return new DoubleArgumentType(-Double.MAX_VALUE, Double.MAX_VALUE);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        String problem = result < minimum ? "Double must not be less than " + minimum + ", found " + result
            : result > maximum ? "Double must not be more than " + maximum + ", found " + result : null;
        if (problem != null) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage(problem)).createWithContext(reader);
        }
        return result;
    }
}
