// Stand-in for Skript's ch.njol.skript.lang.SyntaxElement (only the members SupplyCrates calls).
package ch.njol.skript.lang;

import ch.njol.skript.lang.parser.ParserInstance;
import ch.njol.util.Kleenean;

public interface SyntaxElement {
    boolean init(Expression<?>[] exprs, int matchedPattern, Kleenean isDelayed, SkriptParser.ParseResult parseResult);

    default ParserInstance getParser() {
        return ParserInstance.get();
    }
}
