// Stand-in for the futures library's function adapter: applies the wrapped function.
package y2;

import java.util.function.Function;

public final class d_2 implements Function {
    public final Function b;

    public d_2(final int kind, final Function function) {
        this.b = function;
    }

    @Override
    public Object apply(final Object value) {
        return this.b.apply(value);
    }
}
