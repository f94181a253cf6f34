package com.valnerio.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valnerio.sdk.base.BaseSqlite;
import com.valnerio.sdk.base.EweiConfig;
import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.base.EweiSdkInitializer;
import com.valnerio.sdk.base.EweiSetting;
import com.valnerio.sdk.base.EweiWebSocket;
import com.valnerio.sdk.entity.HttpErrorInfo;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.service.WebSocketService;
import com.valnerio.sdk.utility.ChatMessageBox;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.ToastUtils;
import com.valnerio.sdk.utility.UploadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server for each test and gives the SDK a fresh process state, as a new app
 * start would (Robolectric keeps static fields between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestSupport {
    public static final String APP_KEY = "harbour-app-key";
    public static final String APP_SECRET = "harbour-app-secret";

    protected StandInServer server;
    protected Application app;
    protected ServiceController<WebSocketService> pushService;

    @Before
    public void startStandIn() throws Exception {
        for (Class<?> type : new Class<?>[]{EweiDeskInfo.class, EweiConfig.class, BaseService.class, ChatMessageBox.class,
                EweiWebSocket.class, WebSocketService.class, EweiSetting.class, UploadUtils.class,
                ToastUtils.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, !field.getType().isPrimitive() ? null
                            : field.getType() == boolean.class ? (Object) false
                            : field.getType() == long.class ? (Object) 0L : (Object) 0);
                }
            }
        }
        // The local message store of this test's storage, as after a new app start.
        for (String[] field : new String[][]{{"database", null}, {"DB_DIR", FileUtils.getBaseDir() + "/db"},
                {"DB_PATH", FileUtils.getBaseDir() + "/db/eweidb.db"}}) {
            Field f = BaseSqlite.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(null, field[1]);
        }
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        EweiSetting.setEweiPushUrls(server.pushUrl());
        EweiSetting.setUploadHost(server.uploadHost());
        // The push service is bound by the SDK; creating it and handing out its binder is the
        // host system's part.
        pushService = Robolectric.buildService(WebSocketService.class).create();
        ComponentName name = new ComponentName(app, WebSocketService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                pushService.get().onBind(new Intent().setComponent(name)));
    }

    @After
    public void stopStandIn() throws Exception {
        pushService.destroy();
        server.shutdown();
        // Answers still on their way reach this test's screens now, not the next test's fresh state.
        await(() -> runningCalls() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The SDK's HTTP calls still waiting for their answer; an answered call's result is queued on the main looper. */
    protected static int runningCalls() throws Exception {
        Field client = BaseService.class.getDeclaredField("retrofit");
        client.setAccessible(true);
        Retrofit retrofit = (Retrofit) client.get(null);
        return retrofit == null ? 0 : ((OkHttpClient) retrofit.callFactory()).dispatcher().runningCallsCount();
    }

    /** Initializes the SDK against the stand-in with the tenant's keys and waits for the config. */
    protected void initialize() {
        EweiConfig.setEweiKey(APP_KEY, APP_SECRET);
        EweiSdkInitializer.initialize(app, server.url());
        await(() -> EweiConfig.isInitializer() && EweiDeskInfo.getTicketFormResult() != null);
    }

    /** Initializes and logs the account in; waits until the user and provider are stored. */
    protected void login(String account) {
        initialize();
        Object before = EweiDeskInfo.getUser();
        Result<Boolean> result = new Result<>();
        EweiConfig.initUserAccount(account, success -> result.set(success, true));
        assertTrue("login of " + account, result.get());
        await(() -> EweiDeskInfo.getUser() != before && EweiDeskInfo.getProviderInfo() != null);
    }

    /** Calls a control route of the stand-in's agent side and returns its "result". */
    protected JsonObject agent(String path, String json) {
        Request request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject envelope = new JsonParser().parse(response.body().string()).getAsJsonObject();
            assertTrue(envelope.toString(), envelope.get("status").getAsString().equals("0"));
            return envelope.getAsJsonObject("result");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next screen the SDK starts and creates it, as Android would. */
    protected <A extends Activity> A nextScreen(Class<A> type) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Runs the main looper (where the SDK delivers results) until the condition holds. */
    public static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                // The screen's clock moves on as the real one does, so frames are laid out.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A RequestListener that keeps what it is told. */
    public static class Result<T> implements RequestListener<T> {
        public T data;
        public Boolean fresh;
        public HttpErrorInfo error;
        private boolean done;

        void set(T data, boolean fresh) {
            this.data = data;
            this.fresh = fresh;
            done = true;
        }

        @Override
        public void onSuccess(T data, boolean fresh) {
            set(data, fresh);
        }

        @Override
        public void onFailure(HttpErrorInfo error) {
            this.error = error;
            done = true;
        }

        /** Waits for the answer and returns its data. */
        public T get() {
            await(() -> done);
            return data;
        }
    }
}
