package util.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * The app's HTTP logging; its one level, {@link Level#NONE}, logs nothing.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level { NONE }

    private volatile Level level = Level.NONE;

    /**
     * Returns this so calls can be chained.
     */
    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The request goes on unchanged and nothing is logged, whatever the level.
        return chain.proceed(chain.request());
    }
}
