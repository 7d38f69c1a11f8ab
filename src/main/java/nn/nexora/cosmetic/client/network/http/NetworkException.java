package nn.nexora.cosmetic.client.network.http;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Backend failure: a broken contract, a transport error or an HTTP status (-1 when not an HTTP answer). */
public final class NetworkException extends RuntimeException {
    private final int status;

    private NetworkException(String message, Throwable cause, int status) {
        super(message, cause);
        this.status = status;
    }

    public static NetworkException contract(String message) {
        return contract(message, null);
    }

    public static NetworkException contract(String message, Throwable cause) {
        return new NetworkException(message, cause, -1);
    }

    public static NetworkException transport(String message, Throwable cause) {
        return new NetworkException(message, cause, -1);
    }

    /** A non-2xx answer; the message is already safe text. */
    public static NetworkException http(int status, String message) {
        return new NetworkException(message, null, status);
    }

    /** Strips CompletionException / ExecutionException wrappers; null stays null. */
    public static Throwable unwrap(Throwable failure) {
        Throwable current = failure;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    public static boolean isUnauthorized(Throwable failure) {
        return unwrap(failure) instanceof NetworkException exception && exception.status == 401;
    }
}
