/*
 * Registration screen. It checks that email, password and nickname are non-empty, then sends them
 * to the server with the app version and device details. When registration succeeds, the
 * credentials are stored in UserInfo and the user is logged in automatically with them. That login
 * broadcasts a log-in intent and closes the screen. Network callbacks are posted to handler so the
 * toasts and progress dialog are handled there. Going back from this screen opens LoginActivity.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.bean.UserRegistBean;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Device;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.recipe.widget.TitleBar;
import com.cyveren.social.SocialHelper;
import com.cyveren.user.LoginModel;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

/**
 * 注册
 */
public class RegistActivity extends BaseActivity {

    private EditText emailEdit;
    private EditText userNickEdit;
    private EditText passwordEdit;
    
    /**
     * Gender value sent with the registration request; nothing in this class changes it from 1.
     */
    public int gender = 1;

    private Handler handler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_regist);

        initUI();
    }

    @Override
    public void free() {
    }
    private void initUI() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        TextView textView = (TextView) View.inflate(applicationContext, R.layout.v_title_text_back,
                null);
        textView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Routes the title back button through onBlockFlingFinish, which opens
                // LoginActivity and closes this screen.
                onBlockFlingFinish();
            }
        });
        titleBar.addLeftView(textView);
        textView = (TextView) View.inflate(applicationContext, R.layout.v_title_text, null);
        textView.setText("注册");
        titleBar.addLeftView(textView);
        
        
        emailEdit = (EditText) findViewById(R.id.regist_edittext_email);

        userNickEdit = (EditText) findViewById(R.id.regist_edittext_nickname);

        passwordEdit = (EditText) findViewById(R.id.regist_edittext_password);

        Button confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are checked in order and the first empty one stops with a toast. Only
                // the email is trimmed; the password and nickname are used exactly as typed.
                final String email = emailEdit.getEditableText().toString().trim();
                if (Tools.isEmptyString(email)) {
                    showMessage("请输入邮箱");
                    return;
                }
                
                final String password = passwordEdit.getEditableText().toString();
                if (Tools.isEmptyString(password)) {
                    showMessage("请输入密码");
                    return;
                }
                
                String nick = userNickEdit.getEditableText().toString();
                if (Tools.isEmptyString(nick)) {
                    showMessage("请输入昵称");
                    return;
                }
                // The progress dialog stays up across both registration and the automatic login.
                // It is dismissed in the login callbacks or in onException.
                RecipeCommon.showProgress(activityContext, "注册", "正在注册您的帐号，请稍候。");
                // The dots are removed from the version name, so "2.1.0" becomes "210".
                String version = RecipeCommon.getAppVersionName(applicationContext).replace(".", "");
                // The device description combines the model, the SDK value and the release joined
                // by a comma, plus the device ID from TelephonyManager.
                Protocol protocol = WebAPI.getUserRegist(getApplicationContext(), email, "", password, nick, gender, version,Build.MODEL,Build.VERSION.SDK+","+Build.VERSION.RELEASE, Device.getInstance(getApplicationContext()).getTelephonyManager().getDeviceId(),"");

                protocol.startTrans(new Protocol.OnJsonProtocolResult(UserRegistBean.class) {
                    @Override
                    public void onResult(final Bean result) {
                    	
                    	// The credentials are saved in the callback itself, before posting, so the
                    	// login built below can read them back from UserInfo.
                    	UserInfo.getInstance(applicationContext).email=email;
                    	UserInfo.getInstance(applicationContext).password=password;
                    	UserInfo.getInstance(applicationContext).save();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    showMessage("注册成功");
                                    SocialHelper.syncRegist(activityContext);
                                    // Logs in automatically with the credentials that were just
                                    // saved.
                                    LoginModel loginModel=new LoginModel(getApplicationContext(), UserInfo.getInstance(applicationContext).email, "", UserInfo.getInstance(applicationContext).password, new LoginModel.LoginListener() {
    									
    									@Override
    									public void onSuccess(String jsonString) {
    										handler.post(new Runnable() {
    											
    											@Override
    											public void run() {
    												try {
    													// Announces the login to any receivers of this
    													// action before the screen closes.
    													sendBroadcast(new Intent("com.cyveren.recipe.Intent.USER_LOG_IN"));
    													RecipeCommon.dismissProgress();
    													showMessage("登录成功");
    													finish();
    												} catch (Exception e) {
    													Logger.w(e);
    												}
    											}
    										});
    										
    									}
    									
    									@Override
    									public void onFailed(final String error) {
    										handler.post(new Runnable() {
    											
    											@Override
    											public void run() {
    												try {
    													RecipeCommon.dismissProgress();
    													showMessage(error);
    													// A failed automatic login still closes the screen
    													// after showing the error.
    													finish();
    												} catch (Exception e) {
    													Logger.w(e);
    												}
    											}
    										});
    									}
    								});
                                    loginModel.login();
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(final Exception ex) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    RecipeCommon.dismissProgress();
                                    // Server-side API errors show their own message; any other
                                    // failure shows a generic one.
                                    if (ex instanceof WebAPIException) {
                                        showMessage(ex.getMessage());
                                    } else {
                                        showMessage("注册失败");
                                    }
                                } catch (Exception e) {
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                });

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling finishes this activity, the login screen is started.
        Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected void onBlockFlingFinish() {
        onBackPressed();
		finish();
    }
    private void showMessage(String message) {
        RecipeCommon.showToast(activityContext, message, Toast.LENGTH_SHORT);
    }
}
