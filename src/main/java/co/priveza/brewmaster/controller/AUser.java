package co.priveza.brewmaster.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import co.priveza.brewmaster.Brewmaster;
import co.priveza.brewmaster.R;
import co.priveza.brewmaster.model.AccountPreference;
import co.priveza.brewmaster.model.DataProvider;
import co.priveza.brewmaster.utils.PictureHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the account server (Brewmaster.PRIVEZA_ACCOUNT_SERVER). Each call sends one JSON
 * request on its own thread; the answer is stored and the listener called on the main thread.
 * A refusal brings the server's code and message to onFailed; a failed call changes nothing.
 */
public class AUser {
    private static final String TAG = "AUser";

    public interface ApiListener {
        void onSuccess();

        void onFailed(String code, String message);
    }

    /** What a successful answer does on the main thread before the listener hears of it. */
    private interface Answer {
        void onAnswer(JSONObject obj);
    }

    private static AUser sCurrentUser;

    private final Context mContext;

    /**
     * Kept for the life of the client: AccountPreference holds the image download targets that
     * Picasso only references weakly.
     */
    private final AccountPreference mAccount;

    private AUser(Context appContext) {
        mContext = appContext;
        mAccount = new AccountPreference(appContext);
    }

    /**
     * The client of the account stored on this device. A new Application gets a new client.
     */
    public static synchronized AUser currentUser(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (sCurrentUser == null || sCurrentUser.mContext != appContext) {
            sCurrentUser = new AUser(appContext);
        }
        return sCurrentUser;
    }

    public void loginWithEmail(String email, String password, ApiListener l) {
        JSONObject body = new JSONObject();
        put(body, "email", email);
        put(body, "password", password);
        post("login", body, l, obj -> saveAccount(obj, AccountPreference.TYPE_EMAIL));
    }

    public void registerWithEmail(String email, String password, String name, ApiListener l) {
        JSONObject body = new JSONObject();
        put(body, "email", email);
        put(body, "password", password);
        put(body, "name", name);
        post("register", body, l, obj -> saveAccount(obj, AccountPreference.TYPE_EMAIL));
    }

    /** Asks the server to mail a password reset link to the account with this email. */
    public void forgetPasswordWithEmail(String email, ApiListener l) {
        JSONObject body = new JSONObject();
        put(body, "email", email);
        post("forget_password", body, l, null);
    }

    /** Logs in with the Facebook account (id, name, SDK token); the server creates it at first use. */
    public void fbAsso(String token, String id, String name, ApiListener l) {
        JSONObject body = new JSONObject();
        put(body, "token", token);
        put(body, "id", id);
        put(body, "name", name);
        post("fb_asso", body, l, obj -> saveAccount(obj, AccountPreference.TYPE_FACEBOOK));
    }

    /** Same as fbAsso, for a Twitter account. */
    public void twAsso(String token, String id, String name, ApiListener l) {
        JSONObject body = new JSONObject();
        put(body, "token", token);
        put(body, "id", id);
        put(body, "name", name);
        post("tw_asso", body, l, obj -> saveAccount(obj, AccountPreference.TYPE_TWITTER));
    }

    /**
     * Sends the stored tribes and location and stores what the server answers. With withPhoto the
     * stored profile photo goes up after them, and the listener hears of both at the end.
     */
    public void updateProfileToServer(final boolean withPhoto, final ApiListener l) {
        JSONObject body = signedBody();
        put(body, "tribes", new JSONArray(mAccount.getTribes()));
        put(body, "location", mAccount.getLocation());
        post("profile", body, withPhoto ? new ApiListener() {
            @Override
            public void onSuccess() {
                updatePhoto(l);
            }

            @Override
            public void onFailed(String code, String message) {
                l.onFailed(code, message);
            }
        } : l, obj -> mAccount.updateProfile(obj));
    }

    /**
     * Uploads the profile photo and icon that PictureHelper.saveProfileImages stored for this
     * user, and stores the addresses the server serves them at.
     */
    public void updatePhoto(ApiListener l) {
        String userId = mAccount.getUserId();
        JSONObject body = signedBody();
        put(body, "photo", readBase64(PictureHelper.createImageFile(mContext, PictureHelper.getProfilePhotoName(userId), ".jpg")));
        put(body, "icon", readBase64(PictureHelper.createImageFile(mContext, PictureHelper.getProfileIconName(userId), ".jpg")));
        post("photo", body, l, obj -> mAccount.updateProfile(obj));
    }

    public void changePassword(String oldPassword, String newPassword, ApiListener l) {
        JSONObject body = signedBody();
        put(body, "old_password", oldPassword);
        put(body, "new_password", newPassword);
        post("change_password", body, l, null);
    }

    /**
     * Shows the name of the user with this id in the view. The view may be recycled for another
     * print meanwhile, so the name is only set while the view still waits for this user.
     */
    public void setBrewPrintOwner(final TextView textView, final String userId) {
        textView.setVisibility(View.VISIBLE);
        textView.setText("");
        textView.setTag(userId);
        String path;
        try {
            path = "user_name?userid=" + URLEncoder.encode(userId, "UTF-8");
        } catch (IOException e) {
            return;
        }
        request("GET", path, null, new ApiListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(String code, String message) {
                Log.w(TAG, "owner " + userId + ": " + message);
            }
        }, obj -> {
            if (userId.equals(textView.getTag())) {
                textView.setText(obj.optString("name"));
            }
        });
    }

    /**
     * Stores the account and the tribes it carries, fetches its images, and syncs its brew prints
     * with the cloud.
     */
    private void saveAccount(JSONObject obj, String type) {
        mAccount.save(obj, type);
        ArrayList<Integer> tribes = new ArrayList<>();
        JSONArray answerTribes = obj.optJSONArray("tribes");
        for (int i = 0; answerTribes != null && i < answerTribes.length(); i++) {
            tribes.add(answerTribes.optInt(i));
        }
        mAccount.setTribes(tribes);
        mAccount.updateImages(mContext);
        try {
            DataProvider.getInstance().fetchBrewPrints();
            DataProvider.getInstance().uploadBrewPrints();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** A body carrying the stored user id and token, which every change to an account needs. */
    private JSONObject signedBody() {
        JSONObject body = new JSONObject();
        put(body, "userid", mAccount.getUserId());
        put(body, "usrtoken", mAccount.getToken());
        return body;
    }

    private static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** The file's bytes in Base64, or "" when there is no such file. */
    private static String readBase64(File file) {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return Base64.encodeToString(readAll(in), Base64.NO_WRAP);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void post(String path, JSONObject body, ApiListener l, Answer answer) {
        request("POST", path, body, l, answer);
    }

    /**
     * Sends the request on a new thread. On the main thread then: a 2xx JSON answer goes to
     * answer (if any) and onSuccess; any other answer gives onFailed with the server's code and
     * message, and no answer at all gives onFailed with the network error text.
     */
    private void request(final String method, final String path, final JSONObject body,
                         final ApiListener l, final Answer answer) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(Brewmaster.PRIVEZA_ACCOUNT_SERVER + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = conn.getResponseCode();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
                final JSONObject obj = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (status / 100 == 2) {
                    main.post(() -> {
                        if (answer != null) {
                            answer.onAnswer(obj);
                        }
                        l.onSuccess();
                    });
                } else {
                    final String code = obj.optString("code", String.valueOf(status));
                    final String message = obj.optString("message", mContext.getString(R.string.network_error));
                    main.post(() -> l.onFailed(code, message));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, method + " " + path + " failed", e);
                main.post(() -> l.onFailed("network", mContext.getString(R.string.network_error)));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
