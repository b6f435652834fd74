/*
 * Links a social sign-in to an email account in this app, either an existing one (email and
 * password) or a new one (email, password and nick). onCreate reads the social id and channel from
 * the launching intent and copies the channel's token, expiry and nick from Sina Weibo or QZone
 * static state. initUI checks the form fields and hands them to request, which starts one of two
 * WebAPI bind calls. On success the login result is persisted through LoginModel and the email and
 * password go into the UserInfo singleton. For a new account the channel's profile is then
 * fetched, and the photo and introduction are pushed to the server by synThirdPartUserAvatar. UI
 * work from callbacks is posted through one shared Handler, which free clears while cancelling the
 * in-flight protocols.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.EditUserInfoBean;
import com.cyveren.bean.UserLoginBean;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.social.SocialHelper;
import com.cyveren.social.qq.QQHelper;
import com.cyveren.social.qq.QzoneUserMessage;
import com.cyveren.social.qzone.QZone;
import com.cyveren.social.renren.RenrenOAuthObject;
import com.cyveren.social.sinaweibo.SinaWeibo;
import com.cyveren.social.sinaweibo.UserMessage;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.tencentweibo.TencentUserInfo;
import com.cyveren.social.tencentweibo.TencentWeibo;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindCyverenEmailActivity extends BaseActivity {

    /**
     * Bind call for the existing-account form; request cancels the previous one before replacing
     * it, and free cancels it.
     */
    private Protocol protocol;
    /**
     * Bind call for the new-account form; set on each new-account submit and cancelled in free.
     */
    private Protocol registProtocol;
    /**
     * Login call started by thirdPartLogin; cancelled before each reuse and in free.
     */
    private Protocol thirdPartLoginProtocol;
    /**
     * Social account id from the "login_auid" extra, sent with both bind calls.
     */
    private String auid;
    /**
     * Channel code as a string, from the "login_channel" extra; the comments in request map "1" to
     * Sina Weibo, "2" to QZone, "3" to Renren and "5" to Tencent Weibo.
     */
    private String channel;
    /**
     * Access token, set in onCreate only for channels "1" and "2"; other channels leave it null
     * when it is forwarded to the bind calls.
     */
    private String token;
    /**
     * Expiry as a decimal string of the source value divided by 1000, for example 7200000 becomes
     * "7200".
     */
    private String expireIn;
    /**
     * Social nickname sent with the bind; Sina supplies it, while QZone sets it to the empty
     * string.
     */
    private String anick;
    /**
     * Selects the existing-account branch of request.
     */
    private final int typeOldAccount = 0;
    /**
     * Selects the new-account branch of request.
     */
    private final int typeNewAccount = 1;
    /**
     * Created when the activity is constructed, so it is tied to that thread's looper; callbacks
     * post dialog, toast and finish steps through it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_bind_cyveren_email);
        // Both extras come from the launching intent; channel must be present, because the equals
        // calls below are made on it.
        auid = getIntent().getStringExtra("login_auid");
        channel = getIntent().getStringExtra("login_channel");
        // For Sina, both token and expiry come from SinaWeibo.getToken; any exception is only
        // logged, and token, expireIn and anick stay null.
        if (channel.equals(String.valueOf(1))) {
            try {
                token = SinaWeibo.getToken(applicationContext).getToken();
                expireIn = String.valueOf(SinaWeibo.getToken(applicationContext).getExpiresTime() / 1000);
                anick = SinaWeibo.userNick;
            } catch (Exception e) {
                Logger.w(e);
            }
        } else if (channel.equals(String.valueOf(2))) {
            try {
                // QZone keeps its token and expiry in static fields; its expiry is scaled by 1000
                // in the same way as Sina's.
                token = QZone.mAccessToken;
                expireIn = String.valueOf(QZone.mExpiresIn / 1000);
                anick = "";
            } catch (Exception e) {
                Logger.w(e);
            }
        }
        // The title bar gets a back label that finishes the screen and a fixed title label; both
        // are added on the left in that order.
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView backView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back, null);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addLeftView(backView);
        TextView leftView = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
        leftView.setText("完善信息");
        titleBar.addLeftView(leftView);
        // The form listeners need the content view set above, so initUI runs last.
        initUI();
    }

    private void initUI() {
        // Existing-account form: the email is trimmed but the password is not, so spaces in a
        // password are kept. Fields are checked in order, and only the first empty one is toasted.
        final EditText oldEditEmail = (EditText) findViewById(R.id.bind_old_email);
        final EditText oldEditPassword = (EditText) findViewById(R.id.bind_old_password);
        findViewById(R.id.bind_old_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = oldEditEmail.getEditableText().toString().trim();
                if (Tools.isEmptyString(email)) {
                    showMessage("请输入邮箱");
                } else {
                    String password = oldEditPassword.getEditableText().toString();
                    if (Tools.isEmptyString(password)) {
                        showMessage("请输入密码");
                    } else {
                        // Photo, location and introduction go out as empty strings and gender as
                        // "0"; no nick is sent for an existing account.
                        request(typeOldAccount, email, password, "", "", "", "0", "");
                    }
                }
            }
        });

        // New-account form: the same checks as above plus a required nick, which is not trimmed.
        final EditText newEditEmail = (EditText) findViewById(R.id.bind_new_email);
        final EditText newEditPassword = (EditText) findViewById(R.id.bind_new_password);
        final EditText newEditnick = (EditText) findViewById(R.id.bind_new_nick);
        findViewById(R.id.bind_new_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = newEditEmail.getEditableText().toString().trim();
                if (Tools.isEmptyString(email)) {
                    showMessage("请输入邮箱");
                } else {
                    String password = newEditPassword.getEditableText().toString();
                    if (Tools.isEmptyString(password)) {
                        showMessage("请输入密码");
                    } else {
                        String nick = newEditnick.getEditableText().toString();
                        if (Tools.isEmptyString(nick)) {
                            showMessage("请输入昵称");
                        } else {
                            // Gender is sent as "0", and the three other profile fields are empty;
                            // the profile is filled in later from the social channel.
                            request(typeNewAccount, email, password, nick, "", "", "0", "");
                        }
                    }
                }
            }
        });
    }

    /**
     * Short toast through RecipeCommon, used for validation errors and request results.
     */
    private void showMessage(String msg) {
        RecipeCommon.showToast(activityContext, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Cancels and nulls each pending protocol. Passing null to removeCallbacksAndMessages drops
     * every queued Runnable, so no posted dialog or finish step runs after this.
     */
    @Override
    public void free() {
        if (protocol != null) {
            protocol.cancel();
            protocol = null;
        }
        if (registProtocol != null) {
            registProtocol.cancel();
            registProtocol = null;
        }
        if (thirdPartLoginProtocol != null) {
            thirdPartLoginProtocol.cancel();
            thirdPartLoginProtocol = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Answers false to the base class's login hook.
     */
    protected boolean needLogin() {
        return false;
    }

    /**
     * Shared entry for both forms: type picks the branch. The last four arguments are forwarded to
     * WebAPI unchanged, and nick is used only by the new-account branch.
     */
    private void request(int type, final String email, final String password, final String nick, String user_photo, String location, String gender, String introduction) {
        if (type == typeOldAccount) {
            // The progress dialog stays up until a success or error Runnable dismisses it.
            RecipeCommon.showProgress(activityContext, "登录", "正在登录，请稍候。");
            // Only one existing-account bind is kept in flight: the older call is cancelled before
            // a new one starts.
            if (protocol != null) {
                protocol.cancel();
                protocol = null;
            }
            protocol = WebAPI.bindOldAccount(applicationContext, auid, channel, email, password, user_photo, location, gender, introduction, token, expireIn, anick);
            // The JSON reply is parsed into UserLoginBean before onResult receives it.
            protocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
                @Override
                public void onResult(Bean result) {
                    final UserLoginBean bean = (UserLoginBean) result;
                    // Credentials are copied into the UserInfo singleton only when non-empty,
                    // before the login bean is persisted.
                    if (!Tools.isEmptyString(email)) {
                        UserInfo.getInstance(applicationContext).email = email;
                    }
                    if (!Tools.isEmptyString(password)) {
                        UserInfo.getInstance(applicationContext).password = password;
                    }
                    save(bean);
                    // Registration is synced before the UI is told of the login.
                    SocialHelper.syncRegist(activityContext);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The broadcast is sent before the isDestory check, so listeners
                                // hear of the login even if this screen is already gone; the
                                // dismiss, toast and finish steps run only while it is alive.
                                sendBroadcast(new Intent("com.cyveren.recipe.Intent.USER_LOG_IN"));
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                    showMessage("登录成功");
                                    finish();
                                }
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                    // An IOException shows the fixed network string resource; any
                                    // other exception shows its own message.
                                    if (e instanceof IOException) {
                                        showMessage(getString(R.string.IOExceptionPoint));
                                    } else {
                                        showMessage(e.getMessage());
                                    }
                                }
                            } catch (Exception e1) {
                                Logger.w(e1);
                            }
                        }
                    });
                }
            });
        } else if (type == typeNewAccount) {
            // New-account branch: it persists the result in the same way, then fetches the channel
            // profile with type 0, so the fetched data is pushed through synThirdPartUserAvatar
            // rather than used for a third-party login.
            RecipeCommon.showProgress(activityContext, "注册", "正在注册您的帐号，请稍候。");
            registProtocol = WebAPI.bindNewAccount(applicationContext, auid, channel, email, password, nick, user_photo, location, gender, introduction, token, expireIn, anick);
            registProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
                @Override
                public void onResult(Bean result) {
                    final UserLoginBean bean = (UserLoginBean) result;
                    if (!Tools.isEmptyString(email)) {
                        UserInfo.getInstance(applicationContext).email = email;
                    }
                    if (!Tools.isEmptyString(password)) {
                        UserInfo.getInstance(applicationContext).password = password;
                    }
                    save(bean);
                    SocialHelper.syncRegist(activityContext);
                    // A channel outside these four codes skips the profile fetch. Each fetch runs
                    // asynchronously, so the finish step posted below does not wait for it.
                    if (channel.equals(String.valueOf(1))) {//新浪微博
                        getWeiboUserInfo(0);
                    } else if (channel.equals(String.valueOf(2))) {// qq空间
                        getQQUserInfo(0);
                    } else if (channel.equals(String.valueOf(3))) {//人人
                        getRenrenUserInfo(0);
                    } else if (channel.equals(String.valueOf(5))) {//腾讯微博
                        getTencentWeiboUserInfo(0);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendBroadcast(new Intent("com.cyveren.recipe.Intent.USER_LOG_IN"));
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                    showMessage("登录成功");
                                    finish();
                                }
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }

                @Override
                public void onException(final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                    if (e instanceof IOException) {
                                        showMessage(getString(R.string.IOExceptionPoint));
                                    } else {
                                        showMessage(e.getMessage());
                                    }
                                }
                            } catch (Exception e1) {
                                Logger.w(e1);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 获取微博用户信息
     */
    private void getWeiboUserInfo(final int type) {
        // type 0 only stores the photo and introduction and syncs them; type 1 also copies nick
        // and gender from SinaWeibo statics and runs thirdPartLogin with channel 1. request passes
        // 0.
        WeiboHelper.getUserInfo(activityContext, SinaWeibo.userId, new WeiboHelper.RequestUserInfoListener() {
            @Override
            public void onFailed() {
                // A failure shows the Weibo error string and does not touch the progress dialog.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RecipeCommon.showToast(activityContext, R.string.WeiboExceptionPoint, Toast.LENGTH_SHORT);
                        } catch (Exception e) {
                            Logger.w(e);
                        }
                    }
                });
            }

            @Override
            public void onCompleted(String response) {
                try {
                    JSONObject JObj = new JSONObject(response);
                    UserMessage userMessage = (UserMessage) ReflectionFactory.create(JObj, UserMessage.class);
                    // avatar_large is preferred. Otherwise the small image URL is upsized by path,
                    // for example ".../50/abc.jpg" becomes ".../180/abc.jpg"; if both are null,
                    // the stored photo is unchanged.
                    if (userMessage.avatar_large != null) {
                        UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.avatar_large;
                    } else if (userMessage.profile_image_url != null) {
                        UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.profile_image_url.replace("/50/", "/180/");
                    }
                    // An empty description leaves any existing introduction in place.
                    if (!Tools.isEmptyString(userMessage.description)) {
                        UserInfo.getInstance(getApplicationContext()).introduction = userMessage.description;
                    }
                    // Saved before branching, so synThirdPartUserAvatar and the type 1 path both
                    // read the new photo.
                    UserInfo.getInstance(getApplicationContext()).save();
                    if (type == 0) {
                        synThirdPartUserAvatar();
                    } else if (type == 1) {
                        // nick and gender come from SinaWeibo statics rather than from the parsed
                        // response.
                        UserInfo.getInstance(getApplicationContext()).nick = SinaWeibo.userNick;
                        UserInfo.getInstance(getApplicationContext()).gender = SinaWeibo.gender;
                        UserInfo.getInstance(getApplicationContext()).save();
                        thirdPartLogin(SinaWeibo.userId, SinaWeibo.userNick, SinaWeibo.userName, 1, SinaWeibo.gender);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecipeCommon.dismissProgress();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Logger.w(e);
                } catch (Exception e) {
                    Logger.w(e);
                }
            }
        });
    }

    /**
     * 获取qq用户信息
     */
    private void getQQUserInfo(final int type) {
        // type has the same meaning as in getWeiboUserInfo. A reply counts as success only when
        // ret is 0; errors, non-zero ret and parse failures just dismiss the dialog if the screen
        // is alive.
        QQHelper.getUserInfo(applicationContext, new IUiListener() {
            @Override
            public void onError(UiError arg0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestory()) {
                            RecipeCommon.dismissProgress();
                        }
                    }
                });
            }

            @Override
            public void onComplete(JSONObject response) {
                try {
                    QzoneUserMessage userMessage = (QzoneUserMessage) ReflectionFactory.create(response, QzoneUserMessage.class);
                    if (userMessage.ret == 0) {
                        // Photo fallback order: figureurl_2, then figureurl_1, then
                        // figureurl_qq_2. If all three are empty, figureurl_qq_1 is stored as is.
                        if (!Tools.isEmptyString(userMessage.figureurl_2)) {
                            UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_2;
                        } else if (!Tools.isEmptyString(userMessage.figureurl_1)) {
                            UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_1;
                        } else if (!Tools.isEmptyString(userMessage.figureurl_qq_2)) {
                            UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_qq_2;
                        } else {
                            UserInfo.getInstance(getApplicationContext()).userPhoto = userMessage.figureurl_qq_1;
                        }
                        // The QZone identity goes to bindSocialAccount with code 2, the saved
                        // token and expiry, and the reported nickname, for both type values.
                        bindSocialAccount(2, QZone.mOpenId, token, expireIn, userMessage.nickname);
                        if (type == 0) {
                            // For type 0 the photo is saved only here, after bindSocialAccount,
                            // and then synced.
                            UserInfo.getInstance(getApplicationContext()).save();
                            synThirdPartUserAvatar();
                        } else if (type == 1) {
                            UserInfo.getInstance(getApplicationContext()).nick = userMessage.nickname;
                            // The gender text "男" maps to "1", and any other value maps to "2".
                            if (userMessage.gender.equals("男")) {
                                UserInfo.getInstance(getApplicationContext()).gender = "1";
                            } else {
                                UserInfo.getInstance(getApplicationContext()).gender = "2";
                            }
                            UserInfo.getInstance(getApplicationContext()).save();
                            thirdPartLogin(QQHelper.getOpenId(applicationContext), userMessage.nickname, "", 2, UserInfo.getInstance(getApplicationContext()).gender);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    RecipeCommon.dismissProgress();
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestory()) {
                                RecipeCommon.dismissProgress();
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void getRenrenUserInfo(final int type) {
        // Runs on a new thread; the Renren user-info call returns its reply directly, and every UI
        // step from here is posted to the handler.
        new Thread() {
            @Override
            public void run() {
                RenrenOAuthObject renren = new RenrenOAuthObject(getApplicationContext());
                try {
                    String response = renren.getUserInfo(getApplicationContext());
                    JSONArray jsonArray = new JSONArray(response);
                    // Only the first element of the returned JSON array is read; sex, name and
                    // headurl are required, and a missing key throws into the catch below.
                    JSONObject json = jsonArray.getJSONObject(0);
                    int gender = json.getInt("sex");
                    String name = json.getString("name");
                    String headurl = json.getString("headurl");
                    if (headurl != null) {
                        UserInfo.getInstance(getApplicationContext()).userPhoto = headurl;
                        UserInfo.getInstance(getApplicationContext()).save();
                    }
                    if (type == 0) {
                        synThirdPartUserAvatar();
                    } else if (type == 1) {
                        UserInfo.getInstance(getApplicationContext()).nick = name;
                        // The numeric sex becomes a string, so 1 becomes "1"; the same value is
                        // sent with channel code 3.
                        UserInfo.getInstance(getApplicationContext()).gender = gender + "";
                        UserInfo.getInstance(getApplicationContext()).save();
                        thirdPartLogin(renren.getCurrentUid() + "", name, "", 3, gender + "");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecipeCommon.dismissProgress();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure is logged, and the progress dialog is dismissed on the handler's
                    // thread.
                    Logger.w(e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            RecipeCommon.dismissProgress();
                        }
                    });
                }
            }
        }.start();
    }


    private void getTencentWeiboUserInfo(final int type) {
        // The response's "data" object is mapped into TencentUserInfo; the head URL gets "/180"
        // appended, so "h" becomes "h/180".
        TencentWeibo tencentWeibo = new TencentWeibo(this);
        tencentWeibo.getUserInfo(new TencentWeibo.TencentWeiboListener() {

            @Override
            public void onError() {
                // Connection errors dismiss the dialog and show a retry toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        RecipeCommon.dismissProgress();
                        RecipeCommon.showToast(activityContext, "连接腾讯微博失败，请稍后重试", Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onComplete(JSONObject response) {
                try {
                    TencentUserInfo tencentUserInfo = (TencentUserInfo) ReflectionFactory.create(response.getJSONObject("data"), TencentUserInfo.class);
                    if (tencentUserInfo.head != null) {
                        UserInfo.getInstance(getApplicationContext()).userPhoto = tencentUserInfo.head + "/180";
                        UserInfo.getInstance(getApplicationContext()).save();
                    }
                    if (type == 0) {
                        synThirdPartUserAvatar();
                    } else if (type == 1) {
                        UserInfo.getInstance(getApplicationContext()).nick = tencentUserInfo.nick;
                        UserInfo.getInstance(getApplicationContext()).gender = tencentUserInfo.sex;
                        UserInfo.getInstance(getApplicationContext()).save();
                        thirdPartLogin(tencentUserInfo.openid, tencentUserInfo.nick, tencentUserInfo.name, 5, tencentUserInfo.sex);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                RecipeCommon.dismissProgress();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A parse failure dismisses the dialog directly from this callback rather than
                    // through the handler.
                    RecipeCommon.dismissProgress();
                }
            }
        });
    }

    /**
     * Logs in through the channel account itself: any earlier call is cancelled, and the numeric
     * channel is sent as a string, for example 5 becomes "5".
     */
    private void thirdPartLogin(String auserid, String nick, String auseraccount, int channel, String gender) {
        if (thirdPartLoginProtocol != null) {
            thirdPartLoginProtocol.cancel();
            thirdPartLoginProtocol = null;
        }
        thirdPartLoginProtocol = WebAPI.getThirdPartLogin(getApplicationContext(), auserid, nick, auseraccount, channel + "", gender);
        thirdPartLoginProtocol.startTrans(new Protocol.OnJsonProtocolResult(UserLoginBean.class) {
            @Override
            public void onResult(Bean o) {
                LoginModel loginModel = new LoginModel(getApplicationContext());
                UserLoginBean bean = (UserLoginBean) o;
                // The login bean is persisted even if the screen is gone; the avatar sync and the
                // posted broadcast, dismiss and finish steps need the screen alive.
                loginModel.save(bean);
                if (!isDestory()) {
                    synThirdPartUserAvatar();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendBroadcast(new Intent("com.cyveren.recipe.Intent.USER_LOG_IN"));
                                if (!isDestory()) {
                                    RecipeCommon.dismissProgress();
                                    showMessage("登录成功");
                                    finish();
                                }
                            } catch (Exception e) {
                                Logger.w(e);
                            }
                        }
                    });
                }
            }

            @Override
            public void onException(Exception arg0) {
            }
        });
    }

    /**
     * Pushes the locally gathered profile to the server. With no photo, editUserInfo runs only
     * when an introduction exists, with a null image path; with neither, nothing is sent.
     */
    private void synThirdPartUserAvatar() {
        if (Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).userPhoto)) {
            if (!Tools.isEmptyString(UserInfo.getInstance(getApplicationContext()).introduction)) {
                Logger.e("--------------introduction : " + UserInfo.getInstance(getApplicationContext()).introduction);
                // The two -1 arguments are sent as given; the reply of this call is ignored.
                Protocol p = WebAPI.editUserInfo(getApplicationContext(), null, UserInfo.getInstance(getApplicationContext()).nick, UserInfo.getInstance(getApplicationContext()).gender, -1, -1, UserInfo.getInstance(getApplicationContext()).introduction);
                p.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
                    @Override
                    public void onResult(Bean o) {
                    }

                    @Override
                    public void onException(Exception arg0) {
                    }
                });
            }
        } else {
            Logger.e("--------------userPhoto : " + UserInfo.getInstance(getApplicationContext()).userPhoto);
            Logger.e("--------------introduction : " + UserInfo.getInstance(getApplicationContext()).introduction);
            // With a photo URL, the image is first downloaded through ImageCacheProtocol, and the
            // upload happens in onRecieve.
            ImageCacheProtocol imgP = new ImageCacheProtocol(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto);
            imgP.startTrans(new ImageCacheProtocol.Reciever() {
                @Override
                public boolean receiving() {
                    return false;
                }

                @Override
                public void onRecieve(String url, BitmapDrawable bitmap) {
                    // The cached file at path P is renamed to P.jpg, and that path is uploaded
                    // with the current nick, gender and introduction.
                    String imgPath = ImageCacheProtocol.getCachePath(getApplicationContext(), UserInfo.getInstance(getApplicationContext()).userPhoto);
                    File from = new File(imgPath);
                    File to = new File(imgPath + ".jpg");
                    from.renameTo(to);
                    Logger.e("--------------imgPath : " + imgPath);
                    Protocol p = WebAPI.editUserInfo(getApplicationContext(), imgPath + ".jpg", UserInfo.getInstance(getApplicationContext()).nick, UserInfo.getInstance(getApplicationContext()).gender, -1, -1, UserInfo.getInstance(getApplicationContext()).introduction);
                    p.startTrans(new Protocol.OnJsonProtocolResult(EditUserInfoBean.class) {
                        @SuppressWarnings("static-access")
                        @Override
                        public void onResult(Bean o) {
                            // On success the server's user_photo replaces the social URL in
                            // UserInfo and is saved.
                            UserInfo.getInstance(getApplicationContext()).userPhoto = ((EditUserInfoBean) o).user_photo;
                            UserInfo.getInstance(getApplicationContext()).save();
                        }

                        @Override
                        public void onException(Exception arg0) {
                        }
                    });
                }

                @Override
                public void onProgress(String arg0, int arg1) {
                }

                @Override
                public void onException(String arg0, Exception arg1) {
                    // Download failures are only logged, so no profile edit is sent.
                    Logger.w(arg1);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the back key's down action. Any extras on the launching intent qualify, and
        // onCreate reads this intent's extras, so in normal use back reopens LoginActivity with
        // CLEAR_TOP and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Persists the login result through a fresh LoginModel; shared by both bind branches.
     */
    private void save(UserLoginBean bean) {
        LoginModel loginModel = new LoginModel(getApplicationContext());
        loginModel.save(bean);
    }
}
