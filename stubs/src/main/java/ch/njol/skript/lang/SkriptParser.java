// Stand-in for Skript's ch.njol.skript.lang.SkriptParser (only the members SupplyCrates calls).
package ch.njol.skript.lang;

public class SkriptParser {
    public static final class ParseResult {
        public final String expr;
        public final Expression<?>[] exprs;

        public ParseResult(String expr, Expression<?>[] exprs) {
            this.expr = expr;
            this.exprs = exprs;
        }
    }
}
