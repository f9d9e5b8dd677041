/*
 * Stand-in for rxhttp's Parser (rxhttp is served by no registry here): a small replacement written
 * from this project's calls. Turns an OkHttp response into the value a request emits.
 */
package rxhttp.wrapper.parse;

import java.io.IOException;

import okhttp3.Response;

public interface Parser<T> {

    T onParse(Response response) throws IOException;
}
