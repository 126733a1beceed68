// Stand-in for the request and its builder of the HTTP client library called as c.b.*
// (not served). It does the real POST with OkHttp and hands the reply, or the error, to the
// listener on the main thread.
package c.b.c;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class a_2 {
    private static final OkHttpClient DEFAULT_CLIENT = new OkHttpClient();

    private final Request request;
    private final OkHttpClient client;

    a_2(Request request, OkHttpClient client) {
        this.request = request;
        this.client = client;
    }

    /** Sends the request; the listener is called on the main thread with the reply or the error. */
    public void p(final c.b.g.p listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final c.b.e.a_2 error = new c.b.e.a_2("connectionError", String.valueOf(e), e);
                main.post(() -> listener.a(error));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body;
                try (ResponseBody b = response.body()) {
                    body = b == null ? "" : b.string();
                }
                if (response.isSuccessful()) {
                    main.post(() -> listener.b(body));
                } else {
                    final c.b.e.a_2 error = new c.b.e.a_2("responseFromServerError",
                            response.code() + " " + body, null);
                    main.post(() -> listener.a(error));
                }
            }
        });
    }

    /** The POST builder. */
    public static final class j {
        private final String url;
        private String contentType;
        private byte[] bytes;
        private String text;
        private Object tag;
        private OkHttpClient client = DEFAULT_CLIENT;

        public j(String url) {
            this.url = url;
        }

        /** Content type of the body. */
        public j v(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /** Body as bytes. */
        public j t(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        /** Body as text. */
        public j s(String text) {
            this.text = text;
            return this;
        }

        public j y(Object tag) {
            this.tag = tag;
            return this;
        }

        /** OkHttp has no request priority, so this changes nothing. */
        public j x(e_2 priority) {
            return this;
        }

        /** The OkHttpClient that sends this request. */
        public j w(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public a_2 u() {
            RequestBody body;
            if (bytes != null) {
                body = RequestBody.create(bytes, MediaType.get(contentType != null ? contentType : "application/octet-stream"));
            } else {
                body = RequestBody.create(text != null ? text : "",
                        MediaType.get(contentType != null ? contentType : "application/json; charset=utf-8"));
            }
            Request.Builder builder = new Request.Builder().url(url).post(body);
            if (tag != null) {
                builder.tag(tag);
            }
            return new a_2(builder.build(), client);
        }
    }
}
