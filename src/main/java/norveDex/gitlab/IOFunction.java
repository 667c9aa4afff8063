/*
 * A function that may throw IOException, used to hand an HTTP entity to a parser.
 */
package norveDex.gitlab;

import java.io.IOException;

public interface IOFunction<T,R> {

	R apply(T t) throws IOException;

}
