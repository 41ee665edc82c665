package sviluppatore.ic2.core.util;

/**
 * Plain value groups.
 */
public class Tuple {
    protected Tuple() {
    }

    /** A pair with public fields. */
    public static class T2<A, B> {
        public A a;
        public B b;

        public T2(A a, B b) {
            this.a = a;
            this.b = b;
        }
    }
}
